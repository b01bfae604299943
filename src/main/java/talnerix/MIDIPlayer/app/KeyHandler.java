/*
 * Handles key presses for the main window. C and Shift+D act on timing data, and Escape leaves
 * fullscreen; other presses and all releases go to the app's renderer. Every press also feeds a
 * small typed-sequence detector.
 */
package talnerix.MIDIPlayer.app;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import talnerix.MIDIPlayer.Timing;
import talnerix.MIDIPlayer.app.dialogs.AboutDialog;

public class KeyHandler extends KeyAdapter {
	private static char[] uwu = "uwu".toCharArray();
	private final MIDIPlayerApp app;
	public KeyHandler(MIDIPlayerApp app) {
		this.app = app;
	}
	private int nextUwuKey;
	@Override
	public void keyPressed(KeyEvent e) {
		int key = e.getExtendedKeyCode();
		if (key == KeyEvent.VK_C) {
			Timing.clear();
			System.out.println("Cleared timings");
		} else if (key == KeyEvent.VK_D && e.isShiftDown()) {
			Timing.dump();
		} else if (key == KeyEvent.VK_ESCAPE) {
			app.setFullscreen(false);
		} else {
			app.getRenderer().onKeyPress(e);
		}
		// Typing "uwu" in sequence toggles the kawaii logo
		if (nextUwuKey < uwu.length) {
			if (e.getKeyChar() == uwu[nextUwuKey]) {
				if (++nextUwuKey >= uwu.length) {
					nextUwuKey = 0;
					AboutDialog.toggleKawaiiLogo();
				}
			} else {
				nextUwuKey = 0;
			}
		}
	}
	@Override
	public void keyReleased(KeyEvent e) {
		app.getRenderer().onKeyRelease(e);
	}
}
