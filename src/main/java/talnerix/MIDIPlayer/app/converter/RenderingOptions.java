/*
 * Holds the settings for one video render as public mutable fields, with defaults of 1280x720 at
 * 60 frames per second and a preroll of OVERLAY_FORCED_PREROLL. Most settings pair with a
 * useCurrent flag, and each of those flags defaults to true.
 */
package talnerix.MIDIPlayer.app.converter;

import talnerix.MIDIPlayer.render.info.OverlayOrigin;

public class RenderingOptions implements Cloneable {
	public static final int OVERLAY_FORCED_PREROLL = 3000;

	public int width = 1280;
	public int height = 720;
	public boolean useCurrentSize = true;
	public int framerate = 60;
	public String renderer = null;
	public boolean useCurrentRenderer = true;
	public double renderInterval = 2.5;
	public boolean useCurrentRenderInterval = true;
	public String resourcePack = null;
	public boolean useCurrentResourcePack = true;
	public int preroll = OVERLAY_FORCED_PREROLL;
	public boolean overlayCredit = true;
	public String infoOverlayType = null;
	public boolean useCurrentInfoOverlay = true;
	public OverlayOrigin infoOverlayOrigin = OverlayOrigin.TOP_RIGHT;
	public boolean useCurrentInfoOverlayOrigin = true;
	public float infoOverlayScale = 1;
	public boolean useCurrentInfoOverlayScale = true;

	@Override
	public RenderingOptions clone() {
		try {
			return (RenderingOptions) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(); // Should not happen
		}
	}
}
