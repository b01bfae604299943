/*
 * Lays out a single column of option rows in a GridBagLayout, reusing one GridBagConstraints for
 * every row. Subclasses call addSubheading, addOption or addPanel in display order. Each call
 * appends its component with the shared constraints and then sets an 8-pixel top inset, so only
 * the first row sits flush to the top. createOption builds one row: a fixed-width, right-aligned
 * label before a component that takes the remaining width.
 */
package talnerix.MIDIPlayer.app.converter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.AppUtils;

public abstract class ConverterOptionsPanel extends JPanel {

	private static final int LABEL_WIDTH = 150;

	/**
	 * Shared by every add call and changed after each one, so a row inherits whatever fill and
	 * insets the previous call left behind.
	 */
	private final GridBagConstraints gbcRow = AppUtils.createVerticalGrid(null);

	public ConverterOptionsPanel() {
		super(new GridBagLayout());

		gbcRow.anchor = GridBagConstraints.LINE_START;
	}

	protected void addSubheading(String labelText) {
		add(AppUI.subheading(labelText), gbcRow);
		// From here on every row gets an 8-pixel gap above it.
		gbcRow.insets.top = 8;
	}

	protected JPanel addOption(String labelText, Component component) {
		return addOption(labelText, component, false);
	}

	protected JPanel addOption(String labelText, Component component,
			boolean inline) {
		JPanel panel = createOption(labelText, component);
		addPanel(panel, inline);
		return panel;
	}

	protected void addPanel(Component panel, boolean inline) {
		// Inline rows keep their preferred width, while other rows stretch across the column.
		// addSubheading does not reset fill, so it inherits the last value set here.
		gbcRow.fill = inline ? GridBagConstraints.NONE
				: GridBagConstraints.HORIZONTAL;
		add(panel, gbcRow);
		gbcRow.insets.top = 8;
	}

	protected JPanel createOption(String labelText, Component component) {
		JPanel panel = new JPanel();
		BorderLayout layout = new BorderLayout();
		layout.setHgap(8);
		panel.setLayout(layout);
		JLabel label = new JLabel(labelText);
		label.setHorizontalAlignment(SwingConstants.TRAILING);
		label.setVerticalAlignment(SwingConstants.TOP);
		// Only the width matters here: BorderLayout gives the leading region its preferred width
		// and stretches its height, so every label fills the same 150-pixel column.
		label.setPreferredSize(new Dimension(LABEL_WIDTH, 0));
		panel.add(label, BorderLayout.BEFORE_LINE_BEGINS);
		panel.add(component, BorderLayout.CENTER);
		return panel;
	}
}
