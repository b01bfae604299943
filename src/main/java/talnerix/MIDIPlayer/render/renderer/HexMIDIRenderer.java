/*
 * Shows playback as a hex dump of the sequence encoded as MIDI track bytes, with a variable-length
 * delta time before each tempo meta event, note-off and note-on. update steps the playback cursor
 * rt tick by tick, sends note messages, counts notes per second and adds each event's encoded size
 * to idxInPage. This lets idxInPage follow playback's byte offset without encoding anything.
 * generatePage encodes into hex with its own cursor, one page of hexSize bytes at a time, and
 * moves on when idxInPage passes the page end.
 */
package talnerix.MIDIPlayer.render.renderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

import talnerix.MIDIPlayer.AssetLoader;
import talnerix.MIDIPlayer.Timing;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.midi.events.MIDIEvent;
import talnerix.MIDIPlayer.midi.events.NoteEvent;
import talnerix.MIDIPlayer.midi.events.TempoEvent;
import talnerix.MIDIPlayer.render.RenderTrack;
import talnerix.MIDIPlayer.render.RenderUtils;

public class HexMIDIRenderer extends AbstractMIDIRenderer {
    protected final ColorListAsset<HexMIDIRenderer> assets;

    protected Color fg;
    protected Font font;
    /**
     * Whole milliseconds of the current and previous tick; update zeroes the nps slots between
     * them.
     */
    protected long msNps;
    protected long msNpsLast;

    /**
     * Tick of the last event counted by update, the base for the next delta-time size.
     */
    protected long tickLast;

    /**
     * Page held in hex, -1 until generatePage builds the first.
     */
    protected int page;
    // byte offset of the playback position within the current page
    protected int idxInPage;

    /**
     * Next tick the encoder writes; pageNoteons holds notes it has switched on but not off, and
     * pageNoteIdx holds each track's next note index.
     */
    protected long pageTick;
    protected final ArrayList<NoteEvent> pageNoteons = new ArrayList<NoteEvent>(100);
    protected int[] pageNoteIdx;

    /**
     * add may grow hex past hexSize; that overflow is carried into the next page.
     */
    protected int[] hex;
    protected int hexRows;
    protected int hexSize, hexIdx;
    protected long hexTickLast;
    protected int hexTempoIdx;

    public HexMIDIRenderer(MIDIPlayerApp app, int width, int height, boolean transparent, Receiver r) {
        super(app, width, height, true, transparent, r);
        this.assets = new ColorListAsset<HexMIDIRenderer>(app, this);
    }

    @Override public synchronized void init(MIDISequence seq) throws IOException, InvocationTargetException {
        super.init(seq);
        this.tracks = seq.tracks.stream().map(RenderTrack::new).toArray(RenderTrack[]::new);
        this.assets.getColors(seq.noteTrackCount);
    }

    @Override public synchronized void start() {
        super.start();

        this.msNps = 0L;
        this.msNpsLast = 0L;

        this.tickLast = 0L;

        this.page = -1;
        this.pageTick = 0L;
        this.pageNoteons.clear();
        this.pageNoteIdx = new int[this.tracks.length];

        this.idxInPage = -1;

        this.font = RenderUtils.FONT;
        // Font height is measured on a 1x1 image. With height 720 and an 18-pixel line, 38 rows of
        // 16 give a 608-byte page, leaving two lines spare for the header.
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setFont(this.font);
        int h = g.getFontMetrics().getHeight();
        g.dispose();
        this.hexRows = this.height / h - 2;
        this.hexSize = this.hexRows * 16;
        this.hex = new int[this.hexSize];
        this.hexIdx = 0;
        this.hexTickLast = 0L;
        this.hexTempoIdx = 0;

        // Luma with Rec. 709 weights; a transparent window or a background below half lightness
        // gets white text.
        double lightness = ((0.2126 * RenderUtils.COLOR_BG.getRed()) + (0.7152 * RenderUtils.COLOR_BG.getGreen()) + (0.0722 * RenderUtils.COLOR_BG.getBlue())) / 255.0;
        System.out.println("Background lightness is " + lightness);
        this.fg = this.isTransparent || lightness < 0.5 ? Color.WHITE : Color.BLACK;
    }

    @Override protected void loadAssets() throws IOException, InvocationTargetException {
        AssetLoader.load(this.assets, this.resourcePack);
    }

