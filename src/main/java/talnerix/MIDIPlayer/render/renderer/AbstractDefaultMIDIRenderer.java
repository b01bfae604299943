/*
 * Draws a scrolling piano-roll view above a keyboard. The note area comes from the ring buffer of
 * frames: each frame is one pixel row, and each of its 128 slots is null or an Integer whose low
 * 16 bits pick a color index and whose upper bits choose the note's edge or body slice. render
 * copies the previous picture down by the number of new rows, paints the new rows at the top
 * newest first, then draws the keyboard with held keys tinted by their latest note's color. Key
 * geometry depends on texture sizes and width, so it is computed after asset loading and again on
 * resize, and colored textures are built per color index when a sequence is initialised.
 */
package talnerix.MIDIPlayer.render.renderer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.stream.IntStream;

import javax.sound.midi.Receiver;

import talnerix.MIDIPlayer.Asset;
import talnerix.MIDIPlayer.AssetLoader;
import talnerix.MIDIPlayer.ColorAsset;
import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.AprilFeatures;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.midi.events.NoteEvent;
import talnerix.MIDIPlayer.render.RenderTrack;

public abstract class AbstractDefaultMIDIRenderer extends AbstractBufferedMIDIRenderer {

    /**
     * Whether each key (0..127) is a black key
     */
    private final static Boolean[] keyPattern;
    /**
     * Predefined key position changes
     */
    private final static float[] keyPosDiff;
    /**
     * Predefined rendering order for keys (white keys first, then black keys)
     */
    protected final static int[] renderOrder;
    static {
        // A key is black where the 12-step pattern has '1' at its place in the octave, so key 0 is
        // white and key 1 black.
        keyPattern = IntStream.range(0, 128).mapToObj(i -> "010100101010".charAt(i % 12) == '1').toArray(Boolean[]::new);
        // Offsets from each key's position to the next, in white-key widths; one octave sums to
        // 7.0, so each octave spans seven white keys.
        keyPosDiff = new float[] {0.6f, 0.4f, 0.8f, 0.2f, 1.0f, 0.6f, 0.4f, 0.675f, 0.325f, 0.8f, 0.2f, 1.0f};
        renderOrder = new int[128];
        // Of the 128 keys, 75 are white (70 in ten full octaves plus 5 of the last 8), so white
        // keys fill slots 0..74 and black keys 75..127; drawing in this order puts black notes and
        // keys over white ones.
        int whiteSlot = 0, blackSlot = 75;
        for (int i = 0; i < keyPattern.length; i++) {
            renderOrder[keyPattern[i] ? blackSlot++ : whiteSlot++] = i;
        }
    }

    protected Assets assets;
    protected boolean assetsLoaded;
    /**
     * The taller key texture plus 2 pixels: keys start one row below the separator line and end
     * above the bottom end line.
     */
    protected int keyboardHeight;
    protected int keyboardHeightWhite;
    protected int keyboardHeightBlack;
    /**
     * The x-position for each key (0..127)
     */
    private final int[] keyPos = new int[128];
    /**
     * The width for each key (0..127)
     */
    private final int[] keyWidth = new int[128];

    /**
     * Width of the gap between white keys in the keyboard (0 = no gap).
     */
    private int whiteKeyGap = 0;
    /**
     * Set to &lt;= 0 to disable note borders.
     */
    private int noteBorderWidth = 0;

    /** Bar note-ons */
    protected final ArrayList<ArrayList<NoteEvent>> noteonsBar;

    public AbstractDefaultMIDIRenderer(MIDIPlayerApp app, int width, int height, boolean transparent, Receiver r) {
        super(app, width, height, true, transparent, r);
        this.assets = new Assets();
        // Initialize the bar note-on lists
        this.noteonsBar = new ArrayList<>(128);
        for (int i = 0; i < 128; i++) {
            this.noteonsBar.add(new ArrayList<>(1));
        }
    }

    /**
     * Two volatile buffers: render swaps them whenever new rows exist, drawing into index 0 while
     * index 1 holds the previous picture.
     */
    @Override
    protected BufferInfo[] getBuffers() {
        return new BufferInfo[2];
    }

