/*
 * Static AWT drawing helpers shared by renderers: images with raised acceleration priority, three
 * shared font sizes built from a configurable name, hex or integer color parsing, and string
 * drawing that aligns text or paints it over a translucent box. The font fields stay unset until
 * recreateFonts runs, so FONT_NAME must be assigned and recreateFonts called before any font field
 * is used, and createFontMetrics only after that. The overlay helpers take an OverlayOrigin that
 * turns the given point into a box corner, so text can be anchored at any corner.
 */
package talnerix.MIDIPlayer.render;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import talnerix.MIDIPlayer.render.info.OverlayOrigin;

public final class RenderUtils {
    
    private RenderUtils() {
    }
    
    public static BufferedImage createAcceleratedImage(int width, int height, boolean transparent) {
        BufferedImage img = new BufferedImage(width, height, transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        // Priority 1.0 is the highest hint value, asking the platform to keep this image in
        // accelerated memory where it can.
        img.setAccelerationPriority(1.0f);
        return img;
    }
    
    /** Font to use: reloadable  */
    public static String FONT_NAME;
    public static Font FONT_HUGE;
    public static Font FONT;
    public static Font FONT_SMALL; 
    
    /**
     * Rebuilds all three sizes (32, 16 and 12 pt) from FONT_NAME; run it again after changing the
     * name so the fields pick it up.
     */
    public static void recreateFonts() {
        FONT_HUGE = new Font(FONT_NAME, Font.PLAIN, 32);
        FONT = new Font(FONT_NAME, Font.PLAIN, 16);
        FONT_SMALL = new Font(FONT_NAME, Font.PLAIN, 12);
    }
    
    /** Requests the metrics of {@link #FONT} once on a scratch image. */
    public static void createFontMetrics() {
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.getFontMetrics(FONT);
        g.dispose();
    }
    
    /** Background color */
    public static Color COLOR_BG = null;
    
    /** Overlay text background color */
    public static Color COLOR_OVERLAY_BG = new Color(0,0,0,150);
    /** Overlay text foreground color */
    public static final Color COLOR_OVERLAY_FG = Color.white;
    
    /**
     * Parses String or Integer to color
     *
     * @param strOrInt If string, parses into 6-digit or 3-digit hexadecimal + optional leading '#' or '0x')
     * If integer, it's used as an integer for {@code new Color(int)}
     * @param def Default value in case of failure
     * @return the parsed color, or {@code def}
     */
    public static Color parseColor(Object strOrInt, Color def) {
        if (strOrInt instanceof String) {
            String str = (String) strOrInt;
            if (str.startsWith("#"))
                str = str.substring(1);
            else if (str.startsWith("0x"))
                str = str.substring(2);
            // Three digits scale each 0–15 nibble to a 0.0–1.0 float, e.g. "#f80" gives red 1.0,
            // green 8/15 ≈ 0.53 and blue 0. Other lengths fall through to def, while non-hex
            // characters make parseInt throw NumberFormatException, which is not caught here.
            if (str.length() == 3) {
                return new Color(
                        Integer.parseInt(str.substring(0, 1), 16)/15f,
                        Integer.parseInt(str.substring(1, 2), 16)/15f,
                        Integer.parseInt(str.substring(2, 3), 16)/15f);
            } else if (str.length() == 6) {
                // Two digits per channel, e.g. "0x336699" gives (51, 102, 153).
                return new Color(
                        Integer.parseInt(str.substring(0, 2), 16),
                        Integer.parseInt(str.substring(2, 4), 16),
                        Integer.parseInt(str.substring(4, 6), 16));
            }
        } else if (strOrInt instanceof Integer) {
            // Color(int) reads the low 24 bits as RGB and makes the color opaque.
            return new Color((int) strOrInt);
        }
        return def;
    }
    
    public static final void drawCenteredString(Graphics2D g, String str, float x, float y) {
        // The half width uses integer division, so a 101 px string starts 50 px left of x.
        g.drawString(str, x - g.getFontMetrics().stringWidth(str)/2, y);
    }
    
    public static final void drawRightString(Graphics g, String str, int x, int y) {
        g.drawString(str, x - g.getFontMetrics().stringWidth(str), y);
    }

    public static void drawBgString(Graphics2D g, int x, int y, OverlayOrigin origin, String str) {
        final FontMetrics fm = g.getFontMetrics();
        final int w = fm.stringWidth(str), h = fm.getHeight();
        // Example: BOTTOM_RIGHT at (300, 200) with an 80×20 string moves the box to (220, 180), so
        // the box ends at the given point.
        x += origin.getOffsetX(w);
        y += origin.getOffsetY(h);

        g.setColor(COLOR_OVERLAY_BG);
        g.fillRect(x, y, w, h);
        g.setColor(COLOR_OVERLAY_FG);
        // The baseline is the box bottom minus the descent, which keeps descenders inside the
        // filled rectangle.
        g.drawString(str, x, y + h - fm.getDescent());
    }

    /**
     * Lines are label/value pairs, one row each, with labels left-aligned and values right-aligned
     * to the box's right edge. Box width is the largest of wMin and label + value + 10 px, e.g. a
     * 30 px label and a 20 px value give 60, so a wMin of 100 wins.
     */
    public static final void drawBgStrings(Graphics2D g, int x, int y, OverlayOrigin origin, int wMin, String... lines) {
        if (lines.length % 2 != 0)
            throw new IllegalArgumentException("lines.length must be even number");
        final int h = g.getFontMetrics().getHeight();
        final int baseline = h - g.getFontMetrics().getDescent();
        int wMax = wMin;

        int i, j;

        int[] widths = new int[lines.length/2];
        for (i = 0, j = 0; i < lines.length; i += 2, j++) {
            final int rightWidth = widths[j] = g.getFontMetrics().stringWidth(lines[i+1]);
            wMax = Math.max(wMax, g.getFontMetrics().stringWidth(lines[i]) + rightWidth + 10);
        }

        x += origin.getOffsetX(wMax);
        // The height offset uses the pair count times the row height, so bottom origins lift the
        // whole block.
        y += origin.getOffsetY(h *widths.length);

        int rightX = x + wMax;

        g.setColor(COLOR_OVERLAY_BG);
        g.fillRect(x, y, wMax, h*widths.length);
        g.setColor(COLOR_OVERLAY_FG);

        for (i = 0; i < lines.length; i += 2) {
            g.drawString(lines[i], x, y + baseline);
            // widths[i/2] is this row's value width, measured in the first loop.
            g.drawString(lines[i + 1], rightX - widths[i/2], y + baseline);
            y += h;
        }
    }
}
