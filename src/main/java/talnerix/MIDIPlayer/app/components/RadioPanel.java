/*
 * Horizontal radio group in which each option button is tied to a value of type T, kept in a
 * `HashMap` keyed by that value. A user click calls `setValue(value, true)`, which stores the
 * value, selects the button and notifies `onValueChange`. The public `setValue` does the same
 * without notifying. `addOption` returns this so calls can be chained.
 */
package talnerix.MIDIPlayer.app.components;

import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RadioPanel<T> extends JPanel {
    private T value;
    private final Consumer<T> onValueChange;
    private final HashMap<T, JRadioButton> buttons;
    private final ButtonGroup buttonGroup;

    public RadioPanel(Consumer<T> onValueChange) {
        super();
        this.onValueChange = onValueChange;
        this.buttons = new HashMap<>();
        this.buttonGroup = new ButtonGroup();
        // Zero gaps keep the buttons packed from the leading edge.
        this.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
    }

    public RadioPanel<T> addOption(T value) {
        // The label comes from `Objects.toString`, so a null value is labelled "null".
        return addOption(Objects.toString(value), value);
    }

    public RadioPanel<T> addOption(String labelText, T value) {
        // Values are matched with `equals` and `hashCode`, so adding an equal value twice throws.
        if (buttons.containsKey(value)) throw new IllegalArgumentException("Option already added: " + value);
        JRadioButton radioButton = new JRadioButton(labelText);
        radioButton.addActionListener(e -> setValue(value, true));

        buttons.put(value, radioButton);
        buttonGroup.add(radioButton);
        this.add(radioButton);
        
        return this;
    }

    public void setOptionVisible(T value, boolean visible) {
        JRadioButton radioButton = buttons.get(value);
        if (radioButton != null) radioButton.setVisible(visible);
    }

    public T getValue() {
        return value;
    }

    public RadioPanel<T> setValue(T value) {
        setValue(value, false);
        return this;
    }

    /**
     * The value is stored even when it has no button. In that case the group's selection is left
     * unchanged.
     */
    private void setValue(T value, boolean fireChangeEvent) {
        this.value = value;

        JRadioButton radioButton = buttons.get(value);
        if (radioButton != null) buttonGroup.setSelected(radioButton.getModel(), true);
        
        // The callback is optional; with a null consumer, clicks only update the state.
        if (fireChangeEvent && onValueChange != null) {
            onValueChange.accept(value);
        }
    }
}
