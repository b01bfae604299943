/*
 * Text field that paints a muted hint string over its empty content. The placeholder is drawn only
 * when it is set and non-empty and the field has no text.
 */
package talnerix.MIDIPlayer.app.components;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextField;

/**
 * JTextField with a placeholder text that disappears when user types in it.
 */
public class PlaceholderTextField extends JTextField {
    private static final long serialVersionUID = 1L;
    private String placeholder;

    public PlaceholderTextField(int cols) {
        super(cols);
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    protected void paintComponent(Graphics gg) {
        super.paintComponent(gg);

        // Skipping here means the hint disappears as soon as any character is entered.
        if (placeholder == null || placeholder.isEmpty() || !getText().isEmpty()) {
            return;
        }

        Graphics2D g = (Graphics2D) gg;
        Insets in = this.getInsets();

        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(getDisabledTextColor());
        // The baseline sits at the top inset plus the font's max ascent, so the hint starts inside
        // the border where typed text would appear. The disabled text color makes it look muted.
        g.drawString(placeholder, in.left, g.getFontMetrics().getMaxAscent() + in.top);
    }
}
