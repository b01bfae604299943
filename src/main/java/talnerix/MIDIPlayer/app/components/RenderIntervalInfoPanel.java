/*
 * Panel that shows a caption taken from `app.lang` above three labelled fields, one each for PFA,
 * Zenith and Kiva. The value labels are public and start empty, so callers fill in their text.
 */
package talnerix.MIDIPlayer.app.components;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;

public class RenderIntervalInfoPanel {
    public final JPanel panel;
    public final JLabel labelPFA;
    public final JLabel labelZenith;
    public final JLabel labelKiva;

    public RenderIntervalInfoPanel(MIDIPlayerApp app) {
        panel = new JPanel(new BorderLayout());

        // One row and three equal columns with a 10px horizontal gap.
        JPanel panelFields = new JPanel(new GridLayout(1, 3, 10, 0));
        labelPFA = new JLabel();
        labelZenith = new JLabel();
        labelKiva = new JLabel();
    
        panelFields.add(AppUtils.createOptionPanel(new JLabel("PFA:"), labelPFA));
        panelFields.add(AppUtils.createOptionPanel(new JLabel("Zenith:"), labelZenith));
        panelFields.add(AppUtils.createOptionPanel(new JLabel("Kiva:"), labelKiva));
    
        panel.add(AppUI.caption(app.lang.get("option.renderInterval.note.otherPlayers")), BorderLayout.NORTH);
        // Adding without a constraint places the fields in `BorderLayout.CENTER`, below the
        // caption.
        panel.add(panelFields);
    }
}
