/*
 * Opens a MIDI source and supplies the byte-level readers that subclasses use to parse it.
 * `openMIDIFileStream` accepts a plain file, a directory or a ZIP archive. For a directory it uses
 * the first listed file with a MIDI extension. For a ZIP it uses the first MIDI entry. In each
 * case it returns the display name together with a `ProgressInputStream`. Subclasses implement
 * `load()` on top of this and may read `loadOnlyNotes` and override `destroy()`. The static
 * helpers decode fixed-size big-endian integers and MIDI variable-length values, and provide a
 * tick-order comparator.
 */
package talnerix.MIDIPlayer.midi;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.sound.midi.InvalidMidiDataException;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.Progress;
import talnerix.MIDIPlayer.midi.events.MIDIEvent;

public abstract class AbstractMIDILoader extends Progress {

    /**
     * When set, subclasses keep only note data. `MIDILoader` then drops controller and SysEx
     * messages. Set it before calling `load()`.
     */
    protected boolean loadOnlyNotes = false;

    public AbstractMIDILoader(String name) {
        super(name);
    }

    public void setLoadOnlyNotes(boolean loadOnlyNotes) {
        this.loadOnlyNotes = loadOnlyNotes;
    }

    /**
     * Pairs the name shown to the user with the stream that `openMIDIFileStream` opened.
     */
    protected class MIDIStreamInfo {
        String name;
        ProgressInputStream stream;
    }

    protected MIDIStreamInfo openMIDIFileStream(File file) throws IllegalArgumentException, IOException, ZipException {
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException("File doesn't exist or not a file!");
        } else {
            MIDIStreamInfo info = new MIDIStreamInfo();
            info.name = file.getName();

            if (file.isDirectory()) {
                // Takes the first match in listing order. The name becomes "dir/file" so the user
                // can see which file was chosen.
                for (File f : file.listFiles()) {
                    if (f.isFile() && Utils.isMIDIExtension(Utils.getExtension(f.getName()))) {
                        info.name = file.getName() + "/" + f.getName();
                        file = f;
                        break;
                    }
                }
            }

            if (!file.isFile() && !file.isDirectory()) {
                throw new IllegalArgumentException("File doesn't exist or not a file!");
            } else if ("zip".equalsIgnoreCase(Utils.getExtension(file.getName()))) {
                // Entry names are decoded as ISO-8859-1, where every byte maps to a character.
                ZipInputStream zis = new ZipInputStream(new FileInputStream(file), StandardCharsets.ISO_8859_1);
                ZipEntry ent = null;

                try {
                    ent = Utils.findFirstMIDIFile(zis);
                } catch (IllegalArgumentException e) {
                    throw new ZipException("File with unsupported (malformed) name was found in ZIP archive");
                } finally {
                    // If an entry is found, the returned stream reads through `zis` and owns it.
                    // It is closed here only on failure, including when `findFirstMIDIFile`
                    // throws.
                    if (ent == null) // no stream takes the zip over
                        zis.close();
                }

                if (ent == null) {
                    throw new ZipException("No MIDI file found in ZIP archive");
                } else {
                    info.name = file.getName() + "/" + ent.getName();
                    // `getSize()` is -1 when the entry size is unknown. The floor of 1 keeps the
                    // progress total positive.
                    info.stream = new ProgressInputStream(new BufferedInputStream(zis), Math.max(1, ent.getSize()));
                }
            } else {
                info.stream = new ProgressInputStream(file);
            }

            System.out.println("MIDI file stream opened: " + info.name);
            return info;
        }
    }

    public abstract MIDISequence load() throws IOException, InvalidMIDIException, InvalidMidiDataException;

    /**
     * Does nothing here. Subclasses override it to stop loading and release their state.
     */
    public void destroy() {

    }

    /**
     * Read [size] byte from given stream
     */
    public static byte[] read(InputStream is, int size) throws IOException {
        // Keeps reading until `size` bytes are in or the stream ends. On early end, the tail of
        // the array stays zero: asking for 4 bytes with 2 left gives {b0, b1, 0, 0}.
        byte[] bytes = new byte[size];
        int off = 0;
        while (off < size) {
            int n = is.read(bytes, off, size - off);
            if (n < 0) {
                break;
            }
            off += n;
        }
        return bytes;
    }

    /**
     * MIDI Variable-length value
     */
    public static long readVariableLengthValue(InputStream is) throws IOException {
        // Each byte adds its low 7 bits, and a set top bit means another byte follows. For
        // example, 0x81 0x00 gives (1 << 7) | 0 = 128. The number of bytes is not capped.
        long value = 0;
        byte b;
        do {
            int r = is.read();
            if (r < 0) {
                throw new EOFException("Unexpected end of stream in variable-length value");
            }
            b = (byte) r;
            value = (value << 7) | (b & 0b111_1111);
        } while ((b & 0x80) != 0);
        return value;
    }

    /**
     * Combines the bytes as a big-endian unsigned value
     */
    public static int toInt(byte bytes[]) {
        // For example, {0x01, 0xE0} gives 0x01E0 = 480. With more than 4 bytes, the earlier bytes
        // are shifted out.
        int res = 0x0;
        for (byte b : bytes) {
            res = (res << 8) | (b & 0xff);
        }
        return res;
    }

    public static long toLong(byte bytes[]) {
        // This is the same big-endian fold as `toInt`, with room for 8 bytes.
        long res = 0L;
        for (byte b : bytes) {
            res = (res << 8) | (b & 0xff);
        }
        return res;
    }

    /**
     * Sorts by ascending tick. `List.sort` is stable, so events on the same tick keep the order
     * they were added in.
     */
    public static final Comparator<MIDIEvent> comparatorEventTick = Comparator.comparingLong(o -> o.tick);

}
