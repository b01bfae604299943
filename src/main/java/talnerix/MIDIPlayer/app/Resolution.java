package talnerix.MIDIPlayer.app;

/**
 * A common video size, for the quick resize menu and the video renderer's options.
 */
public class Resolution {

	/**
	 * The order is the one the View > Resize menu and the renderer's resolution combo show.
	 */
	public static final Resolution[] COMMON_RESOLUTIONS = {
			new Resolution("480p", 854, 480),
			new Resolution("720p", 1280, 720),
			new Resolution("1080p", 1920, 1080),
			new Resolution("1440p", 2560, 1440),
			new Resolution("4K", 3840, 2160),
	};

	public final String name;
	public final int width;
	public final int height;

	public Resolution(String name, int width, int height) {
		this.name = name;
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return name + " (" + width + "x" + height + ")";
	}
}
