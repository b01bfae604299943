/*
 * Fixed set of named on-screen info layouts, each a lambda that reads playback state from the
 * renderer, draws text at the given origin and returns the pixel height it used. findByName maps a
 * name back to one of the four constants, and getName maps a null renderer to HIDE's name. The
 * origin field is each layout's default corner, while render receives the corner to draw at.
 */
package talnerix.MIDIPlayer.render;

import java.awt.Graphics2D;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.render.info.OverlayOrigin;
import talnerix.MIDIPlayer.render.renderer.AbstractMIDIRenderer;

public class InfoRenderer {
	/**
	 * Draws nothing and reports a height of 0; its origin is null.
	 */
	public static final InfoRenderer HIDE = new InfoRenderer("HIDE", null, (app, r, g, origin) -> {
		return 0;
	});
	public static final InfoRenderer DEFAULT = new InfoRenderer("DEFAULT", OverlayOrigin.TOP_RIGHT, (app, r, g, origin) -> {
		final float speed = r.getSpeed();
		final long nps = r.calcNps();
		final int poly = r.calcPolyphony();
		// Time is clamped to the sequence length so it never shows past the end; with showDuration
		// the total length is appended after a slash.
		String time = Utils.formatDuration(Math.min(r.getSequenceTime(), r.getSequenceLength()));
		if (app.getConfig().render.overlay.info.showDuration)
			time += "/" + Utils.formatDuration(r.getSequenceLength());
		String tickStr;
		// Without a sequence the tick shows as "0"; otherwise the clamped tick is followed by the
		// sequence's resolution value.
		if (r.getSequence() == null)
			tickStr = "0";
		else {
			final long tick = Math.min(r.getTick(), r.getSequence().getLength());
			tickStr = tick + "/" + r.getSequence().resolution;
		}
		
		// The "×speed" suffix is added only when speed is not exactly 1.
		RenderUtils.drawBgStrings(g, 0, 0, origin, 170,
				"Tick", tickStr,
				"Time", time,
				"BPM", Utils.dfDecimal.format(r.getBpm()) + (speed == 1 ? "" : "×" + speed),
				"Notes", Utils.dfComma.format(r.getNotes()),
				"NPS", Utils.dfComma.format(nps),
				"Polyphony", Utils.dfComma.format(poly));
		// Six label-value rows, so the height is six font lines.
		return g.getFontMetrics().getHeight() * 6;
	});
	public static final InfoRenderer MIDITRAIL = new InfoRenderer("MIDITRAIL", OverlayOrigin.TOP_LEFT, (app, r, g, origin) -> {
		String time = Utils.formatDurationMIDITrail(Math.min(r.getSequenceTime(), r.getSequenceLength()));
		if (app.getConfig().render.overlay.info.showDuration)
			time += "/" + Utils.formatDurationMIDITrail(r.getSequenceLength());
		// The BPM is truncated to a whole number by the long cast before Utils.zerofill is applied
		// with width 4; note counts and NPS use width 7.
		final String str = "TIME:" + time
				+ " BPM:" + Utils.zerofill((long)r.getBpm(), 4)
				+ " NOTES:" + Utils.zerofill(r.getNotes(), 7) + "/" + Utils.zerofill(r.getSequence() == null ? 0 : r.getSequence().getNotes(), 7)
				+ " NPS:" + Utils.zerofill(r.calcNps(), 7);
		RenderUtils.drawBgString(g, 0, 0, origin, str);
		return g.getFontMetrics().getHeight();
	});
	public static final InfoRenderer BASICS = new InfoRenderer("BASICS", OverlayOrigin.BOTTOM_LEFT, (app, r, g, origin) -> {
		final long n = r.getSequence() == null ? 0 : r.getSequence().getNotes();
		// The width is the digit count of the total note count, so the played count is filled to
		// the same width, e.g. 12345 total notes gives width 5; the text starts with the
		// quarter-note sign U+2669.
		final int digits = Long.toString(n, 10).length();
		
		RenderUtils.drawBgString(g, 0, 0, origin, "\u2669" + Utils.zerofill((long)r.getBpm(), 3) + " " + Utils.zerofill(r.getNotes(), digits) + "/" + n);
		return g.getFontMetrics().getHeight();
	});
	
	public static final InfoRenderer[] RENDERERS = {
		HIDE,
		DEFAULT,
		MIDITRAIL,
		BASICS,
	};
	
	@FunctionalInterface
	interface Renderer {
		int render(MIDIPlayerApp app, AbstractMIDIRenderer r, Graphics2D g, OverlayOrigin origin);
	}

	/**
	 * Linear search over RENDERERS; an unknown or null name returns null.
	 */
	public static InfoRenderer findByName(String name) {
		for (InfoRenderer r : RENDERERS)
			if (r.name.equals(name))
				return r;
		return null;
	}
	public static String getName(InfoRenderer r) {
		return r == null ? HIDE.name : r.name;
	}
	
	public final String name;
	public final OverlayOrigin origin;
	private final Renderer r;
	
	/**
	 * Private, so the four constants are the only instances.
	 */
	private InfoRenderer(String name, OverlayOrigin origin, Renderer r) {
		this.name = name;
		this.origin = origin;
		this.r = r;
	}
	
	public int render(MIDIPlayerApp app, AbstractMIDIRenderer r, Graphics2D g, OverlayOrigin origin) {
		return this.r.render(app, r, g, origin);
	}
}
