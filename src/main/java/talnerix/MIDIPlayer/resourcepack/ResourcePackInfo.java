package talnerix.MIDIPlayer.resourcepack;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

import talnerix.MIDIPlayer.config.ConfigField;
import talnerix.MIDIPlayer.config.Subconfig;

/**
 * Fields marked ConfigField are filled from pack.yml by getInto. Format -1 lies outside the range
 * isFormatSupported accepts.
 */
public class ResourcePackInfo {
	@ConfigField
	public int format = -1;
	@ConfigField
	public String name = "No Name!";
	@ConfigField
	public String author = "Undefined author";
	@ConfigField
	public String version = "No version set";
	@ConfigField
	public String description = "No description";
	/**
	 * Base64 text. Null means the pack is unsigned.
	 */
	@ConfigField
	public String signature = null;
	@ConfigField
	public NoteInfo note = new NoteInfo();
	@ConfigField
	public KeyboardInfo keyboard = new KeyboardInfo();
	
	@Subconfig
	public static class NoteInfo {
		@ConfigField
		public float borderWidth = 0F;
		@ConfigField
		public boolean loopColors = false;
		// Acquired from `colors` field in `pack.yml`, can be null
		// When set, `colorMap` should be null
		public ArrayList<Color> colorList;
		// Acquired from `colors` field in `pack.yml`, can be null
		// When set, `colorList` should be null
		// Same as the above one, but keyed by track number
		public HashMap<Integer, Color> colorMap;
	}
	
	@Subconfig
	public static class KeyboardInfo {
		@ConfigField
		public float whiteKeyGap = 0F;
		@ConfigField
		public Color background = Color.black;
	}
}
