/*
 * Interpolates from one value to another by progress 0..1; quadratic and cubed-progress curves are
 * supplied as static methods for use as method references.
 */
package talnerix.MIDIPlayer.app.animation;

@FunctionalInterface
public interface Easing {
	
	public float apply(float from, float to, float prog);
	
	public static float easeIn(float from, float to, float prog) {
		return from+(to-from)*(prog*prog);
	}
	
	public static float easeOut(float from, float to, float prog) {
		prog = 1f-prog;
		return from+(to-from)*(1f-(prog*prog));
	}
	
	/**
	 * The in-out forms split at half: the first half eases in over from..midpoint with prog
	 * doubled, and the second eases out over midpoint..to; prog 0.25 calls easeIn with 0.5.
	 */
	public static float easeInOut(float from, float to, float prog) {
		return (prog < 0.5
			? easeIn (from, to-(to-from)/2, prog*2)
			: easeOut(from+(to-from)/2, to, prog*2-1));
	}
	
	public static float easeInQuart(float from, float to, float prog) {
		return from+(to-from)*(prog*prog*prog);
	}
	
	public static float easeOutQuart(float from, float to, float prog) {
		prog = 1f-prog;
		return from+(to-from)*(1f-(prog*prog*prog));
	}
	
	public static float easeInOutQuart(float from, float to, float prog) {
		return (prog < 0.5
			? easeInQuart (from, to-(to-from)/2, prog*2)
			: easeOutQuart(from+(to-from)/2, to, prog*2-1));
	}
	
}
