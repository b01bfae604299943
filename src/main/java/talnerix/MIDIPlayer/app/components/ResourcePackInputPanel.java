/*
 * Lets the user choose a custom resource pack or none, where null means the app's current pack is
 * used. The select button opens `ResourcePacksDialog`; its callback and the deselect button both
 * go through `setPack(..., true)`, which updates the label and the buttons and then calls
 * `onPackChange`. The public `setPack` applies a value without calling it.
 */
package talnerix.MIDIPlayer.app.components;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.dialogs.ResourcePacksDialog;
import talnerix.MIDIPlayer.resourcepack.ResourcePack;

/**
 * Represents a user input of custom resource pack.
 */
public class ResourcePackInputPanel extends JPanel {
    private final MIDIPlayerApp app;
    private final JButton selectButton;
    private final JButton deselectButton;
    /**
     * Null means no pack was chosen, so the app's current pack applies.
     */
    private ResourcePack pack;
    private final Consumer<ResourcePack> onPackChange;
    private final JLabel label;

    public ResourcePackInputPanel(MIDIPlayerApp app, Consumer<ResourcePack> onPackChange) {
        super();

        this.app = app;
        this.onPackChange = onPackChange;
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        label = new JLabel();
        this.add(label, BorderLayout.CENTER);

        selectButton = new JButton(app.lang.get("ResourcePackInputPanel.select"));
        selectButton.addActionListener(e -> {
            // The dialog starts from the chosen pack, or from the app's current one when none is
            // chosen.
            new ResourcePacksDialog(app, pack != null ? pack : app.getResourcePack(), pack -> {
                setPack(pack, true);
            });
        });

        deselectButton = new JButton(app.lang.get("ResourcePackInputPanel.deselect"));
        deselectButton.addActionListener(e -> setPack(null, true));

        this.add(AppUtils.setAlignmentX(AppUtils.wrapHorizontally(FlowLayout.LEADING, 4, selectButton, deselectButton), 0.0f));

        // The `pack` field is still null here, so the panel starts in the "use current" state with
        // deselect disabled.
        setPack(pack);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        selectButton.setEnabled(enabled);
    }

    public void setPack(ResourcePack pack) {
        setPack(pack, false);
    }

    private void setPack(ResourcePack pack, boolean fireChangeEvent) {
        this.pack = pack;
        // Deselect is enabled only when there is a choice to clear.
        deselectButton.setEnabled(this.pack != null);

        if (this.pack == null) {
            // The current pack's name is read from the app at each call and inserted into the
            // localized text.
            label.setText(app.lang.get("ResourcePackInputPanel.useCurrent", app.getResourcePack().getName()));
        } else {
            label.setText(this.pack.getName());
        }

        // The callback receives null when the choice was cleared.
        if (fireChangeEvent && onPackChange != null) onPackChange.accept(this.pack);
    }
}
