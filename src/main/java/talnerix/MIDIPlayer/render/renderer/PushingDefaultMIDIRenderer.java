/*
 * Moves the application window while notes play: a 16 ms Swing timer nudges it from its position
 * at `start` and puts it back when playback stops. The listener is added in the constructor
 * because it stops `timer` itself.
 */
package talnerix.MIDIPlayer.render.renderer;

import javax.sound.midi.Receiver;
import javax.swing.Timer;

import talnerix.MIDIPlayer.app.MIDIPlayerApp;

public class PushingDefaultMIDIRenderer extends DefaultMIDIRenderer {
	private int appX;
	private int appY;
	private double appXTarget;
	private double appYTarget;
	private final Timer timer = new Timer(16, e -> {});

	public PushingDefaultMIDIRenderer(MIDIPlayerApp app, int width, int height, boolean transparent, Receiver r) {
		super(app, width, height, transparent, r);
		timer.addActionListener(e -> {
			if (!running) {
				app.setLocation(appX, appY);
				timer.stop();
				return;
			}
			synchronized (timer) {
				double x = appX, y = appY;
				for (int i = 0; i < 128; i++)
					if (!noteons.get(i).isEmpty()) {
						// Each held key pushes x by its distance from the middle, clamped to ±10,
						// and y down by 1. The window eases a tenth of the way there per tick.
						x += Math.max(-10, Math.min(10, i - 63.5));
						y += 1;
					}
				appXTarget += (x - appXTarget) / 10;
				appYTarget += (y - appYTarget) / 10;
				app.setLocation((int) Math.round(appXTarget), (int) Math.round(appYTarget));
			}
		});
		timer.setRepeats(true);
	}

	@Override
	public synchronized void start() {
		super.start();
		appXTarget = appX = app.getX();
		appYTarget = appY = app.getY();
		timer.start();
	}
}
