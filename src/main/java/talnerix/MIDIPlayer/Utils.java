package talnerix.MIDIPlayer;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.UIManager;

import talnerix.MIDIPlayer.app.LanguagePack;

/**
 * Utility classes in MIDIPlayer
 */
public final class Utils {
    private Utils() {
    }

    /**
     * Checks if the operating system is Mac OS
     */
    public static final boolean IS_MAC;

    static {
        IS_MAC = System.getProperty("os.name").contains("Mac OS");
    }

    /**
     * The default font for sans-serif font
     * <p>
     * You must clear `SANS_SERIF_CACHE` when changing this value
     */
    @Deprecated
    public static String SANS_SERIF;

    static {
        // This is chosen once at class load. Any font already cached keeps the old family until
        // clearFontCache is called.
        SANS_SERIF = System.getProperty("os.name").contains("Windows 10") ? "Yu Gothic UI" : "SansSerif";
    }

    /**
     * Update Swing UI font
     */
    @Deprecated
    public static void updateUIFonts() {
        Font f = createSansSerif(14);
        UIManager.put("Label.font", f);
        f = createSansSerif(12);
        UIManager.put("Button.font", f);
        UIManager.put("CheckBox.font", f);
        UIManager.put("ComboBox.font", f);
        UIManager.put("OptionPane.messageFont", f);
        UIManager.put("OptionPane.buttonFont", f);
        UIManager.put("RadioButton.font", f);
        UIManager.put("TitledBorder.font", f);
        f = new Font("Monospaced", Font.PLAIN, 12);
        UIManager.put("TextField.font", f);
        UIManager.put("TextArea.font", f);
    }

    /**
     * The cache is keyed by size, then by style. It has no locking.
     */
    private static final HashMap<Integer, HashMap<Integer, Font>> SANS_SERIF_CACHE = new HashMap<>();

    /**
     * Create new font (Normal style)
     *
     * @param size Size for the font
     * @return Created font
     */
    @Deprecated
    public static Font createSansSerif(int size) {
        return createSansSerif(Font.PLAIN, size);
    }

    /**
     * Create new font
     *
     * @param style Style for the font (e.g. Font.BOLD)
     * @param size  Size for the font
     * @return Created font
     */
    @Deprecated
    public static Font createSansSerif(int style, int size) {
        // The first call for a size creates that size's style map. Later calls for the same size
        // and style return the same Font instance.
        HashMap<Integer, Font> styles = SANS_SERIF_CACHE.get(size);
        if (styles == null) {
            Font font = new Font(SANS_SERIF, style, size);
            styles = new HashMap<>(1);
            styles.put(style, font);
            SANS_SERIF_CACHE.put(size, styles);
            return font;
        } else {
            Font font = styles.get(style);
            if (font == null) {
                font = new Font(SANS_SERIF, style, size);
                styles.put(style, font);
            }
            return font;
        }
    }

    /**
     * Clear created fonts
     */
    @Deprecated
    public static void clearFontCache() {
        SANS_SERIF_CACHE.clear();
    }

    /**
     * Find right supported font for language pack, using ",".
     * This function finds `_font` for available/supported language from the language pack
     *
     * @param lang Language pack
     * @param def  Default font
     * @return Right supported font
     */
    public static String findFirstInstalledFont(LanguagePack lang, String def) {
        // The _font value is a comma-separated list, and the first installed family wins. Parts
        // are not trimmed, so a space after a comma becomes part of the next name.
        return lang.contains("_font") ? findFirstInstalledFont(lang.getRaw("_font").split(","), def) : def;
    }

    /**
     * Find the first installed font among the given font names
     *
     * @param fontNames Split font names
     * @param def       Default font
     * @return First installed font, or the default font if none is installed
     */
    public static String findFirstInstalledFont(String[] fontNames, String def) {
        // Matching is exact and case-sensitive. The order of fontNames, not the order of installed
        // fonts, decides priority.
        String[] installedFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (String fontName : fontNames) {
            for (String installedName : installedFonts) {
                if (installedName.equals(fontName)) {
                    return fontName;
                }
            }
        }
        return def;
    }

    /**
     * UI color TRANSPARENT
     */
    public static final Color TRANSPARENT = new Color(255, 255, 255, 0);

    /**
     * UI color RED
     */
    public static final Color RED = new Color(0xf03434);

    /**
     * UI color GREEN
     */
    public static final Color GREEN = new Color(0x26a65b);

    /**
     * UI color BLUE
     */
    public static final Color BLUE = new Color(0x19b5fe);

    /**
     * Number format in `0.0`
     */
    public static final DecimalFormat dfDecimal = createDecimalFormat("0.0");

    /**
     * Number format in `0.00`
     */
    public static final DecimalFormat dfDecimal2 = createDecimalFormat("0.00");

    /**
     * Number format in `#,##0.00`
     */
    public static final DecimalFormat dfDecimal2Comma = createDecimalFormat("#,##0.00");