    /**
     * Besides the superclass setup, empties and shrinks the bar note lists and builds colored
     * textures for seq.noteTrackCount color indices, which reads the loaded texture sizes.
     */
    @Override
    public synchronized void init(MIDISequence seq) throws IOException, InvocationTargetException {
        super.init(seq);
        this.rtBar.reset();
        this.frame = 0;
        this.tracks = seq.tracks.stream().map(RenderTrack::new).toArray(RenderTrack[]::new);

        // Note-ons setup (bar versions)
        for (ArrayList<NoteEvent> l : this.noteonsBar) {
            // Trim the arraylists
            l.clear();
            l.add(null);
            l.trimToSize();
            // Clear up the arraylists
            l.clear();
        }

        // Generate the colored textures
        this.assets.generateColoredTextures(seq.noteTrackCount);
    }

    /**
     * Key geometry depends on texture sizes, so it is computed right after loading; assetsLoaded
     * lets onResize know it may do the same.
     */
    @Override
    protected void loadAssets() throws IOException, InvocationTargetException {
        AssetLoader.load(this.assets, this.resourcePack);
        this.assetsLoaded = true;
        this.calcKeyPosAndWidth();
    }

    private void calcKeyPosAndWidth() {
        // Key height
        final float keyboardHeightScale = (float)this.width / 75 / this.assets.textureKeyWhite.getWidth();
        this.keyboardHeightBlack = (int)(this.assets.textureKeyBlack.getHeight() * keyboardHeightScale);
        this.keyboardHeightWhite = (int)(this.assets.textureKeyWhite.getHeight() * keyboardHeightScale);
        this.keyboardHeight = Math.max(this.keyboardHeightBlack, this.keyboardHeightWhite) + 2;

        // Position and width for note
        final float noteWidth = (float)this.width / 75;
        final float noteWidthBlack = (float)this.width / 115;
        // Positions accumulate as floats and are truncated per key, so rounding does not drift; at
        // width 1280 a white step is about 17.07 px, key 1 starts at (int)(0.6 × 17.07) = 10 and
        // key 2 at 17.
        float pos = 0;
        for (int i = 0; i < keyPattern.length; i++) {
            this.keyPos[i] = (int)pos;
            pos += keyPosDiff[i % keyPosDiff.length] * noteWidth;
        }

        int lastIdxWhite = -1;
        // A white key's width is the distance to the next white key's start, so it runs under the
        // black key between them; black keys get a fixed width/115. Key 127 is white and takes the
        // rest of the width up to the right edge.
        for (int i = 0; i < keyPattern.length; i++) {
            if (keyPattern[i]) {
                this.keyWidth[i] = (int)noteWidthBlack;
            } else {
                if (lastIdxWhite != -1) {
                    this.keyWidth[lastIdxWhite] = this.keyPos[i] - this.keyPos[lastIdxWhite];
                }
                lastIdxWhite = i;
            }
        }
        this.keyWidth[this.keyWidth.length - 1] = this.width - this.keyPos[lastIdxWhite];

        // Gap and border widths from the resource pack are in units of a 1280-pixel-wide view; any
        // positive value stays at least 1 pixel, e.g. a gap of 2 at width 320 gives floor(0.5) =
        // 0, raised to 1.
        final float widthScale = this.width / 1280f;

        // Key gap
        final float unscaledWhiteKeyGap = this.resourcePack.getKeyboardInfo().whiteKeyGap;
        if (unscaledWhiteKeyGap > 0f) {
            this.whiteKeyGap = Math.max(1, (int)Math.floor(unscaledWhiteKeyGap * widthScale));
        } else {
            this.whiteKeyGap = 0;
        }

        // Note border
        final float unscaledNoteBorderWidth = this.resourcePack.getNoteInfo().borderWidth;
        if (unscaledNoteBorderWidth > 0f) {
            this.noteBorderWidth = Math.max(1, (int)Math.floor(unscaledNoteBorderWidth * widthScale));
        } else {
            this.noteBorderWidth = 0;
        }
    }

