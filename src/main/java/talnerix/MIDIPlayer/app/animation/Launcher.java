/*
 * Plays a window launch animation on a java.util.Timer thread at 16 ms per frame: the window
 * shakes sideways, rises with quartic acceleration, then comes up from below its start point to
 * rest where it began. A static set of launching windows, guarded by its own lock, makes a second
 * launch of the same window a no-op until the first one finishes.
 */
package talnerix.MIDIPlayer.app.animation;

import java.awt.Window;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class Launcher {
	
	private static final HashSet<Window> windowsLaunching = new HashSet<Window>();
	
	private final Window window;
	
	private Timer timer;
	
	public Launcher(Window window) {
		this.window = window;
	}
	
	public void launch() {
		synchronized(windowsLaunching) {
			if(windowsLaunching.contains(window)) return;
			windowsLaunching.add(window);
		}
		
		LauncherTask task = new LauncherTask();
		task.init();
		timer = new Timer("UMP Window Launcher");
		timer.scheduleAtFixedRate(task, 0L, 16L);
	}
	
	private class LauncherTask extends TimerTask {
		
		private int startX;
		private int startY;
		private int x;
		private int y;
		
		private int frame;
		private int accelerationDuration;
		private int decelerationDuration;
		
		private LaunchState state;
		
		private void init() {
			int monitorHeight = window.getGraphicsConfiguration().getDevice().getDefaultConfiguration().getBounds().height;
			startX = window.getX();
			startY = window.getY();
			x = startX;
			y = startY;
			frame = 0;
			// Frame counts scale with the fourth root of a distance: the rise with the window's
			// bottom edge, the fall with the space below its top.
			accelerationDuration = (int)Math.ceil(Math.pow(startY+window.getHeight(), 0.25)*15);
			decelerationDuration = (int)Math.ceil(Math.pow(monitorHeight-startY, 0.25)*20);
			state = LaunchState.SHAKING;
		}
		
		@Override
		public void run() {
			frame++;
			if(state == LaunchState.SHAKING) {
				if(frame < 90) {
					// frame/3%2 flips every three frames, so x alternates between startX-2 and
					// startX+2 for 90 frames.
					x = startX+frame/3%2*4-2;
				}
				if(frame >= 90) {
					x = startX;
					frame = 0;
					state = LaunchState.ACCELERATING;
				}
			} else if(state == LaunchState.ACCELERATING) {
				// The upward offset grows as (frame/15)^4, 16 pixels at frame 30; at
				// accelerationDuration it equals startY plus the window height, which puts the
				// bottom edge at y 0, and 120 more frames follow.
				float ry = (float)frame/15;
				ry = ry*ry;
				ry = ry*ry;
				y = startY-(int)ry;
				
				if(frame >= accelerationDuration+120) {
					frame = 0;
					state = LaunchState.DECELERATING;
				}
			} else if(state == LaunchState.DECELERATING) {
				if(frame < decelerationDuration) {
					// The offset below startY shrinks as ((decelerationDuration-frame)/20)^4,
					// starting near monitorHeight-startY, so the window comes in from the bottom
					// of the screen and settles at startY.
					float ry = (float)(decelerationDuration-frame)/20;
					ry = ry*ry;
					ry = ry*ry;
					y = startY+(int)ry;
				} else {
					y = startY;
					// Cancelling the timer and removing the window from the set allows a new
					// launch.
					timer.cancel();
					synchronized(windowsLaunching) {
						windowsLaunching.remove(window);
					}
				}
			}
			window.setLocation(x, y);
		}
		
	}
	
	private enum LaunchState {
		
		/**
		 * Short shaking state at the beginning of the launch.
		 */
		SHAKING,
		
		/**
		 * Accelerating state going up.
		 */
		ACCELERATING,
		
		/**
		 * Decelerating state coming back down.
		 */
		DECELERATING;
		
	}
	
}