    /**
     * Number format in `00.0`
     */
    public static final DecimalFormat dfZerofillDecimal = createDecimalFormat("00.0");

    /**
     * Number format in `00`
     */
    public static final DecimalFormat dfZerofill = createDecimalFormat("00");

    /**
     * Number format in `#,###`
     */
    public static final DecimalFormat dfComma = createDecimalFormat("#,###");

    /**
     * Create DecimalFormat instance which won't round the number
     *
     * @param pattern Pattern of the DecimalFormat
     * @return Created instance
     */
    public static DecimalFormat createDecimalFormat(String pattern) {
        DecimalFormat df = new DecimalFormat(pattern);
        // DOWN truncates toward zero. With "0.0", 1.99 formats as 1.9 and -1.99 as -1.9.
        df.setRoundingMode(RoundingMode.DOWN);
        return df;
    }

    /**
     * Clamp the value into the range [min, max]
     *
     * @param value Value
     * @param min   Minimum
     * @param max   Maximum
     * @return Bounded value
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Clamp the value into the range [min, max]
     *
     * @param value Value
     * @param min   Minimum
     * @param max   Maximum
     * @return Bounded value
     */
    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Swap 2 elements in one array
     *
     * @param arr  Array to swap
     * @param idx1 Index 1
     * @param idx2 Index 2
     */
    public static void swap(Object[] arr, int idx1, int idx2) {
        Object tmp = arr[idx1];
        arr[idx1] = arr[idx2];
        arr[idx2] = tmp;
    }

    /**
     * Wrapper of number formatting functions for converting long into zero-filled string
     *
     * @param val   Value to convert
     * @param zeros Number of expected digits
     * @return zero-filled string
     */
    public static String zerofill(long val, int zeros) {
        // Width 2 reuses the shared truncating format. Other widths use %0Nd, e.g. zerofill(7, 3)
        // gives "007".
        return zeros == 2 ? dfZerofill.format(val) : String.format("%0" + zeros + "d", val);
    }

    /**
     * Format the duration type same as MIDI Trail
     *
     * @param ms Milliseconds to format
     * @return Formatted duration
     */
    public static String formatDurationMIDITrail(double ms) {
        StringBuilder sb = new StringBuilder();
        // Fractions of a second are dropped, and hours appear only from 3600 s. Example: 3,725,000
        // ms gives "01:02:05" and 125,000 ms gives "02:05".
        int s = (int) (ms / 1000.0);
        if (s >= 3600) {
            sb.append(dfZerofill.format((s / 3600))).append(':');
        }
        return sb.append(dfZerofill.format(((s / 60) % 60))).append(':').append(dfZerofill.format((s % 60))).toString();
    }

    /**
     * Format duration in H:MM:SS.ms
     *
     * @param ms Milliseconds to format
     * @return Formatted duration
     */
    public static String formatDuration(double ms) {
        StringBuilder sb = new StringBuilder();
        // Leading fields appear only once reached. Examples: 5,400 ms gives "5.4", 65,400 ms gives
        // "01:05.4", and 3,725,400 ms gives "01:02:05.4".
        if (ms >= 3600 * 1000.0) {
            sb.append(dfZerofill.format(((long) (ms / (3600 * 1000.0))))).append(':');
        }
        if (ms >= 60 * 1000.0) {
            sb.append(dfZerofill.format((long) (ms / (60 * 1000.0) % 60.0))).append(':');
        }
        return sb.append((ms >= 60 * 1000.0 ? dfZerofillDecimal : dfDecimal).format(((ms / 1000.0) % 60))).toString();
    }

    /**
     * Format short duration string human readable format
     *
     * @param ms   Milliseconds to format
     * @param lang Language pack
     * @return Formatted duration
     */
    public static String formatDurationShort(long ms, LanguagePack lang) {
        // The absolute value picks the unit, so negative durations get the same unit. Division
        // truncates toward zero: 90,000 gives 1 min and -90,000 gives -1 min.
        long abs = Math.abs(ms);
        // 24 * 3600 * 1000 = 86,400,000, which fits in int.
        if (abs >= 24 * 3600 * 1000) {
            return lang.get("duration.d", ms / (24L * 3600 * 1000));
        }
        if (abs >= 3600 * 1000) {
            return lang.get("duration.hr", ms / (3600L * 1000));
        }
        if (abs >= 60 * 1000) {
            return lang.get("duration.min", ms / (60L * 1000));
        }
        return lang.get("duration.sec", ms / 1000L);
    }

