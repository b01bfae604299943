/*
 * Pairs a Swing menu item with the language key its text came from, so menus can be retranslated;
 * the setters return this to allow chained calls.
 */
package talnerix.MIDIPlayer.app;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class MenuItem {

	public final JMenuItem item;
	public final String text;

	public MenuItem(JMenuItem item, String text) {
		this.item = item;
		this.text = text;
	}


	public MenuItem setAccelerator(int key, int modifier) {
		item.setAccelerator(KeyStroke.getKeyStroke(key, modifier));
		return this;
	}


	public MenuItem setEnabled(boolean enabled) {
		item.setEnabled(enabled);
		return this;
	}

}
