/*
 * Builds a two-column GridBagLayout form, with a label in column 0 and a row of components in
 * column 1 at the given row index. One constraints object is reused, so every call resets gridy,
 * gridx, weightx and anchor before adding.
 */
package talnerix.MIDIPlayer.app.converter;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OptionsContainer {

	final JPanel panel = new JPanel(new GridBagLayout());

	private final GridBagConstraints gbc;

	public OptionsContainer() {
		panel.setAlignmentX(0);

		gbc = new GridBagConstraints();
		gbc.insets.set(5, 5, 0, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
	}

	void addOption(int y, String name, JComponent... components) {
		// TRAILING alignment pushes the label text against the components column.
		addOption(y, new JLabel(name, JLabel.TRAILING), components);
	}

	void addOption(int y, OptionCard c) {
		addOption(y, c.name, c.components);
	}

	void addOption(int y, JComponent l, JComponent... components) {
		// FlowLayout with zero gaps lines the components up from the leading edge.
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		for (Component component : components) {
			// Null entries are skipped, so callers can pass optional components.
			if (component != null) p.add(component);
		}

		gbc.gridy = y;
		gbc.gridx = 0;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.LINE_START;
		panel.add(l, gbc);

		gbc.gridx = 1;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.LINE_END;
		panel.add(p, gbc);
	}

}