    private static final String[] filesizeUnits = new String[]{"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};

    /**
     * Format filesize for human
     *
     * @param bytes Bytes to convert
     * @param decimal Decimal point
     * @return Formatted value
     */
    public static String formatFilesize(long bytes, int decimal) {
        double value = bytes;
        int unitIndex = 0;
        // Long.MAX_VALUE is below 8 EiB, so the index stops at EiB at most. Negative sizes stay in
        // bytes, e.g. "-5000B".
        while (unitIndex < filesizeUnits.length) {
            if (value < 1024) { // It has a valid filesize unit
                break;
            }
            value /= 1024;
            unitIndex++;
        }
        // Size B looks like `10B` -> No decimal point
        return unitIndex == 0 ? bytes + filesizeUnits[0] : String.format("%." + decimal + "f" + filesizeUnits[unitIndex], value);
    }

    /**
     * last-index-of function to a String with filling index
     *
     * @param str String to collect
     * @param codePoint Character to look for
     * @param def Default value of the function returned when the character not found
     * @return index found (def value when the character not found)
     */
    public static int lastIndexOf(String str, int codePoint, int def) {
        // Example: lastIndexOf("a.b", '/', 0) returns 0 because '/' is absent.
        int idx = str.lastIndexOf(codePoint);
        return idx == -1 ? def : idx;
    }

    /**
     * Check if file extension is for MIDI file
     *
     * @param extension File extension
     * @return true if it seems a MIDI file
     */
    public static boolean isMIDIExtension(String extension) {
        return "mid".equalsIgnoreCase(extension) || "midi".equalsIgnoreCase(extension);
    }

    /**
     * Get the extension of the filename. If not found, using whole filename for extension
     *
     * @param filename Filename to process
     * @return Extension or filename if not found a valid extension
     */
    public static String getExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        // Only the text after the last dot is returned. Example: "a.tar.mid" gives "mid", and
        // "song" gives "song".
        return dot == -1 ? filename : filename.substring(dot + 1);
    }

    /**
     * Remove extension from a filename
     *
     * @param filename Filename to process
     * @return Filename without extension
     */
    public static String removeExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot == -1 ? filename : filename.substring(0, dot);
    }

    /**
     * Change extension of the filename
     *
     * @param file      File to change
     * @param extension New extension
     * @return New File instance
     */
    public static File changeExtension(File file, String extension) {
        // A bare file name has a null parent, and the result is then just the new name.
        return new File(file.getParentFile(), removeExtension(file.getName()) + "." + extension);
    }

    /**
     * Escapes the HTML for the JLabel
     *
     * @param str Text to escape
     * @return Escaped HTML, to be used with JLabel
     */
    public static String escapeHtmlSimple(String str) {
        // Only '<' is replaced. Every other character, including '&', passes through unchanged.
        return str.replaceAll("<", "&lt;");
    }

    /**
     * Makes the string for using JLabel correctly.
     * This function also escapes HTML-sensitive characters for JLabel
     *
     * @param str String to convert
     * @return Sanitized string for JLabel
     */
    public static String createSanitizedHtml(String str) {
        // Escaping runs before the newline replacement, so the inserted <br /> tags are not
        // escaped.
        return "<html>" + escapeHtmlSimple(str).replace("\n", "<br />") + "</html>";
    }

    private final static char[] hex = "0123456789abcdef".toCharArray();

    /**
     * Convert byte array to hex string
     *
     * @param bytes Bytes to convert
     * @return hex string
     */
    public static String toHex(byte[] bytes) {
        // Two characters are produced per byte, high nibble first. Example: {0x0f, (byte) 0xa0}
        // gives "0fa0".
        char[] chars = new char[bytes.length << 1];
        int pos = 0;
        for (int i = 0; i < bytes.length; i++) {
            // The & 0xFF mask turns negative bytes into 0-255 so the table index is never
            // negative.
            int v = bytes[i] & 0xFF;
            chars[pos++] = hex[v >>> 4];
            chars[pos++] = hex[v & 0xF];
        }
        return new String(chars);
    }

    /**
     * Convert single byte to hex string
     *
     * @param b Byte to convert
     * @return hex string
     */
    public static String toHex(byte b) {
        char[] chars = new char[2];
        int v = b & 0xff;
        chars[0] = hex[v >>> 4];
        chars[1] = hex[v & 0xF];
        return new String(chars);
    }

    /**
     * Create a file as a canonical file with fallback to `new File`
     *
     * @param path File path
     * @return Created File instance
     */
    public static File createCanonicalFile(String path) {
        File f = new File(path);
        try {
            // Canonicalizing resolves "." and ".." segments. On an IOException, the path is
            // returned as given.
            return f.getCanonicalFile();
        } catch (IOException e) {
            return f;
        }
    }

    /**
     * Find the first MIDI file in zip.
     * NOTE: `zis` won't be closed after execution of this function
     *
     * @param zis - ZipInputStream for finding
     * @return Found zip entry or null if no file found
     * @throws IOException Thrown by `getNextEntry`
     */
    public static ZipEntry findFirstMIDIFile(ZipInputStream zis) throws IOException, IllegalArgumentException {
        ZipEntry entry;
        // Directories and non-.mid/.midi names are skipped. On return, the stream is positioned at
        // the found entry, so the next read returns that entry's data.
        while ((entry = zis.getNextEntry()) != null) {
            if (entry.isDirectory()) continue;
            if (!isMIDIExtension(getExtension(entry.getName()))) continue;
            return entry;
        }
        return null;
    }
}