    @Override public void update() {
        if (this.seq == null || !this.running) {
            return;
        }

        long time = (long) calcTargetTime();
        while (this.rt.ms < time) {
            // nps is a ring indexed by millisecond. Slots passed since the last tick are zeroed,
            // so going from 10 to 12 clears 11 and 12, and a gap as long as the ring clears it
            // all.
            if (this.msNps != this.msNpsLast) {
                if (this.msNps - this.msNpsLast < this.nps.length) {
                    for (long ms = this.msNpsLast + 1; ms <= this.msNps; ms++) {
                        this.nps[(int) (ms % this.nps.length)] = 0;
                    }
                } else {
                    Arrays.fill(this.nps, 0);
                }
            }

            TempoEvent tempo;
            long mcsec;
            // Each tempo change counts as delta time, a three-byte meta header and the tempo
            // value's length, the same bytes generatePage writes.
            while (this.rt.bpmIdx < this.seq.tempos.size()) {
                tempo = this.seq.tempos.get(this.rt.bpmIdx);
                if (tempo.tick != this.rt.tick) {
                    break;
                }
                this.rt.bpmIdx++;
                this.rt.bpm = tempo.bpm;
                mcsec = (long) (60000000.0 / tempo.bpm);
                this.idxInPage += getVLVLength(this.rt.tick - this.tickLast) + 3 + getLength(mcsec);
                this.tickLast = this.rt.tick;
            }

            Timing.start("noteoff");
            // Note-offs are counted before note-ons on a tick, the order generatePage writes them,
            // so the offsets agree.
            for (int i = 0; i < this.noteons.size(); i++) {
                ArrayList<NoteEvent> key = this.noteons.get(i);
                NoteEvent n;

                // Walks backwards so remove(o) does not skip the next note.
                for (int o = key.size() - 1; o >= 0; o--) {
                    n = key.get(o);
                    if (this.rt.tick != n.tick + n.gate) {
                        continue;
                    }
                    this.idxInPage += getVLVLength(this.rt.tick - this.tickLast) + 3;
                    this.tickLast = this.rt.tick;
                    key.remove(o);

                    if (!this.shouldSendMIDIMessage) {
                        continue;
                    }
                    Timing.start("event");
                    sendMessage(ShortMessage.NOTE_OFF | n.channel, n.note, 0);
                    Timing.end("event");
                }
            }

            if (this.shouldSendMIDIMessage) {
                sendMessages();
            }

            RenderTrack tr;
            NoteEvent n;
            // Note-ons go into the nps slot for the current millisecond modulo 1000.
            int npsIdx = (int) (this.rt.ms % 1000);
            Timing.start("noteon");
            for (int i = 0; i < this.tracks.length; i++) {
                tr = this.tracks[i];
                while (tr.noteIdx < tr.track.notes.size()) {
                    n = tr.track.notes.get(tr.noteIdx);
                    if (n.tick != this.rt.tick) {
                        break;
                    }
                    tr.noteIdx++;
                    this.idxInPage += getVLVLength(this.rt.tick - this.tickLast) + 3;
                    this.tickLast = this.rt.tick;
                    this.noteons.get(n.note).add(n);

                    if (this.shouldSendMIDIMessage) {
                        Timing.start("event");
                        sendMessage(ShortMessage.NOTE_ON | n.channel, n.note, n.vel);
                        Timing.end("event");
                    }

                    this.notes++;
                    this.nps[npsIdx]++;
                }
            }
            Timing.end("noteon");

            this.rt.ms += (60000.0 / this.rt.bpm) / this.seq.resolution;
            this.rt.tick++;
            this.msNpsLast = this.msNps;
            this.msNps = (long) this.rt.ms;
        }

        // Encodes further pages once the counted offset has run past the current one.
        generatePage();

        if (!isTimeInSequence()) {
            close();
        }
    }

    @Override public void render(Graphics2D g) {
        fillBackground(g, 0, 0, this.width, this.height);

        if (this.hex == null) {
            return;
        }

        AffineTransform t = g.getTransform();
        g.setFont(this.font);

        int cw = g.getFontMetrics().charWidth('0');
        int ch = g.getFontMetrics().getHeight();

        // Hex pairs take three character widths each and the ASCII column starts at width 49, so
        // the block sits about centred.
        g.translate(this.width / 2 - cw * 32, 0);
        g.setColor(Color.GRAY);
        g.drawString(" 0  1  2  3  4  5  6  7  8  9  A  B  C  D  E  F  0123456789ABCDEF", 0, ch);

        // Row offsets count from the sequence start, so page 2 of 608-byte pages labels its first
        // row 4C0.
        for (int i = 0, y = ch * 2, rows = Math.min(this.hexIdx, this.hexSize); i < rows && y < this.height; i += 16, y += ch) {
            RenderUtils.drawRightString(g, String.format("%X", this.page * this.hexSize + i), -cw, y);
        }

        RenderUtils.drawRightString(g, (this.page + 1) + "p", -cw, ch);
        g.setColor(Color.RED);

        // Only the first hexSize bytes belong to this page. Bytes before idxInPage, already
        // counted by update, stay red and the rest use fg.
        for (int idx = 0, chars = Math.min(this.hexIdx, this.hexSize); idx < chars; idx++) {
            if (idx == this.idxInPage) {
                g.setColor(this.fg);
            }

            g.drawString(String.format("%02X", this.hex[idx]), (idx % 16) * cw * 3, ((idx / 16) + 2) * ch);
            // Bytes 32 to 126 show as characters, all others as a dot.
            g.drawString(this.hex[idx] >= 32 && this.hex[idx] < 127 ? String.valueOf((char) this.hex[idx]) : ".", cw * 49 + (idx % 16) * cw, ((idx / 16) + 2) * ch);
        }

        g.setTransform(t);
    }

