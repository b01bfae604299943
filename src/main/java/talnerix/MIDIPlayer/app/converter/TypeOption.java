/*
 * Holds the widgets for one choice of type: a radio button with its name, a trailing-aligned label
 * for its option (empty when that is null), and one panel wrapping its option components.
 */
package talnerix.MIDIPlayer.app.converter;

import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import talnerix.MIDIPlayer.app.AppUtils;

public class TypeOption {
    final JRadioButton radio;
    final JLabel optionName;
    final JPanel optionPanel;

    TypeOption(String name, String optionName, JComponent... options) {
        radio = new JRadioButton(name);
        this.optionName = new JLabel(optionName == null ? "" : optionName, SwingConstants.TRAILING);
        optionPanel = AppUtils.wrapHorizontally(FlowLayout.LEADING, 0, options);
    }
}