    @Override
    public void render(Graphics2D g) {
        // When new rows exist, the swap leaves the last picture in index 1, and the rows to draw
        // are capped at the note area height.
        if (this.framesGenerated > 0) {
            Utils.swap(this.bufferVolatile, 0, 1);
            int renderHeight = Math.min(this.framesGenerated, this.height - this.keyboardHeight);
            // Render notes
            while (true) {
                // A false result means video memory was lost, so every row in the ring buffer is
                // redrawn.
                final boolean shouldRenderAll = !this.validateAllVolatileBuffers();
                // Render all frames if the vram contents are vanished
                if (shouldRenderAll) {
                    this.framesGenerated = renderHeight = this.frames.length;
                }

                final Graphics2D vg = this.bufferVolatile[0].createGraphics();
                vg.setComposite(AlphaComposite.Src);
                // Scrolls the view: when every new row fits, the previous picture is copied down
                // by renderHeight so older rows move toward the keyboard; e.g. with 5 new rows the
                // old image lands at y 5 and new rows fill y 0..4. When rows were capped, the
                // whole area is repainted and the copy is skipped.
                if (this.framesGenerated == renderHeight) {
                    vg.drawImage(this.bufferVolatile[1].getImage(), 0, renderHeight, null);
                }
                this.fillBackground(vg, 0, 0, this.width, renderHeight);
                // Rows are read newest first: y 0 takes the frame at framesGeneratedIdx and each
                // row below steps one slot back, wrapping from 0 to the last slot.
                int fi = this.framesGeneratedIdx;
                for (int y = 0; y < renderHeight; y++) {
                    final Integer[] frame = this.frames[fi];
                    for (int o = 0; o < frame.length; o++) {
                        final int x = renderOrder[o];
                        if (frame[x] != null) {
                            // The low 16 bits pick the color index: the atlas is index / 8192 and
                            // the row within it is index % 8192, so index 9000 uses atlas 1, row
                            // 808.
                            int track = frame[x] & 0xFFFF;
                            final BufferedImage noteAtlas = this.assets.noteTextureAtlases[track / Assets.NOTE_COLORS_PER_TEXTURE];
                            track %= Assets.NOTE_COLORS_PER_TEXTURE;
                            // With borders, the edge slice is drawn across the full key width
                            // first, and the body slice is drawn inset by the border on both sides
                            // only when the upper bits reach noteBorderWidth; otherwise the row
                            // shows only the edge.
                            if (this.noteBorderWidth > 0) {
                                drawImageSlice(vg, noteAtlas, this.keyPos[x], y, this.keyWidth[x],
                                        this.assets.textureNote.getWidth(), track,
                                        this.assets.textureNoteEdge.getWidth());
                                if ((frame[x] >>> 16) >= this.noteBorderWidth) {
                                    drawImageSlice(vg, noteAtlas, this.keyPos[x] + this.noteBorderWidth, y,
                                            this.keyWidth[x] - this.noteBorderWidth * 2, 0, track,
                                            this.assets.textureNote.getWidth());
                                }
                            } else {
                                // Upper 16 bits are zero: draw the note edge
                                if ((frame[x] & ~0xFFFF) == 0) {
                                    drawImageSlice(vg, noteAtlas, this.keyPos[x], y, this.keyWidth[x],
                                            this.assets.textureNote.getWidth(), track,
                                            this.assets.textureNoteEdge.getWidth());
                                } else {
                                    drawImageSlice(vg, noteAtlas, this.keyPos[x], y, this.keyWidth[x], 0, track,
                                            this.assets.textureNote.getWidth());
                                }
                            }
                        }
                    }
                    fi = fi == 0 ? this.frames.length - 1 : fi - 1;
                }
                vg.dispose();

                // Stop if the VRAM contents were not lost
                if (!this.bufferVolatile[0].getImage().contentsLost()) {
                    break;
                }
            }
            // Marks the rows as consumed, so a render with no new rows just redraws the buffer as
            // it is.
            this.framesGenerated = 0;
        }

        // Draw rendered notes
        this.fillBackground(g, 0, 0, this.width, this.height);
        // The keyboard strip painted next covers whatever the buffer holds below the note area.
        g.drawImage(this.bufferVolatile[0].getImage(), 0, 0, null);

        // Draw keys
        g.setColor(this.resourcePack.getKeyboardInfo().background);
        g.fillRect(0, this.height - this.keyboardHeight, this.width, this.keyboardHeight);

        // Keys follow renderOrder so black keys overlay white ones; a held key uses the pressed
        // texture for the color index of the last note added to its list.
        for (int orderIdx = 0; orderIdx < this.noteons.size(); orderIdx++) {
            final int i = renderOrder[orderIdx];
            ArrayList<NoteEvent> key = this.noteons.get(i);
            if (keyPattern[i]) {
                // Black
                BufferedImage img = key.isEmpty() ? this.assets.textureKeyBlack
                        : this.assets.texturesKeyBlack[(key.get(key.size() - 1).track & 0xFFFF) % this.assets.texturesKeyBlack.length];
                g.drawImage(img, this.keyPos[i], this.height - this.keyboardHeight + 1, this.keyWidth[i], this.keyboardHeightBlack, null);
            } else {
                // White
                BufferedImage img = key.isEmpty() ? this.assets.textureKeyWhite
                        : this.assets.texturesKeyWhite[(key.get(key.size() - 1).track & 0xFFFF) % this.assets.texturesKeyWhite.length];
                // White keys are narrowed by whiteKeyGap but never below 1 pixel.
                g.drawImage(img, this.keyPos[i], this.height - this.keyboardHeight + 1, Math.max(1, this.keyWidth[i] - this.whiteKeyGap), this.keyboardHeightWhite, null);
            }
        }

        // Draw seperating line between screen and keyboard
        g.setColor(this.isPaused() ? Color.RED : Color.DARK_GRAY);
        g.fillRect(0, this.height - this.keyboardHeight, this.width, 1);
        // Draw end line
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, this.height - 1, this.width, 1);
    }

    private static void drawImageSlice(final Graphics2D g, final BufferedImage img, final int destX, final int destY,
                                       final int destWidth, final int sourceX, final int sourceY, final int sourceWidth) {
        // Under the April features at NOT_LIGHT weight, each slice also issues an empty,
        // zero-sized fill.
        if (AprilFeatures.isEnabled() && AprilFeatures.getWeight() == AprilFeatures.Weight.NOT_LIGHT) {
            g.fillRect(0, 0, 0, 0);
        }
        // Copies a one-pixel-high strip of sourceWidth columns from row sourceY and stretches it
        // horizontally to destWidth.
        g.drawImage(img, destX, destY, destX + destWidth, destY + 1, sourceX, sourceY, sourceX + sourceWidth, sourceY + 1, null);
    }

    @Override
    protected int getFramesSize() {
        // One frame per pixel row of the note area above the keyboard.
        return this.height - this.keyboardHeight;
    }

    @Override
    protected void onResize() {
        // Key geometry needs the loaded textures, so resizes before loading are ignored.
        if (!this.assetsLoaded) {
            return;
        }
        this.calcKeyPosAndWidth();
        this.markGenerateAllVisibleFrames();
    }

    @Override
    protected void markGenerateAllVisibleFrames() {
        // Restarts frame generation at the playback position: a new buffer for the current height,
        // rtBar set from rt, held notes copied into the bar lists and each track's bar index set
        // to its playback index.
        this.frames = new Integer[this.getFramesSize()][128];
        this.rtBar.reset(this.rt);
        for (int i = 0; i < this.noteonsBar.size(); i++) {
            ArrayList<NoteEvent> key = this.noteonsBar.get(i);
            key.clear();
            key.addAll(this.noteons.get(i));
        }
        for (final RenderTrack track : this.tracks) {
            track.noteIdxBar = track.noteIdx;
        }
    }

    @Override
    public void clearImage() {
        // Empties all frames and the bar-held notes; clearFrames also marks every row as new, so
        // the next render repaints the whole area.
        this.clearFrames();
        this.noteonsBar.forEach(ArrayList::clear);
    }

    @Override
    public void getOverlayBoundary(final Rectangle to) {
        // Covers the note area only, without the keyboard strip.
        to.setBounds(0, 0, this.width, this.height - this.keyboardHeight);
    }

    /**
     * Note and key textures, plus their per-track colored variants.
     */
    public class Assets extends ColorAsset {

        /**
         * Rows per note atlas; each atlas row holds one color's note body and edge side by side.
         */
        static final int NOTE_COLORS_PER_TEXTURE = 8192;

        @Asset(filePath = "note.png")
        public BufferedImage textureNote;
        @Asset(filePath = "noteEdge.png")
        public BufferedImage textureNoteEdge;

        @Asset(filePath = "keyWhite.png")
        public BufferedImage textureKeyWhite;
        @Asset(filePath = "keyBlack.png")
        public BufferedImage textureKeyBlack;
        @Asset(filePath = "keyWhitePressed.png")
        public BufferedImage textureKeyWhitePressed;
        @Asset(filePath = "keyBlackPressed.png")
        public BufferedImage textureKeyBlackPressed;

        public BufferedImage[] noteTextureAtlases;
        public BufferedImage[] texturesKeyWhite;
        public BufferedImage[] texturesKeyBlack;

        public Assets() {
            super(AbstractDefaultMIDIRenderer.this.app);
        }

        public void onLoad() {
            // Colors come from the PFA palette when the render config asks for it, otherwise from
            // the resource pack.
            if (app.getConfig().render.getUsePFAColors()) {
                this.loadPFAColors();
            } else {
                this.loadColors(AbstractDefaultMIDIRenderer.this.resourcePack);
            }
        }

        public void generateColoredTextures(final int colorsToGenerate) {

            System.out.println("Generating textures...");
            System.out.println("  Max texture size is " + Assets.NOTE_COLORS_PER_TEXTURE);
            // The atlas count is colors / 8192 rounded up; 10000 colors give two atlases, 8192 and
            // 1808 rows tall, and zero colors give none.
            this.noteTextureAtlases = new BufferedImage[colorsToGenerate == 0 ? 0
                    : 1 + (colorsToGenerate - 1) / Assets.NOTE_COLORS_PER_TEXTURE];
            for (int i = 0; i < this.noteTextureAtlases.length; i++) {
                // Each atlas is wide enough for the body texture at x 0 and the edge texture right
                // after it, which matches the source x offsets render uses.
                this.noteTextureAtlases[i] = new BufferedImage(this.textureNote.getWidth() + this.textureNoteEdge.getWidth(),
                        Math.min(Assets.NOTE_COLORS_PER_TEXTURE, colorsToGenerate - i * Assets.NOTE_COLORS_PER_TEXTURE), BufferedImage.TYPE_INT_RGB);
                System.out.println("  Note texture #" + (i + 1) + " created (" + this.noteTextureAtlases[i].getWidth()
                        + "x" + this.noteTextureAtlases[i].getHeight() + ")");
            }
            this.texturesKeyWhite = new BufferedImage[colorsToGenerate];
            this.texturesKeyBlack = new BufferedImage[colorsToGenerate];
            final Color[] colors = this.generateColors(AbstractDefaultMIDIRenderer.this.seq, AbstractDefaultMIDIRenderer.this.resourcePack, colorsToGenerate);
            for (int i = 0; i < colorsToGenerate; i++) {
                final int idxAtlas = i / Assets.NOTE_COLORS_PER_TEXTURE;
                final int idxInAtlas = i % Assets.NOTE_COLORS_PER_TEXTURE;
                final Color c = colors[i];
                System.out.print("  Generating texture " + (i + 1) + "/" + colorsToGenerate + " (color " + String.format("0x%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue()) + ")...");
                // Note textures
                this.colorImageInto(this.noteTextureAtlases[idxAtlas], this.textureNote, c, 0, idxInAtlas);
                this.colorImageInto(this.noteTextureAtlases[idxAtlas], this.textureNoteEdge, c, this.textureNote.getWidth(), idxInAtlas);

                // Key textures
                this.texturesKeyWhite[i] = this.colorImage(new BufferedImage(this.textureKeyWhitePressed.getWidth(),
                        this.textureKeyWhitePressed.getHeight(), BufferedImage.TYPE_INT_RGB), this.textureKeyWhitePressed, c);
                this.texturesKeyBlack[i] = this.colorImage(new BufferedImage(this.textureKeyBlackPressed.getWidth(),
                        this.textureKeyBlackPressed.getHeight(), BufferedImage.TYPE_INT_RGB), this.textureKeyBlackPressed, c);
                System.out.println(" done");
            }

            System.out.println("\nFinished generating textures!");
        }

    }

}
