package talnerix.MIDIPlayer.render.renderer;

/**
 * Holds general data about the output frames buffer.
 */
public class BufferInfo {
    /** The output frames buffer's width */
    public final int width;
    /** The output frames buffer's height */
    public final int height;
    /** Whether the output frames buffer is transparent or not */
    public final boolean transparent;

    /**
     * Creates a new buffer info for the specified frames buffer width, height and transparency state.
     */
    public BufferInfo(int width, int height, boolean transparent) {
        // Values are stored without range checks. All fields are final, so an instance never
        // changes.
        this.width = width;
        this.height = height;
        this.transparent = transparent;
    }
}
