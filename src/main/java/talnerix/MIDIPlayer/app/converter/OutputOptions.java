/*
 * Mutable video output settings: target file, container type, codec, transparency and whether
 * encoding args are overridden. FileType lists the codecs each container accepts, and Codec
 * carries an encoder name, display name and preferred pixel formats. `cloneWith` returns a
 * modified copy and leaves the original unchanged.
 */
package talnerix.MIDIPlayer.app.converter;

import java.io.File;
import java.util.function.Consumer;

public class OutputOptions implements Cloneable {

	public File file = null;
	public FileType type = FileType.MP4;
	public Codec codec = Codec.H264;
	public boolean transparent = false;
	public boolean overrideEncodingArgs = false;

	public enum FileType {
		MP4("mp4", Codec.H264, Codec.H265),
		MOV("mov", Codec.H264, Codec.H265, Codec.PNG, Codec.QUICKTIME),
		AVI("avi", Codec.PNG);

		public final String name;
		public final Codec[] codecs;

		private FileType(String name, Codec... codecs) {
			this.name = name;
			this.codecs = codecs;
		}
	}

	public enum Codec {
		H264("libx264", "H.264", "yuv420p", null),
		H265("libx265", "H.265", "yuv420p", null),
		PNG("png", "PNG", "rgb24", "rgba"),
		QUICKTIME("qtrle", "QuickTime", "rgb24", "rgba");

		public final String name;
		public final String displayName;
		public final String preferredPixelFormat;
		public final String preferredPixelFormatTransparent;

		/**
		 * A null transparent pixel format marks a codec without alpha, which
		 * `supportsTransparency` checks.
		 */
		Codec(String name, String displayName, String preferredPixelFormat,
				String preferredPixelFormatTransparent) {
			this.name = name;
			this.displayName = displayName;
			this.preferredPixelFormat = preferredPixelFormat;
			this.preferredPixelFormatTransparent = preferredPixelFormatTransparent;
		}

		public boolean supportsTransparency() {
			return preferredPixelFormatTransparent != null;
		}
	}

	/**
	 * `super.clone` is a field-by-field copy, so the File and enum references are shared with the
	 * original.
	 */
	public OutputOptions cloneWith(Consumer<OutputOptions> applyChanges) {
		OutputOptions clone = clone();
		applyChanges.accept(clone);
		return clone;
	}

	@Override
	public OutputOptions clone() {
		try {
			return (OutputOptions) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, because the class implements Cloneable.
			throw new AssertionError();
		}
	}

}
