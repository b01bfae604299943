/*
 * Lets the user pick an AprilFeatures weight on a slider whose positions are the enum's ordinals.
 * Each slider move applies the weight at once, and showAndApply restores the earlier weight unless
 * the dialog is confirmed. The panel is built once in the constructor and reused on every
 * showAndApply call.
 */
package talnerix.MIDIPlayer.app.dialogs;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.AprilFeatures;
import talnerix.MIDIPlayer.app.LanguagePack;

public class WeightDialog {
  private final LanguagePack lang;
  
  private final JPanel panel;
  private final JLabel label;
  private final JSlider slider;
  
  public WeightDialog(LanguagePack lang) {
    this.lang = lang;
    
    // values() comes back in ordinal order, so slider position i, label key i and weights[i] all
    // name the same weight.
    AprilFeatures.Weight[] weights = AprilFeatures.Weight.values();
    Hashtable<Integer, JLabel> labelTable = new Hashtable<>();
    for (int i = 0; i < weights.length; i++)
      labelTable.put(i, new JLabel(lang.get("aprilFools.weight."+weights[i].name())));
    
    panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(AppUI.subheading(lang.get("aprilFools.weight.title")));
    label = AppUI.title("");
    panel.add(label);
    slider = new JSlider(JSlider.HORIZONTAL, 0, weights.length-1, 0);
    slider.setAlignmentX(0);
    slider.setLabelTable(labelTable);
    slider.setPaintLabels(true);
    slider.addChangeListener((ChangeEvent e) -> {
      // The weight is set on every slider change, before OK is pressed, so the heading updates
      // live; showAndApply undoes this on cancel.
      AprilFeatures.setWeight(weights[slider.getValue()]);
      showSelectedWeight();
    });
    panel.add(slider);
    panel.add(AppUI.caption(lang.get("aprilFools.weight.notes")));
  }
  
  public void showAndApply(Component parent) {
    AprilFeatures.Weight previousWeight = AprilFeatures.getWeight();
    // Syncing the slider to the current weight may fire the change listener, which only sets that
    // same weight again.
    slider.setValue(previousWeight.ordinal());
    showSelectedWeight();
    
    int choice = JOptionPane.showConfirmDialog(parent,
        new Object[] {panel}, "Weight", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    // Cancel and closing the window both return something other than OK_OPTION, so either one
    // restores the weight that was in force when the dialog opened.
    if (choice != JOptionPane.OK_OPTION)
      AprilFeatures.setWeight(previousWeight);
  }
  
  public void showSelectedWeight() {
    label.setText(lang.get("aprilFools.weight.appName", lang.get("aprilFools.weight."+AprilFeatures.getWeight().name())));
  }
}
