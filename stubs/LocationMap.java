// Stand-in for the operator's location server: draws the 340x340 PNG map the app fetches from /faf/map.
// Zoom 0 is the closest view and 4 the widest; the scale doubles per level.

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import javax.imageio.ImageIO;

class LocationMap {
    static final int SIZE = 340, C = SIZE / 2;

    /** A map centred on (lat, lon) with a marker and the uncertainty circle; title null gives "mapa no disponible". */
    static byte[] png(String title, double lat, double lon, int uncertainty, int zoom) {
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(236, 231, 218));
        g.fillRect(0, 0, SIZE, SIZE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
        if (title == null) {
            g.setColor(Color.DARK_GRAY);
            g.drawString("Mapa no disponible", C - g.getFontMetrics().stringWidth("Mapa no disponible") / 2, C);
        } else {
            double mpp = 1.5 * (1 << zoom); // metres per pixel
            double east = lon * 111320 * Math.cos(Math.toRadians(lat)), north = lat * 110540;
            streets(g, east, north, mpp, 100, 12, new Color(250, 250, 250), 8);  // a street every 100 m
            streets(g, east, north, mpp, 500, 30, new Color(255, 226, 150), 0);  // an avenue every 500 m
            int r = (int) (uncertainty / mpp);
            g.setColor(new Color(40, 110, 220, 60));
            g.fillOval(C - r, C - r, 2 * r, 2 * r);
            g.setColor(new Color(40, 110, 220));
            g.setStroke(new BasicStroke(2));
            g.drawOval(C - r, C - r, 2 * r, 2 * r);
            g.setColor(Color.WHITE);
            g.fillOval(C - 9, C - 9, 18, 18);
            g.setColor(new Color(210, 30, 30));
            g.fillOval(C - 7, C - 7, 14, 14);
            g.setColor(new Color(255, 255, 255, 210));
            g.fillRect(0, 0, SIZE, 40);
            g.fillRect(0, SIZE - 24, SIZE, 24);
            g.setColor(Color.BLACK);
            g.drawString(title, 6, 16);
            g.drawString(String.format(Locale.ROOT, "%.5f, %.5f", lat, lon), 6, 33);
            g.drawString("Zoom " + zoom, SIZE - 70, SIZE - 7);
            g.setStroke(new BasicStroke(3));
            g.drawLine(6, SIZE - 12, 106, SIZE - 12);
            g.drawString(Math.round(100 * mpp) + " m", 112, SIZE - 7);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Lines every `spacing` metres of the world grid, `width` metres wide; skipped when closer than minGap pixels. */
    private static void streets(Graphics2D g, double east, double north, double mpp, int spacing, int width, Color color, int minGap) {
        if (spacing / mpp < minGap) return;
        g.setColor(color);
        g.setStroke(new BasicStroke((float) Math.max(1.5, width / mpp)));
        for (double m = Math.ceil((east - C * mpp) / spacing) * spacing; m <= east + C * mpp; m += spacing) {
            int x = (int) Math.round(C + (m - east) / mpp);
            g.drawLine(x, 0, x, SIZE);
        }
        for (double m = Math.ceil((north - C * mpp) / spacing) * spacing; m <= north + C * mpp; m += spacing) {
            int y = (int) Math.round(C - (m - north) / mpp);
            g.drawLine(0, y, SIZE, y);
        }
    }
}
