package talnerix.MIDIPlayer.app.animation;

import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

public class AutoAnimatedNumber extends AnimatedNumber {
	
	private final Consumer<Float> consumer;
	private Timer timer;
	
	public AutoAnimatedNumber(int val, Consumer<Float> consumer) {
		super(val);
		this.consumer = consumer;
	}
	
	@Override
	public synchronized void setValue(int val) {
		// Jumps straight to the value, cancels any running animation and notifies the consumer
		// once.
		super.setValue(val);
		stop();
		consumer.accept(getValue());
	}
	
	@Override
	public synchronized void setValue(int val, int msDuration, Easing easing) {
		// The old timer is stopped first so that two tasks never drive the same value.
		stop();
		super.setValue(val, msDuration, easing);
		
		final Timer t = timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs every 16 ms on the Timer thread, not the Swing thread, under the same lock as
				// setValue. The timer cancels itself once update reports no change, unless a newer
				// call has already replaced (and cancelled) it.
				synchronized(AutoAnimatedNumber.this) {
					if(update()) {
						consumer.accept(getValue());
					} else if(timer == t) {
						stop();
					}
				}
			}
		}, 0L, 16L);
	}
	
	public synchronized void stop() {
		if(timer == null) return;
		timer.cancel();
		timer = null;
	}
	
}
