/*
 * Fixed target point for AnimatedString: integer position, alpha, and the milliseconds taken to
 * reach it from the previous keyframe.
 */
package talnerix.MIDIPlayer.app.animation;

public class AnimationKeyframe {
	
	public final int msDuration;
	public final int x;
	public final int y;
	public final float a;
	
	public AnimationKeyframe(int msDuration, int x, int y, float alpha) {
		this.msDuration = msDuration;
		this.x = x;
		this.y = y;
		this.a = alpha;
	}
	
}