    @Override public void clearImage() {
        // Only resets the write count, so nothing is drawn until more bytes are added.
        this.hexIdx = 0;
    }

    /**
     * Loops until the counted offset lies within the page, so a long jump can build several pages
     * in one call.
     */
    private void generatePage() {
        NoteEvent n;
        RenderTrack tr;
        int[] b;
        long mcsec;
        while (this.idxInPage > this.hexSize || this.page < 0) {
            if (this.page < 0) {
                // First page: the offset, -1 from start, begins at 0.
                this.idxInPage = 0;
            } else {
                this.idxInPage -= this.hexSize;
            }

            // Bytes written past hexSize by the last tick of the previous page move to the front;
            // hexIdx 611 with a 608-byte page leaves 3.
            if (this.hexIdx > this.hexSize) {
                System.arraycopy(this.hex, this.hexSize, this.hex, 0, this.hexIdx - this.hexSize);
                this.hexIdx -= this.hexSize;
            } else this.hexIdx = 0;

            TempoEvent t;
            // Encodes whole ticks until the page is full or the sequence ends, so the last tick's
            // events may overrun the page.
            while (this.hexIdx < this.hexSize && this.pageTick <= this.seq.getLength()) {
                while (this.hexTempoIdx < this.seq.tempos.size()) {
                    t = this.seq.tempos.get(this.hexTempoIdx);
                    if (t.tick != this.pageTick) {
                        break;
                    }

                    this.hexTempoIdx++;
                    // Microseconds per beat, written big-endian in as few bytes as needed; 120 bpm
                    // gives 500000, written 07 A1 20.
                    mcsec = (long) (60000000.0 / t.bpm);
                    b = new int[getLength(mcsec)];
                    for (int i = 0; i < b.length; i++) {
                        b[i] = (int) ((mcsec >> (8 * (b.length - 1 - i))) & 0xff);
                    }
                    addVLV(this.pageTick - this.hexTickLast);
                    add(MetaMessage.META, MIDIEvent.TEMPO, b.length);
                    add(b);
                    this.hexTickLast = this.pageTick;
                }

                // Note-offs come before the tick's note-ons, matching update's count.
                this.pageNoteons.removeIf(no -> {
                    if (this.pageTick == no.tick + no.gate) {
                        addVLV(this.pageTick - this.hexTickLast);
                        add(ShortMessage.NOTE_OFF | no.channel, no.note, 0);
                        this.hexTickLast = this.pageTick;
                        return true;
                    } else return false;
                });

                for (int i = 0; i < this.tracks.length; i++) {
                    tr = this.tracks[i];
                    while (this.pageNoteIdx[i] < tr.track.notes.size()) {
                        n = tr.track.notes.get(this.pageNoteIdx[i]);
                        if (this.pageTick != n.tick) {
                            break;
                        }
                        this.pageNoteIdx[i]++;
                        this.pageNoteons.add(n);
                        addVLV(this.pageTick - this.hexTickLast);
                        add(ShortMessage.NOTE_ON | n.channel, n.note, n.vel);
                        this.hexTickLast = this.pageTick;
                    }
                }

                this.pageTick++;
            }

            this.page++;
            System.out.println("Page " + this.page + "  Tick " + this.pageTick + "  Size " + (this.hexIdx - 1));
        }
    }

    private void add(int... data) {
        if (this.hexIdx + data.length > this.hex.length) this.hex = Arrays.copyOf(this.hex, this.hexIdx + data.length);
        System.arraycopy(data, 0, this.hex, this.hexIdx, data.length);
        this.hexIdx += data.length;
    }

    /**
     * Fewest bytes, at least one, holding v big-endian: 255 needs 1, 256 needs 2.
     */
    private int getLength(long v) {
        int bytes = 1, size = 2;
        for (int i = 8; i < 64; i += 8, size++) {
            if (v >> i != 0) bytes = size;
        }
        return bytes;
    }

    /**
     * Counts 7-bit groups from the highest nonzero one down to bit 0, at least one: 127 gives 1,
     * 128 gives 2, as addVLV writes.
     */
    private int getVLVLength(long v) {
        int bytes = 0;
        byte b;
        boolean hasBit = false;
        for (int bit = 63; bit >= 0; bit -= 7) {
            b = (byte) ((v >> bit) & 0x7f);
            hasBit |= b != 0;
            if (bit == 0) bytes += 1;
            else if (hasBit) bytes += 1;
        }
        return bytes;
    }

    /**
     * Writes high groups first with 0x80 set on all but the last, so 200 becomes 81 48.
     */
    private void addVLV(long v) {
        if (v == 0) {
            add(0);
            return;
        }

        byte b;
        boolean hasBit = false;
        for (int bit = 63; bit >= 0; bit -= 7) {
            b = (byte) ((v >> bit) & 0x7f);
            hasBit |= b != 0;
            if (bit == 0) add(b);
            else if (hasBit) add(b | 0x80);
        }
    }
}
