/*
 * Shows an update as two version blocks side by side, the old one and the new one, with the text
 * "> > >" between them. Each block stacks a title, a body and a caption using a `BorderLayout`
 * (north, center, south). The labels start empty; `setFrom` and `setTo` fill the old and new
 * blocks and return this, so both calls can be chained after construction.
 */
package talnerix.MIDIPlayer.app.components;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.AppUtils;

/**
 * The panel displayed when new update is found,
 * showing simple version information.
 */
public class UpdateFoundPanel {
    /**
     * Both blocks share these fonts: `fontSmall` is used for titles and captions, and `fontBig`
     * for bodies.
     */
    private final Font fontSmall = Utils.createSansSerif(Font.BOLD, 12),
            fontBig = Utils.createSansSerif(22);
    public final JPanel panel;
    private final JLabel fromTitle;
    private final JLabel fromBody;
    private final JLabel fromCaption;
    private final JLabel toTitle;
    private final JLabel toBody;
    private final JLabel toCaption;

    public UpdateFoundPanel() {
        panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        // An X alignment of 0.0 lines the panel up on the left in parent layouts that honor
        // alignment, such as `BoxLayout`.
        panel.setAlignmentX(0.0f);
        fromTitle = AppUtils.centerLabel(new JLabel());
        fromBody = AppUtils.centerLabel(new JLabel());
        fromCaption = AppUtils.centerLabel(new JLabel());

        fromTitle.setFont(fontSmall);
        fromBody.setFont(fontBig);
        fromCaption.setFont(fontSmall);

        toTitle = AppUtils.centerLabel(new JLabel());
        toBody = AppUtils.centerLabel(new JLabel());
        toCaption = AppUtils.centerLabel(new JLabel());

        toTitle.setFont(fontSmall);
        toBody.setFont(fontBig);
        toCaption.setFont(fontSmall);

        panel.add(createVersionPanel(fromTitle, fromBody, fromCaption));
        panel.add(new JLabel("> > >"));
        panel.add(createVersionPanel(toTitle, toBody, toCaption));
    }

    public UpdateFoundPanel setFrom(String title, String body, String caption) {
        fromTitle.setText(title);
        fromBody.setText(body);
        fromCaption.setText(caption);

        return this;
    }

    public UpdateFoundPanel setTo(String title, String body, String caption) {
        toTitle.setText(title);
        toBody.setText(body);
        toCaption.setText(caption);

        return this;
    }

    /**
     * Each call builds a new container for the three given labels. The local `panel` hides the
     * field of the same name.
     */
    private JPanel createVersionPanel(JLabel title, JLabel body, JLabel caption) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(title, BorderLayout.NORTH);
        panel.add(body, BorderLayout.CENTER);
        panel.add(caption, BorderLayout.SOUTH);
        return panel;
    }
}
