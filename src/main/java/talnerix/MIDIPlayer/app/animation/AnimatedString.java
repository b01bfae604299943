/*
 * Moves a string's position and alpha through a chain of keyframes timed from construction. Each
 * keyframe's msDuration is how long the step into it lasts. update, polled by the caller, skips
 * past finished steps and interpolates the current one into the public x, y and a fields.
 */
package talnerix.MIDIPlayer.app.animation;

import java.awt.Font;
import java.util.ArrayList;

public class AnimatedString {
	
	private long msStart;
	
	private final ArrayList<AnimationKeyframe> keyframes;
	private int keyframe;
	
	public final Font font;
	public final String str;
	
	public float x;
	public float y;
	public float a;
	
	public AnimatedString(Font font, String str, int x, int y, float alpha) {
		msStart = System.currentTimeMillis();
		this.font = font;
		this.str = str;
		this.x = x;
		this.y = y;
		this.a = alpha;
		keyframes = new ArrayList<AnimationKeyframe>();
		// The first keyframe has zero duration and marks the start, so every later keyframe has a
		// previous one to interpolate from.
		keyframes.add(new AnimationKeyframe(0, x, y, alpha));
	}
	
	public AnimatedString addKeyframe(int msDuration, int x, int y, float alpha) {
		keyframes.add(new AnimationKeyframe(msDuration, x, y, alpha));
		return this;
	}
	
	/**
	 * Copies the last keyframe's position so that only alpha changes over msHold milliseconds.
	 */
	public AnimatedString addKeyframe(int msHold, float alpha) {
		AnimationKeyframe f = keyframes.get(keyframes.size()-1);
		keyframes.add(new AnimationKeyframe(msHold, f.x, f.y, alpha));
		return this;
	}
	
	public void update() {
		while(true) {
			// Once past the last keyframe, the values stay pinned to it.
			if(keyframe+1 >= keyframes.size()) {
				AnimationKeyframe f = keyframes.get(keyframes.size()-1);
				x = f.x;
				y = f.y;
				a = f.a;
				break;
			}
			
			AnimationKeyframe prev = keyframes.get(keyframe);
			AnimationKeyframe next = keyframes.get(keyframe+1);
			int ms = (int)(System.currentTimeMillis()-msStart);
			
			if(ms < next.msDuration) {
				// transition
				float prog = (float)ms/next.msDuration;
				// Alpha is linear in progress; position uses the eased value below.
				a = prev.a+(next.a-prev.a)*prog;
				
				// This is a cubic ease-in-out: prog is doubled to 0..2, cubed on the first half,
				// and mirrored as (p-2)^3+2 on the second, then halved when applied; at halfway
				// prog is 1, so x sits midway.
				prog *= 2f;
				if(prog < 1) prog = prog*prog*prog;
				else {
					prog -= 2f;
					prog = prog*prog*prog+2f;
				}
				
				x = prev.x+(next.x-prev.x)/2f*prog;
				y = prev.y+(next.y-prev.y)/2f*prog;
				break;
			} else {
				// go to next keyframe
				msStart += next.msDuration;
				// msStart advances by each finished step so the next step is timed from its own
				// start; a long gap between calls skips several keyframes in one update.
				keyframe++;
			}
		}
	}
	
}
