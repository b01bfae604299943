/*
 * Builds the application's menu bar and connects each entry to an action on the owning
 * MIDIPlayerApp or to a dialog. Most entries are created through the helper methods at the bottom,
 * which look up their text by language key and record the key with its component in menuItems, so
 * translate() can relabel them later. Labels that depend on state (the reopen item, the Help menu
 * and the update entry) are rebuilt by setLastFile and onUpdateChecked instead. Quick resize
 * entries are kept in their own array and re-enabled whenever the window moves, based on the
 * monitor it sits on.
 */
package talnerix.MIDIPlayer.app;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.animation.Launcher;
import talnerix.MIDIPlayer.app.converter.RenderToVideoDialog;
import talnerix.MIDIPlayer.app.diagnosis.DiagnosisDialog;
import talnerix.MIDIPlayer.app.dialogs.AboutDialog;
import talnerix.MIDIPlayer.app.dialogs.BlockGameControlsDialog;
import talnerix.MIDIPlayer.app.dialogs.DebugInformationDialog;
import talnerix.MIDIPlayer.app.dialogs.DiscordDialog;
import talnerix.MIDIPlayer.app.dialogs.FPSLimitDialog;
import talnerix.MIDIPlayer.app.dialogs.FontChooserDialog;
import talnerix.MIDIPlayer.app.dialogs.LanguageDialog;
import talnerix.MIDIPlayer.app.dialogs.PlaySpeedDialog;
import talnerix.MIDIPlayer.app.dialogs.RenderIntervalDialog;
import talnerix.MIDIPlayer.app.dialogs.ResourcePacksDialog;
import talnerix.MIDIPlayer.app.dialogs.UpdateCheckerDialog;
import talnerix.MIDIPlayer.app.dialogs.WeightDialog;
import talnerix.MIDIPlayer.app.norender.NoRenderPlayer;
import talnerix.MIDIPlayer.render.InfoRenderer;
import talnerix.MIDIPlayer.render.NumberOverlayVisibility;
import talnerix.MIDIPlayer.render.info.OverlayOrigin;
import talnerix.MIDIPlayer.render.renderer.AbstractMIDIRenderer;

public class MIDIPlayerMenu extends JMenuBar {

	private static final long serialVersionUID = 1L;
	/**
	 * Owner of the config, language, renderer and update checker that every menu action reads or
	 * changes.
	 */
	private final MIDIPlayerApp app;

	/**
	 * Kept as fields because their labels are rewritten after construction, by setLastFile and
	 * onUpdateChecked respectively.
	 */
	private final JMenuItem menuFileReopen, menuUpdateCheck;
	private final JMenu menuHelp;
	/**
	 * Filled by createResizeMenu; entry i always belongs to Resolution.COMMON_RESOLUTIONS[i],
	 * which updateQuickResizeItems relies on.
	 */
	private JMenuItem[] menuViewResize;

	/**
	 * Every component whose text came from a language key, paired with that key; translate() walks
	 * this list.
	 */
	private final ArrayList<MenuItem> menuItems = new ArrayList<>();

