/*
 * Sends the app's server commands and routes the replies back to the MainController. Each request
 * method records a requestType, clears cancelled and starts an HttpConnectionThread with its
 * command string, which usually carries an encrypted phone or id. processResponse takes the reply
 * stream and decrypts it unless it is a map reply. It then parses it in the mode chosen by
 * requestType and passes the result, or the raw map bytes, to the controller unless cancel ran
 * first. Because requestType and worker are single fields, a new request changes how any reply
 * still in flight is parsed. The schedule batches count their replies in static counters and
 * report once.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Vector;

public final class RequestManager {
    /**
     * The most recently started thread, cleared after a reply and by cancel.
     */
    public HttpConnectionThread worker;
    private MainController listener;

    private Vector result;

    public CryptoHelper cipher;
    private String encodedName;

    /**
     * Set by cancel and checked at the end of processResponse, so a reply that arrives later is
     * parsed but not delivered.
     */
    public boolean cancelled;

    /**
     * Chooses the parse mode and the callback in processResponse; every request method overwrites
     * it.
     */
    private int requestType;

    /**
     * Punctuation that urlEncode keeps as is, beside ASCII letters and digits.
     */
    private static String safeChars = "-_.!~*'()\"";
    /**
     * Static, so shared by all instances: how many schedule replies are still awaited in the
     * current batch.
     */
    private static int pendingCount = 0;
    /**
     * Same role as pendingCount, for the restore batch.
     */
    private static int restoreCount = 0;

    private byte[] mapData;
    private DataInputStream pendingStream;

    public RequestManager(MainController m) {
        new Vector(1, 1);
        new Vector(1, 1);
        new Vector(1, 1);
        cipher = new CryptoHelper();
        pendingStream = null;
        listener = m;
    }

    /**
     * Each request method follows this pattern: set the type, reset cancelled, build the command
     * and start the thread. The thread is started after requestType is set, because
     * processResponse reads that field.
     */
    public final void requestList() {
        requestType = 0;
        cancelled = false;
        worker = new HttpConnectionThread(false, "SYMBIAN=LISTA", this, requestType);
        worker.start();
    }

    /**
     * If encryption throws, the id stays empty and the command is still sent.
     */
    public final void requestPersona(String id) {
        requestType = 1;
        cancelled = false;
        String encryptedId = "";
        System.out.println("PedirPersona :" + id);
        try {
            encryptedId = cipher.encrypt(id);
        } catch (Exception e) {
        }
        worker = new HttpConnectionThread(false, "CHANNEL_TYPE=SMS" + "&" + "SYMBIAN=BUSCAR%20" + encryptedId, this, requestType);
        worker.start();

    }

    /**
     * The name is URL-encoded once here and kept in encodedName.
     */
    public final void requestName(String name, String number) {
        encodedName = urlEncode(name);
        cancelled = false;
        requestType = 2;
        try {
            // The encrypted value is discarded; the number goes into the command URL-encoded,
            // like the name.
            cipher.encrypt(number);

        } catch (Exception e) {
        }
        worker = new HttpConnectionThread(false, "SYMBIAN=NOMBRE%20" + urlEncode(number) + "%20" + encodedName, this, requestType);
        worker.start();
    }

    public final void requestLocalizar(String id) {
        requestType = 4;
        cancelled = false;
        String encryptedId = "";
        try {
            encryptedId = cipher.encrypt(id);
        } catch (Exception e) {
        }
        worker = new HttpConnectionThread(false, "SYMBIAN=LOCALIZAME%20" + encryptedId, this, requestType);
        worker.start();

    }

    public final void requestEliminar(String id) {
        requestType = 5;
        cancelled = false;
        String encryptedId = "";
        try {
            encryptedId = cipher.encrypt(id);
        } catch (Exception e) {
        }
        worker = new HttpConnectionThread(false, "SYMBIAN=ELIMINAR%20" + encryptedId, this, requestType);
        worker.start();
    }

    public final void requestActivar() {
        requestType = 6;
        cancelled = false;
        worker = new HttpConnectionThread(false, "SYMBIAN=ACTIVAR", this, requestType);
        worker.start();

    }

    public final void requestDesactivar() {
        requestType = 7;
        cancelled = false;
        worker = new HttpConnectionThread(false, "SYMBIAN=DESACTIVAR", this, requestType);
        worker.start();
    }

    /**
     * Starts one thread per locator, each sending the same L-V and S-D windows with that locator's
     * encrypted number. Times must be "HH:MM": characters 0–1 and 3–4 are taken and joined with
     * %3A, and the window ends are joined with %2D, so "08:30" to "23:59" becomes
     * 08%3A30%2D23%3A59. An empty vector starts no thread and so produces no callback.
     */
    public final void requestHorario(Vector vl, String dLV, String hLV, String dSD,
            String hSD) {
        requestType = 8;
        cancelled = false;


        // an end time of midnight is sent as the end of the day
        if (hLV.compareTo("00:00") == 0) {
            hLV = "23:59";





        }
        if (hSD.compareTo("00:00") == 0) {
            hSD = "23:59";
        }
        // Set before any thread starts, so the replies counting it down cannot reach zero early.
        pendingCount = vl.size();
        for (int i = 0; i < vl.size(); i++) {
            LocatorAttribute l = (LocatorAttribute) vl.elementAt(i);
            String encryptedId = "";
            try {
                encryptedId = cipher.encrypt(l.number);
                System.gc();
            } catch (Exception e) {
            }
            worker = new HttpConnectionThread(false, "SYMBIAN=HORA%20"
                    + encryptedId + "%20L%2DV%20" + dLV.substring(0, 2)
                    + "%3A" + dLV.substring(3, 5) + "%2D"
                    + hLV.substring(0, 2) + "%3A" + hLV.substring(3, 5)
                    + "%20S%2DD%20" + dSD.substring(0, 2) + "%3A"
                    + dSD.substring(3, 5) + "%2D" + hSD.substring(0, 2) + "%3A"
                    + hSD.substring(3, 5), this, requestType);
            worker.start();
        }
    }

    /**
     * Sends every locator the all-day window L-D 00:00-23:59, with space and colon written as %20
     * and %3A. Like requestHorario, it reports once, when restoreCount reaches zero.
     */
    public final void restoreRequests(Vector vl) {
        requestType = 9;
        cancelled = false;
        restoreCount = vl.size();
        System.out.println("******* Restaurar n peticiones" + restoreCount);
        for (int i = 0; i < vl.size(); i++) {
            LocatorAttribute l = (LocatorAttribute) vl.elementAt(i);
            String encryptedId = "";
            try {
                encryptedId = cipher.encrypt(l.number);
                System.gc();
            } catch (Exception e) {
            }
            worker = new HttpConnectionThread(false, "SYMBIAN=HORA%20"
                    + encryptedId + "%20L-D%2000%3A00-23%3A59", this, requestType);
            worker.start();
        }
    }

    public final void requestSchedule() {
        requestType = 10;
        cancelled = false;
        System.gc();
        worker = new HttpConnectionThread(false, "SYMBIAN=HORARIO", this, requestType);
        worker.start();
    }

    /**
     * The time text is sent as typed; only the phone is encrypted.
     */
    public final void requestExcursion(String time, String phone) {
        requestType = 11;
        cancelled = false;
        Date date = new Date();
        String dateStr = formatDate(date.toString());
        String encryptedId = "";
        try {
            encryptedId = cipher.encrypt(phone);
        } catch (Exception e) {
        }
        worker = new HttpConnectionThread(false, "SYMBIAN=EXCURSION%20" + time
                + "%20" + encryptedId, this, requestType);
        worker.start();

    }

    public final void requestExcursionEnd() {
        requestType = 12;
        cancelled = false;
        worker = new HttpConnectionThread(false, "SYMBIAN=EXCURSION%20FIN", this, requestType);
        worker.start();
    }

    public final void requestHistory() {
        requestType = 13;
        cancelled = false;
        worker = new HttpConnectionThread(false, "SYMBIAN=HISTORIAL", this, requestType);
        worker.start();
    }

    public final void requestInfo() {
        System.out.println("pedirInfo");
        requestType = 14;
        cancelled = false;
        worker = new HttpConnectionThread(false, "SYMBIAN=INFO", this, requestType);
        worker.start();
    }

    /**
     * The URL is passed unchanged and the thread is built with true rather than false. Type 15 is
     * also the one that processResponse reads as raw bytes instead of decrypting.
     */
    public final void requestMap(String url) {
        System.out.println("pedirInfo");
        requestType = 15;
        cancelled = false;
        worker = new HttpConnectionThread(true, url, this, requestType);
        worker.start();
    }

    /**
     * Synchronized, so replies from several batch threads update the counters and result one at a
     * time. The mode numbers passed to parseResponse differ from the request types: 0 and 1 map to
     * themselves, 3 uses 2, 10 uses 4, 13 uses 5 and the rest use 3.
     */
    public final synchronized void processResponse(DataInputStream dis) {
        if (requestType != 15) //no descifrar mapa
        {
            try {
                // If decryption throws, the failure goes back to HttpConnectionThread, which
                // reports it unless the request was cancelled; nothing is parsed.
                pendingStream = cipher.decrypt(dis);
            } catch (Exception e) {
                System.out.println("(Exception Descifrar(in) :" + e.toString());
                throw new RuntimeException(e.toString());
            }
        }
        XmlResponseParser xmlResponseParser = null;
        // Map replies skip the parser, so xmlResponseParser stays null only on the type 15 path,
        // which never uses it.
        if (requestType != 15) //no descifrar mapa
        {
            xmlResponseParser = new XmlResponseParser(false, pendingStream);
            pendingStream = null;
        }
        switch (requestType) {
            case 0:
                result = xmlResponseParser.parseResponse(0);
                break;
            case 1:
                result = xmlResponseParser.parseResponse(1);
                break;
            case 2:
                result = xmlResponseParser.parseResponse(3);
                break;
            case 3:
                result = xmlResponseParser.parseResponse(2);
                break;
            case 4:
                result = xmlResponseParser.parseResponse(3);
                break;
            case 5:
                result = xmlResponseParser.parseResponse(3);
                break;
            case 6:
                result = xmlResponseParser.parseResponse(3);
                break;
            case 7:
                result = xmlResponseParser.parseResponse(3);
                break;
            case 8:
                // With three replies the counter goes 3, 2, 1, 0. The first two return here
                // without notifying, and only the last parses and calls the controller.
                pendingCount--; // for multiple modify Schedules
                System.out.println(" Procesa modificar horario" + pendingCount);
                if (pendingCount == 0) {
                    result = xmlResponseParser.parseResponse(3);
                } else {
                    return;
                }
                break;
            case 9:
                restoreCount--; // for multiple restore
                if (restoreCount == 0) {
                    result = xmlResponseParser.parseResponse(3);
                } else {
                    return;
                }
                break;
            case 10:
                result = xmlResponseParser.parseResponse(4);
                break;
            case 11:
                result = xmlResponseParser.parseResponse(3);
                break;
            case 12:
                result = xmlResponseParser.parseResponse(3);
                break;
            case 13:
                // Any history parse failure becomes a null result, which is still delivered to the
                // controller.
                try {
                    System.out.println("Procesa datos historial 1");
                    result = xmlResponseParser.parseResponse(5);
                    System.out.println("Procesa datos historial 2");
                } catch (Exception e) {
                    System.out.println("(Exception :" + e.toString());
                    result = null;
                }
                break;
            case 14:
                result = xmlResponseParser.parseResponse(3);
                break;
            case 15:
                System.out.println("ProcesarPeticion MAPA" + requestType);
                try {
                    // Copies the unparsed stream one byte at a time until read returns -1; a read
                    // failure is rethrown as RuntimeException.
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    int data;

                    System.out.println("ProcesarPeticion MAPA 1 ");
                    while ((data = dis.read()) != -1) {
                        bs.write(data);
                    }
                    System.out.println("ProcesarPeticion MAPA 2 " + data);

                    mapData = bs.toByteArray();
                    System.out.println("ProcesarPeticion MAPA 3 " + mapData.length);
                } catch (Exception ex) {
                    System.out.println("ProcesarPeticion MAPA Exception - " + ex.toString());
                    throw new RuntimeException(ex.toString());
                }
                break;
            default:
                result = null;
                break;
        }


        // worker is cleared once the reply is handled, so a later cancel skips worker.cancel.
        System.gc();
        worker = null;

        // Cancelled replies are dropped silently; the controller has already had
        // onRequestCancelled from cancel.
        if (!cancelled) {

            if (requestType != 15) {
                listener.onServerResult(requestType, result);

            } else {
                listener.onBinaryResult(requestType, mapData);
            }
        }
    }

    /**
     * Reports through the controller's general error handler with code 0, not through
     * onServerResult.
     */
    public final void notifyNoConnection() {
        System.out.println("  Procesado de datos notificarNoConexion :");
        listener.onGeneralError(0);
    }

    /**
     * Marks the request cancelled before stopping the thread, then tells the controller which
     * request type was dropped. It runs even when no thread is active.
     */
    public final void cancel() {
        System.out.println(" Procesado de datos Cancelar ini ");
        cancelled = true;
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
        System.out.println(" Procesado de datos Cancelar fin ");
        listener.onRequestCancelled(requestType);
    }

    /**
     * Expects the Date.toString layout "EEE MMM dd HH:mm:ss zzz yyyy". Characters 11–15 give the
     * time, 8–9 the day, 4–6 the month name and the last four the year, producing
     * "HH:mm%20dd-MM-yyyy". An unrecognised month name adds nothing, leaving "dd-yyyy".
     */
    private static String formatDate(String dateStr) {
        String dateFormated = "";
        dateFormated += dateStr.substring(11, 16);
        dateFormated += "%20";
        dateFormated += dateStr.substring(8, 10);
        dateFormated += "-";
        String monthStr = dateStr.substring(4, 7);
        if (monthStr.compareTo("Jan") == 0) {
            dateFormated += "01-";
        } else if (monthStr.compareTo("Feb") == 0) {
            dateFormated += "02-";
        } else if (monthStr.compareTo("Mar") == 0) {
            dateFormated += "03-";
        } else if (monthStr.compareTo("Apr") == 0) {
            dateFormated += "04-";
        } else if (monthStr.compareTo("May") == 0) {
            dateFormated += "05-";
        } else if (monthStr.compareTo("Jun") == 0) {
            dateFormated += "06-";
        } else if (monthStr.compareTo("Jul") == 0) {
            dateFormated += "07-";
        } else if (monthStr.compareTo("Aug") == 0) {
            dateFormated += "08-";
        } else if (monthStr.compareTo("Sep") == 0) {
            dateFormated += "09-";
        } else if (monthStr.compareTo("Oct") == 0) {
            dateFormated += "10-";
        } else if (monthStr.compareTo("Nov") == 0) {
            dateFormated += "11-";
        } else if (monthStr.compareTo("Dec") == 0) {
            dateFormated += "12-";
        }

        dateFormated += dateStr.substring(dateStr.length() - 4, dateStr.length());
        return dateFormated;
    }

    /**
     * Keeps ASCII letters, digits and safeChars. Everything else becomes % followed by two
     * uppercase hex digits of the char's low eight bits, so a space becomes %20 and 'ñ' (0xF1)
     * becomes %F1.
     */
    private static String urlEncode(String s) {
        StringBuffer ret = new StringBuffer();
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            if ((ch >= '0') && (ch <= '9') || (ch >= 'a') && (ch <= 'z')
                    || (ch >= 'A') && (ch <= 'Z')) {
                ret.append(ch);
            } else
            {
                int safeIndex = safeChars.indexOf(ch);
                if (safeIndex >= 0) {
                    ret.append(ch);
                } else {
                    ret.append('%');
                    ret.append(hexDigit((ch & 0xF0) >> 4));
                    ret.append(hexDigit(ch & 0x0F));
                }
            }
        }

        return ret.toString();
    }

    /**
     * Maps 0–15 to '0'–'9' and 'A'–'F', so 11 gives 'B'; callers pass only 4-bit values.
     */
    private static char hexDigit(int val) {
        if (val < 10) {
            return (char) ('0' + val);
        } else {
            return (char) ('A' + (val - 10));
        }
    }
}
