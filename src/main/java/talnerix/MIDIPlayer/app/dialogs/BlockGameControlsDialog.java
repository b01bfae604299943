/*
 * Modal dialog that lists key bindings from a static table as a grid: each action name is
 * right-aligned in column 0 and each of its keys gets its own centred column, with an OK button
 * that closes the dialog.
 */
package talnerix.MIDIPlayer.app.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;

public class BlockGameControlsDialog extends JDialog {
	private static final long serialVersionUID = 0L;

	/**
	 * Each row is a label followed by one or more keys; rows differ in length, and a shorter row
	 * leaves the later columns empty.
	 */
	private static final String[][] controls = {
			{"Move Left:", "A", "Left"},
			{"Move Right:", "D", "Right"},
			{"Rotate Left:", "Z"},
			{"Rotate Right:", "X", "Up"},
			{"Soft Drop:", "S", "Down"},
			{"Hard Drop:", "Space"},
			{"Hold:", "Shift"}
	};

	public BlockGameControlsDialog(MIDIPlayerApp app) {
		super(app, "Controls", true);
		AppUtils.installEscClose(this);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));

		JPanel panelControls = new JPanel();
		{
			panelControls.setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets.set(0, 3, 6, 3);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = 1;
			gbc.weightx = 1.0;

			for(int y = 0; y < controls.length; y++) {
				String[] row = controls[y];

				// The table row index is used directly as the grid row.
				gbc.gridy = y;
				gbc.gridx = 0;
				panelControls.add(new JLabel(row[0], SwingConstants.TRAILING), gbc);

				// Keys start at column 1, so they follow the label in column 0.
				for(int x = 1; x < row.length; x++) {
					gbc.gridx = x;
					JLabel label = new JLabel(row[x], SwingConstants.CENTER);
					label.setBorder(new EmptyBorder(2, 10, 2, 10));
					panelControls.add(label, gbc);
				}
			}
		}
		panel.add(panelControls);

		JPanel panelBtn = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton btn = new JButton(AppUtils.getOK());
		btn.addActionListener(e -> dispose());
		panelBtn.add(btn);
		panel.add(panelBtn, BorderLayout.SOUTH);

		setResizable(false);
		add(panel);
		pack();
		setLocationRelativeTo(app);
	}
}
