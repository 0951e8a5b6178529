// Stand-in for the operator's location server. It speaks the app's wire protocol
// on 127.0.0.1, one request at a time, and computes every reply from its state (stubs/subscribers.txt) and the request.
//
// Command line:  java -Djava.awt.headless=true -cp <classes> LocationServer [port [subscriber [dataFile]]]
//                (defaults: 8080, the first subscriber of the data file, stubs/subscribers.txt; run from the repo root)
//
// API for in-process tests (thread-safe with respect to request handling):
//   new LocationServer(String dataFile)             load subscribers; the first one is the current subscriber
//   int start(int port) / void stop()               serve on 127.0.0.1 (port 0 = a free port); returns the port
//   void setClock(long millis)                      fixed clock; a negative value returns to the system clock
//   void setTimeZone(String id)                     local time of schedules and dates (default Europe/Madrid)
//   void setTripInterval(int minutes)               HISTORIAL sampling interval (default 30)
//   void setCurrent(String number)                  the subscriber the phone belongs to (the app never says)
//   boolean isLocatable(String number)
//   List<String> locators(String number)            in order
//   String schedule(String number, String locator)  e.g. "L-V 08:30-23:59 S-D 10:00-22:00"; null if not a locator
//   String alias(String owner, String number)       null if none
//   boolean excursionRunning(String number)

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LocationServer {
    static final String KEY_HEX = "AC000000000000000000000000000000";
    static final String DAYS = "LMXJVSD"; // Monday .. Sunday, as the app sends them
    static final String OK = "<FAF><OK></OK></FAF>";

    /** A refused request: answered as {@code <ERROR code="..">message</ERROR>}. */
    static class Refusal extends Exception {
        final int code;
        Refusal(int code, String message) { super(message); this.code = code; }
    }

    static class Excursion {
        final String monitor;
        final long start;
        long end; // planned end, or the time of EXCURSION FIN
        Excursion(String monitor, long start, long end) { this.monitor = monitor; this.start = start; this.end = end; }
    }

    /** Where a subscriber is at some moment. */
    static class Position {
        double x, y;        // longitude, latitude
        int uncertainty;    // metres
        String street;      // "Calle Mayor 12"
        String address;     // "Calle Mayor 12, 28013 Madrid"
    }

    static class Subscriber {
        final String number, name, street, town;
        final double lat, lon;
        boolean locatable = true;
        final Map<String, List<String[]>> locators = new LinkedHashMap<String, List<String[]>>(); // {dayIni, dayFin, timeIni, timeEnd}
        final Map<String, String> aliases = new HashMap<String, String>();
        Excursion excursion; // the last one; running while now < end

        Subscriber(String[] f) {
            number = f[0].trim(); name = f[1].trim();
            lat = Double.parseDouble(f[2].trim()); lon = Double.parseDouble(f[3].trim());
            street = f[4].trim(); town = f[5].trim();
        }

        /** A fixed function of (number, minute): a slow loop of 200-300 m around home. */
        Position at(long millis) {
            long minute = Math.floorDiv(millis, 60000L);
            int seed = number.hashCode() & 0xffff;
            double phase = seed / 65536.0 * 2 * Math.PI;
            double angle = phase + minute * 2 * Math.PI / 360;           // once round every 6 hours
            double radius = 0.0025 + 0.0008 * Math.sin(minute / 37.0 + phase);
            Position p = new Position();
            p.y = lat + radius * Math.sin(angle);
            p.x = lon + radius * Math.cos(angle) / Math.cos(Math.toRadians(lat));
            p.uncertainty = 50 * (int) (1 + Math.floorMod(seed + minute / 10, 8L));
            p.street = street + " " + (1 + Math.floorMod(seed + minute / 15, 90L));
            p.address = p.street + ", " + town;
            return p;
        }
    }

    private final Map<String, Subscriber> subscribers = new LinkedHashMap<String, Subscriber>();
    private String current;
    private long fixedClock = -1;
    private TimeZone zone = TimeZone.getTimeZone("Europe/Madrid");
    private long tripInterval = 30 * 60000L;
    private ServerSocket server;
    private Thread thread;

    public LocationServer(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.ISO_8859_1)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            Subscriber s = new Subscriber(f);
            for (String n : f[6].split(",")) if (!n.trim().isEmpty()) s.locators.put(n.trim(), allWeek());
            for (String a : f[7].split(",")) if (a.contains("=")) s.aliases.put(a.split("=")[0].trim(), a.split("=")[1].trim());
            subscribers.put(s.number, s);
            if (current == null) current = s.number;
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        LocationServer s = new LocationServer(args.length > 2 ? args[2] : "stubs/subscribers.txt");
        if (args.length > 1) s.setCurrent(args[1]);
        int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("LocationServer on http://127.0.0.1:" + port + "/faf/ as " + s.current);
        s.thread.join();
    }

    // ---------------------------------------------------------------- API for tests

    public synchronized int start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        final ServerSocket ss = server;
        thread = new Thread(new Runnable() { public void run() { loop(ss); } }, "LocationServer");
        thread.setDaemon(true);
        thread.start();
        return ss.getLocalPort();
    }

    public synchronized void stop() throws IOException { server.close(); }
    public synchronized void setClock(long millis) { fixedClock = millis; }
    public synchronized void setTimeZone(String id) { zone = TimeZone.getTimeZone(id); }
    public synchronized void setTripInterval(int minutes) { tripInterval = minutes * 60000L; }
    public synchronized void setCurrent(String number) { current = known(number).number; }
    public synchronized boolean isLocatable(String number) { return known(number).locatable; }
    public synchronized List<String> locators(String number) { return new ArrayList<String>(known(number).locators.keySet()); }
    public synchronized String alias(String owner, String number) { return known(owner).aliases.get(number); }
    public synchronized boolean excursionRunning(String number) { return running(known(number), now()); }

    public synchronized String schedule(String number, String locator) {
        List<String[]> windows = known(number).locators.get(locator);
        if (windows == null) return null;
        StringBuilder b = new StringBuilder();
        for (String[] w : windows) b.append(b.length() > 0 ? " " : "").append(w[0] + "-" + w[1] + " " + w[2] + "-" + w[3]);
        return b.toString();
    }

    private Subscriber known(String number) {
        Subscriber s = subscribers.get(number);
        if (s == null) throw new IllegalArgumentException("unknown subscriber " + number);
        return s;
    }

    private long now() { return fixedClock >= 0 ? fixedClock : System.currentTimeMillis(); }

    // ---------------------------------------------------------------- HTTP, one request at a time

    private void loop(ServerSocket ss) {
        while (!ss.isClosed()) {
            try (Socket s = ss.accept()) {
                s.setSoTimeout(5000);
                String target = requestTarget(new BufferedInputStream(s.getInputStream()));
                boolean map = target.startsWith("/faf/map");
                byte[] body = map ? map(target) : location(target);
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (map ? "image/png" : "text/plain")
                        + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                if (!ss.isClosed()) System.out.println("LocationServer: " + e);
            }
        }
    }

    /** Reads the request head; the target is everything between the method (first word) and the version (last word). */
    static String requestTarget(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && head.length() < 65536) {
            head.append((char) c);
            int n = head.length();
            if (c == '\n' && n >= 2 && (head.charAt(n - 2) == '\n' || n >= 4 && head.substring(n - 4).equals("\r\n\r\n"))) break;
        }
        String line = head.toString().split("\r?\n", 2)[0];
        int first = line.indexOf(' '), last = line.lastIndexOf(' ');
        return first < last ? line.substring(first + 1, last) : "";
    }

    /** The raw query split on '&', each value percent-decoded as ISO-8859-1 ('+' kept). */
    static Map<String, String> query(String target) {
        Map<String, String> params = new HashMap<String, String>();
        int q = target.indexOf('?');
        if (q < 0) return params;
        for (String part : target.substring(q + 1).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) params.put(part.substring(0, eq), decode(part.substring(eq + 1)));
        }
        return params;
    }

    static String decode(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- crypto (AES/ECB/NoPadding, hex)

    static byte[] aes(int mode, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(unhex(KEY_HEX), "AES"));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A reply body: the XML padded with (char)5 to a multiple of 16, encrypted, as uppercase hex. */
    static byte[] encrypt(String xml) {
        byte[] plain = xml.getBytes(StandardCharsets.ISO_8859_1);
        int length = (plain.length + 15) / 16 * 16;
        byte[] padded = Arrays.copyOf(plain, length);
        Arrays.fill(padded, plain.length, length, (byte) 5);
        return hex(aes(Cipher.ENCRYPT_MODE, padded)).getBytes(StandardCharsets.US_ASCII);
    }

    /** An id field: decrypted if it is 32-hex blocks, then digits only without a leading 34 / 0034 / +34. */
    static String number(String field) {
        String s = field;
        if (encrypted(s)) {
            s = new String(aes(Cipher.DECRYPT_MODE, unhex(s)), StandardCharsets.ISO_8859_1).replaceAll("\u0005+$", "");
        }
        s = s.replaceAll("[^0-9]", "");
        if (s.length() > 9 && s.startsWith("0034")) s = s.substring(4);
        else if (s.length() > 9 && s.startsWith("34")) s = s.substring(2);
        return s;
    }

    static boolean encrypted(String field) { return field.length() > 0 && field.length() % 32 == 0 && field.matches("[0-9A-Fa-f]+"); }

    static String validNumber(String field) throws Refusal {
        String n = number(field);
        if (!n.matches("[0-9]{9}")) throw new Refusal(20, "Numero de telefono no valido: debe tener 9 cifras");
        return n;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x & 0xff));
        return s.toString();
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    // ---------------------------------------------------------------- requests

    private synchronized byte[] map(String target) {
        String value = query(target).get("P");
        String[] p = (value == null ? "" : value).split(" ");
        String[] token = p[0].split("_");
        int zoom = p.length > 2 && p[2].matches("[0-4]") ? p[2].charAt(0) - '0' : 2;
        Subscriber s = token.length == 2 && token[1].matches("[0-9]{1,12}") ? subscribers.get(token[0]) : null;
        byte[] png;
        if (s == null) {
            png = LocationMap.png(null, 0, 0, 0, zoom);
        } else {
            long when = Long.parseLong(token[1]) * 1000;
            Position pos = s.at(when);
            png = LocationMap.png(s.number + "  " + format("dd/MM/yyyy HH:mm", when), pos.y, pos.x, pos.uncertainty, zoom);
        }
        System.out.println("[" + current + "] MAPA " + p[0] + " zoom " + zoom + " -> " + (s == null ? "mapa no disponible" : "PNG"));
        return png;
    }

    private synchronized byte[] location(String target) {
        String command = query(target).get("SYMBIAN");
        String[] f = (command == null ? "" : command).split(" ", -1);
        StringBuilder shown = new StringBuilder();
        for (String x : f) shown.append(shown.length() > 0 ? " " : "").append(encrypted(x) ? "{" + number(x) + "}" : x);
        String xml, kind;
        try {
            xml = reply(f, known(current), now());
            kind = xml.startsWith("<FAF>\n") ? (xml.split("\n").length - 2) + " elementos" : xml.equals(OK) ? "OK" : "INFO";
        } catch (Refusal r) {
            xml = "<FAF><ERROR code=\"" + r.code + "\">" + r.getMessage() + "</ERROR></FAF>";
            kind = "ERROR " + r.code + " " + r.getMessage();
        }
        System.out.println("[" + current + "] " + shown + " -> " + kind);
        return encrypt(xml);
    }

    private String reply(String[] f, Subscriber u, long now) throws Refusal {
        String cmd = f[0];
        if (cmd.equals("LISTA")) return list(u);
        if (cmd.equals("BUSCAR") && f.length == 2) return locate(u, validNumber(f[1]), now);
        if (cmd.equals("NOMBRE") && f.length >= 3) {
            StringBuilder n = new StringBuilder(); // the number may arrive display-formatted, with spaces
            for (int i = 1; i < f.length - 1; i++) n.append(f[i]);
            return rename(u, validNumber(n.toString()), f[f.length - 1]);
        }
        if (cmd.equals("LOCALIZAME") && f.length == 2) {
            String n = validNumber(f[1]);
            if (n.equals(u.number)) throw new Refusal(22, "No puede anadir su propio numero");
            if (u.locators.containsKey(n)) throw new Refusal(21, "El numero " + n + " ya esta en su lista");
            u.locators.put(n, allWeek());
            return OK;
        }
        if (cmd.equals("ELIMINAR") && f.length == 2) {
            u.locators.remove(locator(u, f[1]));
            return OK;
        }
        if (cmd.equals("HORA") && f.length >= 3) return setSchedule(u, locator(u, f[1]), Arrays.copyOfRange(f, 2, f.length));
        if (cmd.equals("ACTIVAR") || cmd.equals("DESACTIVAR")) {
            if (u.locators.isEmpty()) throw new Refusal(30, "No tiene contactos que le puedan localizar");
            u.locatable = cmd.equals("ACTIVAR");
            return OK;
        }
        if (cmd.equals("HORARIO")) return timetables(u);
        if (cmd.equals("EXCURSION") && f.length == 2 && f[1].equals("FIN")) {
            if (!running(u, now)) throw new Refusal(43, "No tiene ninguna excursion en curso");
            u.excursion.end = now;
            return OK;
        }
        if (cmd.equals("EXCURSION") && f.length == 3) {
            if (running(u, now)) throw new Refusal(41, "Ya tiene una excursion en curso hasta las " + format("HH:mm", u.excursion.end));
            if (!f[1].matches("3|6|12")) throw new Refusal(42, "Duracion no valida: debe ser de 3, 6 o 12 horas");
            u.excursion = new Excursion(validNumber(f[2]), now, now + Integer.parseInt(f[1]) * 3600000L);
            return OK;
        }
        if (cmd.equals("HISTORIAL")) return trip(u, now);
        if (cmd.equals("INFO")) return info(u, now);
        throw new Refusal(1, "Peticion no valida");
    }

    private String list(Subscriber u) {
        StringBuilder b = new StringBuilder("<FAF>\n");
        int i = 0;
        for (Subscriber s : subscribers.values()) {
            if (s == u || !s.locators.containsKey(u.number)) continue;
            pair(b, "LOCATABLE", "" + ++i);
            pair(b, "MSISDN", s.number);
            pair(b, "ALIAS", u.aliases.containsKey(s.number) ? u.aliases.get(s.number) : "");
        }
        i = 0;
        for (String n : u.locators.keySet()) {
            pair(b, "LOCATOR", "" + ++i);
            pair(b, "MSISDN", n);
        }
        return b.append("</FAF>").toString();
    }

    private String locate(Subscriber u, String n, long now) throws Refusal {
        Subscriber t = subscribers.get(n);
        if (t == null || !t.locators.containsKey(u.number)) throw new Refusal(10, "No esta autorizado a localizar el telefono " + n);
        if (!t.locatable) throw new Refusal(11, "El telefono " + n + " no esta localizable");
        if (!inSchedule(t.locators.get(u.number), now)) {
            throw new Refusal(12, "El telefono " + n + " no esta localizable en este momento por su horario");
        }
        Position p = t.at(now);
        String who = u.aliases.containsKey(n) ? u.aliases.get(n) : t.name;
        return "<FAF>\n<CALLES>" + p.street + "</CALLES>\n<X>" + coordinate(p.x) + "</X>\n<Y>" + coordinate(p.y) + "</Y>\n"
                + "<LITERAL>" + who + " (" + n + ") esta en " + p.address + ". Precision: " + p.uncertainty + " m.</LITERAL>\n"
                + "<MAPA>http://127.0.0.1:" + server.getLocalPort() + "/faf/map?P=" + n + "_" + Math.floorDiv(now, 1000L) + "%2034</MAPA>\n</FAF>";
    }

    private String rename(Subscriber u, String n, String alias) throws Refusal {
        Subscriber t = subscribers.get(n);
        if (t == null || t == u || !t.locators.containsKey(u.number)) {
            throw new Refusal(26, "El numero " + n + " no esta entre las personas que puede localizar");
        }
        if (alias.matches(".*[<>&\"].*")) throw new Refusal(27, "El alias contiene caracteres no permitidos");
        if (alias.isEmpty()) u.aliases.remove(n);
        else u.aliases.put(n, alias);
        return OK;
    }

    /** The number of one of u's locators, from an (encrypted) id field. */
    private static String locator(Subscriber u, String field) throws Refusal {
        String n = validNumber(field);
        if (!u.locators.containsKey(n)) throw new Refusal(23, "El numero " + n + " no esta en su lista de localizadores");
        return n;
    }

    /** HORA: pairs of "D-D HH:MM-HH:MM", e.g. "L-V 08:30-23:59 S-D 10:00-22:00" or "L-D 00:00-23:59". */
    private static String setSchedule(Subscriber u, String n, String[] f) throws Refusal {
        List<String[]> windows = new ArrayList<String[]>();
        String time = "([01][0-9]|2[0-3]):[0-5][0-9]";
        for (int i = 0; i + 1 < f.length; i += 2) {
            if (f[i].matches("[" + DAYS + "]-[" + DAYS + "]") && f[i + 1].matches(time + "-" + time)) {
                windows.add(new String[] {f[i].substring(0, 1), f[i].substring(2), f[i + 1].substring(0, 5), f[i + 1].substring(6)});
            }
        }
        if (windows.size() * 2 != f.length || windows.size() > 6) {
            throw new Refusal(25, "Formato de horario no valido: use dias L-V, S-D o L-D y horas HH:MM-HH:MM");
        }
        u.locators.put(n, windows);
        return OK;
    }

    private String timetables(Subscriber u) throws Refusal {
        if (u.locators.isEmpty()) throw new Refusal(30, "No tiene contactos que le puedan localizar");
        StringBuilder b = new StringBuilder("<FAF>\n");
        int i = 0;
        for (Map.Entry<String, List<String[]>> e : u.locators.entrySet()) {
            pair(b, "LOCATORTIME", "" + ++i);
            pair(b, "MSISDN", e.getKey());
            int k = 0;
            for (String[] w : e.getValue()) {
                pair(b, "TIMETABLE", "" + ++k);
                pair(b, "DAYINI", w[0]);
                pair(b, "DAYFIN", w[1]);
                pair(b, "TIMEINI", w[2]);
                pair(b, "TIMEEND", w[3]);
            }
        }
        return b.append("</FAF>").toString();
    }

    /** HISTORIAL: u's positions during its last excursion, every tripInterval from the start to min(end, now). */
    private String trip(Subscriber u, long now) throws Refusal {
        Excursion e = u.excursion;
        if (e == null) throw new Refusal(40, "No hay ninguna excursion finalizada");
        StringBuilder b = new StringBuilder("<FAF>\n");
        int i = 0;
        for (long t = e.start; i == 0 || t <= Math.min(e.end, now); t += tripInterval) {
            Position p = u.at(t);
            pair(b, "TRIPDATA", "" + ++i);
            pair(b, "MONITOR", e.monitor);
            pair(b, "MESSAGE", u.number + " esta en " + p.address + ". Precision: " + p.uncertainty + " m.");
            pair(b, "X", coordinate(p.x));
            pair(b, "Y", coordinate(p.y));
            pair(b, "UNCERTAINTY", "" + p.uncertainty);
            pair(b, "FINDDATE", format("dd/MM/yyyy HH:mm:ss", t));
        }
        return b.append("</FAF>").toString();
    }

    private String info(Subscriber u, long now) {
        int k = u.locators.size();
        return "<FAF><INFO>Localizable: " + (u.locatable ? "SI" : "NO") + ". Le pueden localizar " + k + (k == 1 ? " numero. " : " numeros. ")
                + (running(u, now) ? "Excursion en curso hasta las " + format("HH:mm", u.excursion.end) + "." : "Ninguna excursion en curso.")
                + "</INFO></FAF>";
    }

    // ---------------------------------------------------------------- helpers

    private static void pair(StringBuilder b, String key, String value) {
        b.append("<ATTRIBUTE name=\"").append(key).append("\"></ATTRIBUTE>\n<VALUE value=\"").append(value).append("\"></VALUE>\n");
    }

    private static List<String[]> allWeek() {
        List<String[]> w = new ArrayList<String[]>();
        w.add(new String[] {"L", "D", "00:00", "23:59"});
        return w;
    }

    private static boolean running(Subscriber u, long now) { return u.excursion != null && now < u.excursion.end; }

    /** Whether the local day and minute of now fall inside one of the windows (both ends included, wrapping allowed). */
    private boolean inSchedule(List<String[]> windows, long now) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(now);
        int day = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday 0 .. Sunday 6
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        for (String[] w : windows) {
            if (within(day, DAYS.indexOf(w[0]), DAYS.indexOf(w[1])) && within(minute, minutes(w[2]), minutes(w[3]))) return true;
        }
        return false;
    }

    private static boolean within(int v, int from, int to) { return from <= to ? from <= v && v <= to : v >= from || v <= to; }

    private static int minutes(String hhmm) { return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3)); }

    private static String coordinate(double d) { return String.format(Locale.ROOT, "%.5f", d); }

    private String format(String pattern, long millis) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(zone);
        return f.format(new Date(millis));
    }
}