	/**
	 * Step order matters: menuFileReopen must be assigned before setLastFile runs, and menuHelp
	 * and menuUpdateCheck must exist before translate() or onUpdateChecked can be called.
	 */
	public MIDIPlayerMenu(MIDIPlayerApp app) {
		this.app = app;
		// The platform's menu shortcut modifier, Command on macOS and Ctrl elsewhere.
		final int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

		// File
		JMenu menu = createMenu("menu.file");
		addItem(menu, "menu.file.open", e -> app.openFile()).setAccelerator(KeyEvent.VK_O, mask);
		// Created untranslated because its text holds the file name; setLastFile sets the real
		// label right after, and Ctrl+Shift+R keeps it apart from Replay on Ctrl+R.
		menuFileReopen = addUntranslatedItem(menu, "", e -> app.load(app.getConfig().files.midi))
				.setAccelerator(KeyEvent.VK_R, mask | KeyEvent.SHIFT_DOWN_MASK).item;
		setLastFile(app.getConfig().files.midi);
		addItem(menu, "menu.file.convert", e -> new RenderToVideoDialog(app).setVisible(true)).setAccelerator(KeyEvent.VK_S, mask);
		addItem(menu, "menu.file.playWithoutRender", e -> NoRenderPlayer.start(app)).setAccelerator(KeyEvent.VK_B, mask);
		addItem(menu, "menu.file.countNotes", e -> new DiagnosisDialog(app).setVisible(true)).setAccelerator(KeyEvent.VK_D, mask);
		addItem(menu, "menu.file.screenshot", e -> app.copyScreenshot()).setAccelerator(KeyEvent.VK_F2, 0);
		if (!Utils.IS_MAC) {
			addItem(menu, "menu.file.quit", e -> app.stop()).setAccelerator(KeyEvent.VK_Q, mask);
		}
		add(menu);

		// Play
		menu = createMenu("menu.play");
		addItem(menu, "menu.play.stop", e -> app.stopPlaying());
		addItem(menu, "menu.play.unload", e -> app.unloadSequence()).setAccelerator(KeyEvent.VK_W, mask);
		addItem(menu, "menu.play.replay", e -> app.playAgain()).setAccelerator(KeyEvent.VK_R, mask);
		addItem(menu, "menu.play.pause", e -> app.togglePause());
		addItem(menu, "menu.play.skip", e -> app.getRenderer().skip(1000000000L));
		addItem(menu, "menu.play.speed", e -> new PlaySpeedDialog(app).show());
		// The enabled state is decided once, from whether a receiver exists while the menu is
		// being built.
		addItem(menu, "menu.play.reset", e -> app.sendGMReset()).setEnabled(app.getReceiver() != null);
		if (AprilFeatures.isEnabled()) {
			addCheckBox(menu, "menu.play.accelerate", false, this::onAccelerateChange);
		}
		add(menu);

		// View
		menu = createMenu("menu.view");
		var submenu = createMenu("menu.view.showInfo");
		// The type chosen is compared by identity, and a null entry is labelled with the HIDE key.
		addRadioButtons(submenu, true, InfoRenderer.RENDERERS, app.getConfig().render.overlay.info.type,
				type -> "menu.view.showInfo." + (type == null? "HIDE" : type.name),
				type -> app.getConfig().render.overlay.info.type = type);
		submenu.addSeparator();
		addCheckBox(submenu, "menu.view.showInfo.showDuration", app.getConfig().render.overlay.info.showDuration,
				v -> app.getConfig().render.overlay.info.showDuration = v);
		addRadioSubmenu(submenu, "menu.view.showInfo.position", true,
				OverlayOrigin.values(), app.getConfig().render.overlay.info.position,
				origin -> "menu.view.showInfo.position." + origin.name(),
				origin -> app.getConfig().render.overlay.info.position = origin);
		addItem(submenu, "menu.view.showInfo.scale", e -> showInfoScaleDialog());
		menu.add(submenu);

		addNumberOverlaySubmenu(menu, "menu.view.statistics.render", app.getConfig().render.overlay.statistics.render,
				v -> app.getConfig().render.overlay.statistics.render = v);
		addNumberOverlaySubmenu(menu, "menu.view.statistics.midi", app.getConfig().render.overlay.statistics.midi,
				v -> app.getConfig().render.overlay.statistics.midi = v);
		addNumberOverlaySubmenu(menu, "menu.view.statistics.desync", app.getConfig().render.overlay.statistics.desync,
				v -> app.getConfig().render.overlay.statistics.desync = v);
		addCheckBox(menu, "menu.view.opaqueOverlay", app.getConfig().render.overlay.opaque, this::onOpaqueOverlayChange);
		addCheckBox(menu, "menu.view.showMemoryWhileLoading", app.getConfig().render.overlay.loading.showMemoryUsage,
				checked -> app.getConfig().render.overlay.loading.showMemoryUsage = checked);
		submenu = createMenu("menu.view.resize");
		addItem(submenu, "menu.view.resize.warn", null).setEnabled(false);
		// Resize entries are added after the disabled warning item, so they follow it in the
		// submenu.
		createResizeMenu(submenu);
		menu.add(submenu);
		addItem(menu, "menu.view.toggleFullscreen", e -> app.setFullscreen(!app.isFullscreen())).setAccelerator(KeyEvent.VK_F11, 0);
		add(menu);

		// Options
		menu = createMenu("menu.options");
		addItem(menu, "menu.options.limitFps", e -> new FPSLimitDialog(app).show());

		submenu = createMenu("menu.options.renderer");
		// Renderer entries use class simple names as plain text and are not registered for
		// translation.
		addRadioButtons(submenu, false, AbstractMIDIRenderer.getRenderers().toArray(new Class[0]),
			app.getRendererClass(), Class::getSimpleName, type -> app.setRenderer(type));
		// Index 1 inserts the warning after the first renderer entry instead of appending it at
		// the end.
		addItem(submenu, "menu.options.renderer.warn", null, 1).setEnabled(false);
		submenu.addSeparator();
		addItem(submenu, "menu.options.renderer.restart", e -> app.restartRenderer());
		menu.add(submenu);

		addItem(menu, "menu.options.renderInterval", e -> new RenderIntervalDialog(app,
			app.getConfig().render.getRenderInterval(), app.getConfig().render::setRenderInterval)
			.show());
		addItem(menu, "menu.options.resourcepacks", e -> new ResourcePacksDialog(app, app.getResourcePack(), app::setResourcePack));
		addItem(menu, "menu.options.font", e -> new FontChooserDialog(app).setVisible(true));
		// Kept out of menuItems, so translate() leaves this label as it is.
		addUntranslatedItem(menu, "Language...", e -> new LanguageDialog(app).setVisible(true));
		if (AprilFeatures.isEnabled()) {
			addItem(menu, "menu.options.weight", e -> new WeightDialog(app.lang).showAndApply(app));
		}
		add(menu);

		// Game
		if (AprilFeatures.isEnabled()) {
			menu = createMenu("menu.game");
			addItem(menu, "menu.game.activate", e -> app.activateGame());
			addItem(menu, "menu.game.controls", e -> new BlockGameControlsDialog(app).setVisible(true));
			add(menu);
		}

		// Help
		menuHelp = createMenu("menu.help");
		if (!Utils.IS_MAC) {
			addItem(menuHelp, "menu.help.about", e -> new AboutDialog(app).setVisible(true)).setAccelerator(KeyEvent.VK_F1, 0);
		}
		addItem(menuHelp, "menu.help.folder", e -> openUMPFolder());
		addItem(menuHelp, "menu.help.debug", e -> new DebugInformationDialog(app, app.createDebugInfo()).setVisible(true));
		addItem(menuHelp, "menu.help.launch", e -> new Launcher(app).launch()).setAccelerator(KeyEvent.VK_L, mask);

		// Version Display
		menuHelp.addSeparator();
		// Untranslated, so translate() never overwrites the version text.
		addUntranslatedItem(menuHelp, MIDIPlayerApp.VERSION + " (" + MIDIPlayerApp.VERSION_TYPE + ")", null).setEnabled(false);
		// Update Check
		menuUpdateCheck = addItem(menuHelp, "menu.help.update.check", e -> onUpdateClick()).item;
		menuHelp.addSeparator();

		addItem(menuHelp, "menu.help.website", e -> AppUtils.openUrl(MIDIPlayerApp.WEBSITE));
		addItem(menuHelp, "menu.help.manual", e -> AppUtils.openUrl("https://midiplayer.example/ump/manual/"));
		addItem(menuHelp, "menu.help.twitter", e -> AppUtils.openUrl("https://twitter.com/ExampleUser"));
		addItem(menuHelp, "menu.help.discord", e -> new DiscordDialog(app).setVisible(true));
		addItem(menuHelp, "menu.help.github", null).setEnabled(false);
		add(menuHelp);

		// Listener to improve menu quick resize enabled state
		app.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentMoved(ComponentEvent e) { updateQuickResizeItems(); }
		});
	}

	/**
	 * Changes the file name of the "reopen" menu item
	 */
	public void setLastFile(File f) {
		menuFileReopen.setEnabled(f != null && f.isFile());

		if (f != null && f.isFile()) {
			String filename = f.getName();
			final int dot = filename.lastIndexOf('.');
			if (dot == -1) {
				if (filename.length() > 16) {
					filename = filename.substring(0, 16) + "...";
				}
			} else if (dot >= 16) {
				filename = filename.substring(0, 16) + "..." + filename.substring(dot);
			}
			menuFileReopen.setText(app.lang.get("menu.file.reopen.file", filename));
		} else {
			menuFileReopen.setText(app.lang.get("menu.file.reopen"));
		}
	}

	/**
	 * Updates enabled state of common quick resize items, e.g. 1080p, 720p, etc, based on the current monitor size
	 */
	private void updateQuickResizeItems() {
		// Bounds of the device the window currently uses, not of the primary screen.
		final Rectangle currentMonitorSize = app.getGraphicsConfiguration().getDevice()
				.getDefaultConfiguration().getBounds();

		for (int i = 0; i < menuViewResize.length; i++) {
			final Resolution r = Resolution.COMMON_RESOLUTIONS[i];
			// For example, on a 1920x1080 monitor a 2560x1440 entry is disabled while 1280x720
			// stays enabled; in fullscreen every entry is disabled.
			menuViewResize[i].setEnabled(!app.isFullscreen()
					&& r.width <= currentMonitorSize.width && r.height <= currentMonitorSize.height);
		}
	}

	/**
	 * Reapplies each stored key with the current language, then rebuilds the labels that hold
	 * state, since those are not in menuItems or would be reset to bare keys.
	 */
	public void translate() {
		for (MenuItem item : menuItems) {
			item.item.setText(app.lang.get(item.text));
		}

		setLastFile(app.getConfig().files.midi);
		onUpdateChecked(app.getUpdateChecker().getLastFetchedVersion());
	}

	/**
	 * Updates the help menu texts depending on whether an update is available
	 * @param ver {@code null} if there is no update found, or the found version if an update is found
	 */
	public void onUpdateChecked(final UpdateChecker.Version ver) {
		if (ver == null) { // Update NOT found!!
			menuHelp.setText(app.lang.get("menu.help"));
			menuUpdateCheck.setText(app.lang.get("menu.help.update.check"));
		} else {
			// The "(!)" prefix marks both the Help menu and its entry, so an available update is
			// visible without opening the menu.
			menuHelp.setText("(!) " + app.lang.get("menu.help"));
			menuUpdateCheck.setText("(!) " + app.lang.get("menu.help.update.available",
				ver.getLocalizedType(app.lang)));
		}
		// Packed later on the event thread so the open popup resizes to the new, possibly wider,
		// text.
		SwingUtilities.invokeLater(menuHelp.getPopupMenu()::pack);
	}


	// Callbacks //

	private void onAccelerateChange(boolean accelerate) {
		// Only the flag is stored here; the message tells the user it takes effect when playback
		// next starts.
		app.setAccelerate(accelerate);
		app.getThread().addMessage(app.lang.get("alert.settingsApplyOnNextPlay"));
	}

	private void onOpaqueOverlayChange(boolean opaque) {
		app.getConfig().render.overlay.opaque = opaque;
		app.updateOverlayBackground();
	}

	private void openUMPFolder() {
		// Opens the canonical form of the working directory; any failure, including a platform
		// without Desktop support, ends in the error dialog.
		final File f = Utils.createCanonicalFile(".");
		try {
			Desktop.getDesktop().open(f);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(app, app.lang.get("error.fileOpen", f.getAbsolutePath()), "File Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void onUpdateClick() {
		final UpdateChecker updateChecker = app.getUpdateChecker();
		final UpdateChecker.Version lastFetchedVersion = updateChecker.getLastFetchedVersion();

		// A dialog is shown only if a check has finished and found a version; otherwise a new
		// check is started.
		if (updateChecker.haveFetchedUpdates() && lastFetchedVersion != null) {
			// Update is found
			new UpdateCheckerDialog(app).displayVersionFound(lastFetchedVersion).setVisible(true);
		} else {
			// Check now
			app.checkForUpdates(true);
		}
	}


	/**
	 * Creates the quick resize items of the View > Resize menu.
	 * If this changes in the future, make sure to update {@link #menuViewResize}.
	 */
	private void createResizeMenu(JMenu to) {
		menuViewResize = new JMenuItem[Resolution.COMMON_RESOLUTIONS.length];

		for (int i = 0; i < Resolution.COMMON_RESOLUTIONS.length; i++) {
			// A new final local per iteration, so each listener keeps its own resolution.
			final Resolution r = Resolution.COMMON_RESOLUTIONS[i];
			menuViewResize[i] = new JMenuItem(r.toString());
			menuViewResize[i].addActionListener(e -> app.setCanvasSize(r.width, r.height));
			to.add(menuViewResize[i]);
		}
	}


	/**
	 * The slider works in twentieths: values 1..80 map to scales 0.05x..4.0x, and a stored 1.5
	 * starts at 30. The stored scale has to lie in that range so its slider value is valid. The
	 * label function both formats the value and writes it to the config, so values are applied
	 * while the dialog is open. Cancel or closing the dialog restores the value from before.
	 */
	private void showInfoScaleDialog() {
		final float valPrev = app.getConfig().render.overlay.info.getScale();
		// The cast truncates, so 1.53 starts the slider at 30, which is 1.5x.
		final JSlider slider = new JSlider(JSlider.HORIZONTAL, 1, 80, (int) (valPrev * 20));
		final JLabel label = AppUtils.createSliderLabel(slider, v -> {
			final float scale = v / 20f;
			app.getConfig().render.overlay.info.setScale(scale);
			return scale + "x";
		});
		final var panel = new JPanel(new BorderLayout());
		panel.add(label, BorderLayout.AFTER_LINE_ENDS);
		panel.add(slider, BorderLayout.SOUTH);

		if (JOptionPane.showConfirmDialog(app, new Object[] { panel }, "Scale Info",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			app.getConfig().render.overlay.info.setScale(valPrev);
		}
	}


	// Utilities //

	/**
	 * Creates a new {@link JMenu} and adds it to {@link #menuItems}
	 */
	private JMenu createMenu(String name) {
		// Menu titles are registered too, so translate() also relabels the menus themselves.
		final JMenu menu = new JMenu(app.lang.get(name));
		menuItems.add(new MenuItem(menu, name));
		return menu;
	}

	/**
	 * Creates a new menu item that will not be translated when {@link #translate()}
	 * is called in the future
	 */
	private MenuItem addUntranslatedItem(JMenu target, String name, ActionListener listener) {
		// Not added to menuItems, so translate() will not touch its text.
		final JMenuItem jMenuItem = new JMenuItem(name);
		if (listener != null) {
			jMenuItem.addActionListener(listener);
		}
		target.add(jMenuItem);
		return new MenuItem(jMenuItem, name);
	}

	private MenuItem addItem(JMenu target, String name, ActionListener listener) {
		return addItem(target, name, listener, -1);
	}

	private MenuItem addItem(JMenu target, String name, ActionListener listener, int idx) {
		final JMenuItem jMenuItem = new JMenuItem(app.lang.get(name));
		if (listener != null) {
			jMenuItem.addActionListener(listener);
		}
		// An index of -1 appends to the end of the menu.
		target.add(jMenuItem, idx);
		final MenuItem item = new MenuItem(jMenuItem, name);
		menuItems.add(item);
		return item;
	}


	private void addCheckBox(JMenu target, String name, boolean checked, Consumer<Boolean> listener) {
		var checkBox = new JCheckBoxMenuItem(app.lang.get(name));
		checkBox.setSelected(checked);
		// The listener receives the state after the click, not the state before it.
		checkBox.addActionListener(e -> listener.accept(checkBox.isSelected()));
		target.add(checkBox);
		menuItems.add(new MenuItem(checkBox, name));
	}


	private <T> void addRadioButtons(JMenu target, boolean translate, T[] items, T selectedItem,
			Function<T, String> toString, Consumer<T> onChange) {
		// The group makes the buttons mutually exclusive; the listener still fires when the
		// selected button is clicked again.
		final ButtonGroup group = new ButtonGroup();

		for (final T item : items) {
			final String namePath = toString.apply(item);
			final JRadioButtonMenuItem radioButton = new JRadioButtonMenuItem(translate ? app.lang.get(namePath) : namePath);
			radioButton.setSelected(item == selectedItem);
			radioButton.addActionListener(e -> onChange.accept(item));

			target.add(radioButton);
			group.add(radioButton);
			// Only translated buttons are registered, because the others show raw names with no
			// language key.
			if (translate) {
				menuItems.add(new MenuItem(radioButton, namePath));
			}
		}
	}


	private <T extends Enum<T>> void addRadioSubmenu(JMenu target, String name, boolean translateItems,
			T[] items, T selectedItem, Function<T, String> toString, Consumer<T> onChange) {
		// The submenu title is always translated; translateItems affects only its buttons.
		final JMenu submenu = createMenu(name);
		addRadioButtons(submenu, translateItems, items, selectedItem, toString, onChange);
		target.add(submenu);
	}


	private void addNumberOverlaySubmenu(JMenu target, String name, NumberOverlayVisibility selected, Consumer<NumberOverlayVisibility> onChange) {
		final JMenu submenu = createMenu(name);
		// Each visibility constant is labelled with the key "menu.view.showNumber." plus its enum
		// name.
		addRadioButtons(submenu, true, NumberOverlayVisibility.values(), selected,
				v -> "menu.view.showNumber." + v.name(), onChange);
		target.add(submenu);
	}


}
