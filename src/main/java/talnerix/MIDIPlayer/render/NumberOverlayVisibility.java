/*
 * Three visibility levels for the number overlay: hidden, numbers only, or everything.
 */
package talnerix.MIDIPlayer.render;

public enum NumberOverlayVisibility {
	HIDE,
	SHOW_NUMBERS,
	SHOW_ALL;
}
