/*
 * Holds a float that moves toward an integer target over a timed span; the timed setValue records
 * the start time, duration and easing, and callers poll update to advance the value.
 */
package talnerix.MIDIPlayer.app.animation;

public class AnimatedNumber {
	
	private float val;
	private float valPrev;
	private int valNext;
	
	private int duration;
	private long ms;
	
	private Easing easing;
	
	public AnimatedNumber(int val) {
		valNext = val;
		this.val = valPrev = val;
	}
	
	public int getNextValue() {
		return valNext;
	}
	
	public float getValue() {
		return val;
	}
	
	public void setValue(int val) {
		this.val = val;
		valPrev = val;
		valNext = val;
	}
	
	public void setValue(int val, int msDuration) {
		setValue(val, msDuration, Easing::easeInOutQuart);
	}
	
	public void setValue(int val, int msDuration, Easing easing) {
		// The animation starts from the current value, which may be mid-animation, so a retarget
		// does not jump.
		valPrev = this.val;
		valNext = val;
		ms = System.currentTimeMillis();
		this.duration = msDuration;
		this.easing = easing;
	}
	
	public boolean update() {
		int t = (int)(System.currentTimeMillis()-ms);
		// A zero duration, as after construction or the instant setValue, means nothing to
		// animate, so update reports no change.
		if(duration == 0) return false;
		if(t >= duration) {
			if(val == valNext) return false;
			val = valNext;
			return true;
		}
		val = easing.apply(valPrev, valNext, (float)t/duration);
		return true;
	}
	
}
