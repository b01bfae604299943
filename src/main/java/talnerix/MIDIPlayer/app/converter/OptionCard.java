/*
 * Pairs two CardLayout panels, one for option labels and one for their components. Each option is
 * added to both under the same card name, so `show` switches both together. Int indices become
 * decimal strings, so the int and String overloads address the same cards.
 */
package talnerix.MIDIPlayer.app.converter;

import java.awt.CardLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OptionCard {

	final JPanel name;
	final JPanel components;

	private final CardLayout nameLayout;
	private final CardLayout componentsLayout;

	OptionCard() {
		name = new JPanel(nameLayout = new CardLayout());
		components = new JPanel(componentsLayout = new CardLayout());
	}

	void addOption(int idx, TypeOption type) {
		addOption(idx, type.optionName, type.optionPanel);
	}

	void addOption(int idx, JLabel name, JComponent components) {
		addOption(Integer.toString(idx, 10), name, components);
	}

	void addOption(String cardName, JLabel name, JComponent components) {
		this.name.add(name, cardName);
		this.components.add(components, cardName);
	}

	void show(int idx) {
		show(Integer.toString(idx, 10));
	}

	void show(String cardName) {
		this.nameLayout.show(this.name, cardName);
		this.componentsLayout.show(this.components, cardName);
	}

}
