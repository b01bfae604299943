package talnerix.MIDIPlayer.app.components;

import java.awt.BorderLayout;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A combination of a spinner and a slider to represent a number value.
 */
public class SliderInputPanel {
    public final JPanel panel;
    public final JSpinner spinner;
    public final JSlider slider;
    /**
     * Stops the slider update caused by a spinner change from writing back to the spinner.
     * Otherwise the truncated step index would overwrite the spinner's value.
     */
    private boolean shouldSpinnerReact = true;
    private JLabel labelSuffix;

    /**
     * Spinner and slider share the same range and step.
     */
    public SliderInputPanel(double value, double min, double max, double step) {
        this(value, min, max, step, min, max, step);
    }

    public SliderInputPanel(double value, double spinnerMin, double spinnerMax, double spinnerStep, double sliderMin, double sliderMax, double sliderStep) {
        panel = new JPanel(new BorderLayout(5, 0));

        spinner = new JSpinner(new SpinnerNumberModel(value, spinnerMin, spinnerMax, spinnerStep));
        // The slider counts whole steps from sliderMin. For example, min 0, max 10, step 0.5 gives
        // 0..20, and value 3.2 becomes 6. The casts truncate.
        slider = new JSlider(0, 0, (int)((sliderMax - sliderMin) / sliderStep), (int)((value - sliderMin) / sliderStep));

        spinner.addChangeListener(e -> {
            shouldSpinnerReact = false;
            // The spinner is the source of truth and the slider mirrors it. JSlider clamps values
            // outside its range, which matters when the spinner's range is wider.
            slider.setValue((int)((((Number)spinner.getValue()).doubleValue() - sliderMin) / sliderStep));
            shouldSpinnerReact = true;
        });

        slider.addChangeListener(e -> {
            if (shouldSpinnerReact) {
                // A slider move writes the snapped value sliderMin + index*step back to the
                // spinner.
                spinner.setValue(sliderMin + slider.getValue() * sliderStep);
            }
        });

        panel.add(spinner, BorderLayout.CENTER);
        panel.add(slider, BorderLayout.SOUTH);
    }

    /**
     * Enable/disable this component
     * @param enabled Enable status to apply.
     */
    public void setEnabled(boolean enabled) {
        spinner.setEnabled(enabled);
        slider.setEnabled(enabled);
    }

    /**
     * Set a suffix label of this panel.
     * For example if you want to display "123 ms" instead of just "123", you can use "ms" as the suffix.
     * @param suffix The suffix string. Will be shown after the value.
     */
    public void setSuffix(String suffix) {
        // null removes the suffix label, if there is one.
        if (suffix == null) {
            if (labelSuffix != null) {
                panel.remove(labelSuffix);
                labelSuffix = null;
            }
            return;
        }

        if (labelSuffix == null) {
            labelSuffix = new JLabel(suffix);
            panel.add(labelSuffix, BorderLayout.LINE_END);
        } else {
            labelSuffix.setText(suffix);
        }
    }

    /**
     * @return The current value of spinner or slider, either one.
     */
    public Number getValue() {
        return (Number)spinner.getValue();
    }

    public double getDoubleValue() {
        return getValue().doubleValue();
    }

    public int getIntValue() {
        return getValue().intValue();
    }

    /**
     * Set value to spinner and slider.
     * @param value The value to apply.
     */
    public void setValue(double value) {
        spinner.setValue(value);
    }

    /**
     * Add a listener when a value changed on spinner or slider.
     * @param l The listener.
     */
    public void addChangeListener(Consumer<Number> l) {
        // Both listeners report the spinner's value. One slider move can call l more than once:
        // once through the spinner change, once through the slider.
        spinner.addChangeListener(e -> l.accept((Number)spinner.getValue()));
        slider.addChangeListener(e -> l.accept((Number)spinner.getValue()));
    }
}
