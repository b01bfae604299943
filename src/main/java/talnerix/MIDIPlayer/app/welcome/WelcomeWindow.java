/*
 * Builds a borderless startup window where the user picks a language and a MIDI synth, sets
 * optional checkboxes and may accept a license before the program starts. The caller sets the show
 * flags through the chained setters and sets the start callback before calling init, because init
 * reads the flags to decide which sections to create. A 16ms Swing timer fades the window in and
 * moves its bounds through four AnimatedNumber values. The panel-switch methods pack to measure a
 * new size and then animate toward it. The next button steps through the license and loading
 * states and finally runs the callback on a new thread, after which the caller reads the choices
 * through the getters.
 */
package talnerix.MIDIPlayer.app.welcome;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.SplashScreen;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.Timer;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.LanguageLoader;
import talnerix.MIDIPlayer.app.LanguagePack;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.animation.AnimatedNumber;
import talnerix.MIDIPlayer.app.animation.Easing;
import talnerix.MIDIPlayer.app.components.HorizontalBar;

public class WelcomeWindow extends JFrame {
	private static final long serialVersionUID = 0L;

	/**
	 * Shared by every add into panel, licensePanel and loadingPanel; addLoading changes its insets
	 * and ipady, which is why init calls it after all option sections are added.
	 */
	private final GridBagConstraints gbc = AppUtils.createVerticalGrid(null);
	/**
	 * Must be set before the next button reaches the loading step, otherwise its listener throws
	 * an AssertionError.
	 */
	private Runnable startCallback;

	/**
	 * The current language; the language list's selection replaces it, and getSelectedLanguage
	 * returns whatever is current.
	 */
	private LanguagePack lang;

	// 250ms fade in
	private long repaintTimeStart;
	/**
	 * Fires every 16ms (about 60 times a second); setVisible(true) starts it and setVisible(false)
	 * stops it, and a second listener added later repaints the loading bar.
	 */
	private final Timer repaintTimer;

	/**
	 * Window bounds driven by the timer; setVisible seeds them from the real bounds, and the
	 * panel-switch methods give them new targets with 250ms easing.
	 */
	private final AnimatedNumber windowX, windowY, windowW, windowH;

	// Options
	private final JPanel panel;

	// >>> Language
	private boolean showLanguage;
	private WelcomeRadio<LanguagePack> langRadio;

	// >>> Synth
	private final JLabel synthLabel;
	/**
	 * Index 0 is always a placeholder whose value is null, meaning no synth; updateLanguage
	 * renames it, and real devices follow it.
	 */
	private final WelcomeRadio<MidiDevice.Info> synthRadio;

	// >>> April Fools
	private boolean showApril;
	private JCheckBox aprilCheck, aprilACheck;

	// >>> Config error
	private boolean showConfigError;
	private JCheckBox configCheck;
	private JLabel configLabel;

	// >>> License
	private boolean showLicense;
	/**
	 * True while the license panel replaces the options panel; the next button, double-click
	 * handler and updateButtonText all branch on it.
	 */
	private boolean isShowingLicense;
	/**
	 * False when the license resource could not be read; updateLanguage then puts a translated
	 * failure message in licenseBody.
	 */
	private boolean licenseLoaded;
	private JPanel licensePanel;
	private JLabel licenseLabel, licenseLabelLink;
	private JTextArea licenseBody;
	private JCheckBox licenseCheck;

	// Loading
	private boolean isShowingLoading;
	private final JPanel loadingPanel;
	private final JLabel loadingLabel;
	private final HorizontalBar loadingBar;

	// Next button
	private final JButton btnNext;

	/**
	 * Creates only the components every configuration needs; the optional sections are built later
	 * by init according to the show flags.
	 */
	public WelcomeWindow(LanguagePack lang) {
		super("Welcome to ようこそUMP!");

		this.lang = lang;

		windowX = new AnimatedNumber(0);
		windowY = new AnimatedNumber(0);
		windowW = new AnimatedNumber(0);
		windowH = new AnimatedNumber(0);

		// Create window.
		setUndecorated(true);

		// Start fully transparent; the repaint timer fades the window in.
		setOpacitySilent(0);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().setBackground(Color.BLACK);

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				setVisible(false);
				// Closing the welcome window ends the whole JVM, not only this window.
				System.exit(0);
			}
		});

		// Let Enter key press the "Start" (continue) button.
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
			"umpWelcomeNext"
		);
		getRootPane().getActionMap().put("umpWelcomeNext", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The anonymous action reads btnNext when Enter is pressed, so the field being
				// assigned later in the constructor causes no problem.
				btnNext.doClick();
			}
		});

		// Create options panel.
		panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);

		// Header panel.
		WelcomePanel welcome = new WelcomePanel();

		// Popup menu to terminate the application.
		JPopupMenu popup = new JPopupMenu();

		JMenuItem popupItemTerminate = new JMenuItem("Terminate");
		popupItemTerminate.addActionListener(e -> {
			setVisible(false);
			dispose();
			System.exit(0);
		});
		popup.add(popupItemTerminate);

		welcome.setComponentPopupMenu(popup);

		// A timer to animate all window elements.
		repaintTimer = new Timer(16, e -> {
			// Animate opacity over time.
			int t = (int)(System.currentTimeMillis() - repaintTimeStart);

			welcome.repaint();

			boolean xChanged = windowX.update();
			boolean yChanged = windowY.update();
			boolean wChanged = windowW.update();
			boolean hChanged = windowH.update();
			// Bounds are only set when an animated value actually moved, so idle ticks cost just
			// the header repaint and opacity call.
			if (xChanged || yChanged) setLocation((int)windowX.getValue(), (int)windowY.getValue());
			if (wChanged || hChanged) setSize((int)windowW.getValue(), (int)windowH.getValue());

			setOpacitySilent(Math.min(1f, t / 250f));
		});
		repaintTimer.setRepeats(true);

		// >>> Language selector
		// Note - this isn't added to the options panel here.
		// That only happens in init if showLanguage is true.

		// >>> Synth selector
		synthLabel = AppUtils.colorLabel(AppUtils.centerLabel(new JLabel()), Color.WHITE);

		synthRadio = new WelcomeRadio<>();
		// Keeps index 0 reserved so addSynths appends devices after it.
		synthRadio.addItem(" ", null);  // overwritten later
		synthRadio.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Double-click acts like pressing the next button.
				if (e.getClickCount() == 2 && !isShowingLicense && !isShowingLoading) btnNext.doClick();
			}
		});

		// >>> Next button
		btnNext = new JButton();
		btnNext.addActionListener(e -> {
			// Once loading has begun, further clicks and Enter presses do nothing; the button is
			// also disabled by showLoadingPanel.
			if (isShowingLoading) return;

			// With a license, the first click opens the license panel; on that panel an unticked
			// box makes the click act as Back, and a ticked box falls through to start. Without a
			// license the first click starts.
			if (showLicense) {
				if (!isShowingLicense) {
					showLicensePanel(true);
					return;
				} else {
					// "Back" button.
					if (!licenseCheck.isSelected()) {
						showLicensePanel(false);
						return;
					}
				}
			}

			// Remove all elements and show loading text.
			// This will disable the button, preventing further clicks.
			showLoadingPanel(true);

			if (startCallback == null) {
				throw new AssertionError("WelcomeWindow.startCallback somehow became null. This is a bug!");
			}

			// Run the start callback on its own thread.
			new Thread(startCallback, "UMP Startup").start();
		});

		// >>> Loading panel (no options visible)
		loadingPanel = new JPanel(new GridBagLayout());
		loadingPanel.setOpaque(false);

		loadingLabel = AppUtils.colorLabel(AppUtils.centerLabel(new JLabel()), Color.WHITE);

		loadingBar = new HorizontalBar(2, -1);
		loadingBar.setForeground(Utils.GREEN);

		// A second listener on the same timer, so the bar only repaints while the loading panel is
		// showing.
		repaintTimer.addActionListener(e -> {
			if (isShowingLoading) loadingBar.repaint();
		});

		// Add header panel.
		add(welcome, BorderLayout.NORTH);

		// Add options panel.
		add(panel, BorderLayout.CENTER);

		// Add button panel.
		add(btnNext, BorderLayout.SOUTH);
	}

	public void setStartCallback(Runnable startCallback) {
		this.startCallback = startCallback;
	}

	@Override
	public void setVisible(boolean b) {
		if (b) {
			SplashScreen splash = SplashScreen.getSplashScreen();

			windowX.setValue(getX());
			// With a splash screen, the window's Y starts at the splash's top and the next line
			// retargets it to the real Y over 1000ms, so a window at y=400 slides from a splash at
			// y=300 down to 400.
			windowY.setValue(splash == null ? getY() : splash.getBounds().y);
			windowY.setValue(getY(), 1000);
			windowW.setValue(getWidth());
			windowH.setValue(getHeight());

			repaintTimeStart = System.currentTimeMillis();
			repaintTimer.start();
		} else {
			repaintTimer.stop();
		}

		super.setVisible(b);
	}

	private void setOpacitySilent(float opacity) {
		try {
			// Frame.setOpacity throws UnsupportedOperationException where translucency is
			// unsupported; the window then simply stays opaque and skips the fade.
			setOpacity(opacity);
		} catch (UnsupportedOperationException ex) {}
	}

	//#region Visible options

	public boolean getShowLanguage() { return showLanguage; }

	public LanguagePack getSelectedLanguage() { return lang; }

	public WelcomeWindow setShowLanguage(boolean showLanguage) {
		this.showLanguage = showLanguage;
		return this;
	}

	public WelcomeWindow setShowApril(boolean showApril) {
		this.showApril = showApril;
		return this;
	}

	/**
	 * The showApril test runs first, so aprilCheck, which only addApril creates, is read only when
	 * that section was added.
	 */
	public boolean isAprilEnabled() { return showApril && aprilCheck.isSelected(); }

	public boolean isAprilAEnabled() {
		return isAprilEnabled() && aprilACheck.isSelected();
	}

	public MidiDevice.Info getSelectedSynth() {
		// Returns null while the placeholder at index 0 is selected; init selects index 0 so there
		// is always a selection.
		return synthRadio.getSelectedValue().getValue();
	}

	public boolean getShowConfigError() { return showConfigError; }

	public boolean isConfigBackupSelected() {
		// Like isAprilEnabled, configCheck is only read when its section was added.
		return showConfigError && configCheck.isSelected();
	}

	public WelcomeWindow setShowConfigError(boolean showConfigError) {
		this.showConfigError = showConfigError;
		return this;
	}

	public boolean getShowLicense() { return showLicense; }

	public WelcomeWindow setShowLicense(boolean showLicense) {
		this.showLicense = showLicense;
		return this;
	}

	//#endregion

	//#region Initialization

	public void init() {
		// Add options.
		if (showLanguage) addLanguages();
		// The synth list is always added; the other sections depend on their flags, and call order
		// sets their vertical order in the panel.
		addSynths();
		if (showApril) addApril();
		if (showConfigError) addConfigError();
		if (showLicense) addLicense();

		// Add loading screen.
		addLoading();

		// Initial language update - sets texts and fonts of all language-dependent components.
		updateLanguage();

		// Set selection.
		if (showLanguage) {
			String active = lang.getName();
			// Falls back to the first language if no pack's name matches the active one.
			langRadio.setSelectedIndex(0);

			// Locate and select the active language.
			int l = langRadio.getModel().getSize();
			for (int i = 0; i < l; i++) {
				if (active.equals(langRadio.getModel().getElementAt(i).getValue().getName())) {
					langRadio.setSelectedIndex(i);
					break;
				}
			}
		}
		// Selects the no-synth placeholder; selectSynth can change this afterwards, once init has
		// filled the list.
		synthRadio.setSelectedIndex(0);

		// Fix sizing.
		pack();
	}

	private void addLanguages() {
		langRadio = new WelcomeRadio<>();

		// A LinkedHashMap keeps the loader's iteration order, so the list order follows it.
		LinkedHashMap<String, LanguagePack> packs = LanguageLoader.loadAllPacks();
		packs.values().forEach(lang -> {
			langRadio.addItem(lang.getLanguageName(), lang);
		});

		langRadio.addListSelectionListener(e -> {
			// Update language when user changes selection.
			lang = langRadio.getSelectedValue().getValue();
			updateLanguage();
		});

		panel.add(AppUtils.colorLabel(AppUtils.centerLabel(new JLabel("Select Language")), Color.WHITE), gbc);
		panel.add(createScrollRadio(langRadio), gbc);
	}

	private void addSynths() {
		MidiDevice.Info[] synths = MidiSystem.getMidiDeviceInfo();

		// Add every MIDI device that accepts receivers.
		for (int i = 0; i < synths.length; i++) {
			try {
				MidiDevice device = MidiSystem.getMidiDevice(synths[i]);
				// getMaxReceivers returns 0 for devices that take no MIDI input, which are
				// skipped; -1 means unlimited and such devices are kept.
				if (device.getMaxReceivers() == 0) continue;
				synthRadio.addItem(synths[i].getName(), synths[i]);
			} catch (MidiUnavailableException ex) {
				// An unavailable device is logged and left out of the list.
				System.err.println("MIDI Device " + synths[i].getName() + " was unavailable: " + ex);
			}
		}

		panel.add(synthLabel, gbc);
		panel.add(createScrollRadio(synthRadio), gbc);
	}

	public void selectSynth(String synthName) {
		synthRadio.selectItemByName(synthName);
	}

	private static JScrollPane createScrollRadio(WelcomeRadio<?> radio) {
		JScrollPane scroll = new JScrollPane(radio,
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
		);
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		scroll.setBorder(null);

		// Limit the list height to 100px.
		Dimension size = radio.getPreferredSize();
		// A list preferring 160px is shown in a 100px viewport with a scrollbar; shorter lists
		// keep their own height.
		size.height = Math.min(100, size.height);
		scroll.setPreferredSize(size);

		// Scroll in blocks of 20px.
		scroll.getVerticalScrollBar().setBlockIncrement(20);
		return scroll;
	}

	private void addApril() {
		// April fools!
		aprilCheck = new JCheckBox("April fools?");
		aprilCheck.setOpaque(false);
		aprilCheck.setForeground(Color.WHITE);
		aprilCheck.addActionListener(e -> {
			boolean on = aprilCheck.isSelected();
			// The second checkbox appears only when the first is ticked and the language contains
			// "_a"; pack resizes the window for the row appearing or vanishing.
			aprilACheck.setVisible(on && lang.contains("_a"));
			pack();
		});
		panel.add(aprilCheck, gbc);

		aprilACheck = new JCheckBox();
		aprilACheck.setVisible(false);  // hidden until April fools is enabled
		aprilACheck.setOpaque(false);
		aprilACheck.setForeground(Color.WHITE);
		panel.add(aprilACheck, gbc);
	}

	private void addConfigError() {
		configLabel = AppUtils.colorLabel(new JLabel(), Utils.RED);
		// Starts ticked, so backing up the config is the default choice.
		configCheck = new JCheckBox("", true);
		configCheck.setOpaque(false);
		configCheck.setForeground(Color.WHITE);
		panel.add(configLabel, gbc);
		panel.add(configCheck, gbc);
	}

	private void addLicense() {
		String license;

		try (BufferedReader br = new BufferedReader(new InputStreamReader(
			getClass().getResourceAsStream("/LICENSE.txt"),
			StandardCharsets.UTF_8
		))) {
			// Lines are joined with "\n", dropping the final line terminator.
			license = br.lines().collect(Collectors.joining("\n"));
			licenseLoaded = true;
		} catch (Exception ex) {
			System.err.println("Could not read license file - " + ex);

			// updateLanguage shows a failure message in place of the license.
			license = "";
			licenseLoaded = false;
		}

		licensePanel = new JPanel(new GridBagLayout());
		licensePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		licensePanel.setOpaque(false);

		licenseLabel = new JLabel();
		licenseLabel.setForeground(Color.WHITE);

		licenseBody = new JTextArea(license);
		licenseBody.setBackground(Color.DARK_GRAY);
		licenseBody.setForeground(Color.WHITE);

		// Scroll the license in a fixed-size box.
		JScrollPane licenseScroll = new JScrollPane(licenseBody);
		licenseScroll.setBorder(null);
		// Preferred and minimum sizes are both 400x200 so the grid layout cannot shrink the text
		// box.
		licenseScroll.setPreferredSize(new Dimension(400, 200));
		licenseScroll.setMinimumSize(new Dimension(400, 200));

		// Also a link to the license online.
		licenseLabelLink = new JLabel();
		licenseLabelLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		licenseLabelLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				AppUtils.openUrl("https://midiplayer.example/ump/license.html");
			}
		});

		licenseCheck = new JCheckBox();
		licenseCheck.setOpaque(false);
		licenseCheck.setForeground(Color.WHITE);
		// Ticking or unticking switches the button between Start and Back.
		licenseCheck.addActionListener(e -> updateButtonText());

		licensePanel.add(licenseLabel, gbc);
		licensePanel.add(licenseScroll, gbc);
		licensePanel.add(licenseLabelLink, gbc);
		licensePanel.add(licenseCheck, gbc);
	}

	private void addLoading() {
		// Add loading text.
		gbc.insets.set(30, 0, 0, 0);
		loadingPanel.add(loadingLabel, gbc);

		// Add loading bar.
		gbc.ipady = 1;
		gbc.insets.set(5, 10, 35, 10);
		loadingPanel.add(loadingBar, gbc);

		// Reset GridBagConstraints for continued normal panel object use.
		gbc.ipady = 0;
		gbc.insets.top = 0;
	}

	//#endregion

	//#region Update UI

	private void showLicensePanel(boolean show) {
		isShowingLicense = show;

		Dimension size = getSize();

		// Swaps the centre panel, packs to learn the new size, then restores the old size so the
		// timer can animate the change.
		remove(show ? panel : licensePanel);
		add(show ? licensePanel : panel, BorderLayout.CENTER);
		pack();

		Dimension sizeNew = getSize();
		setSize(size);
		// Shifting by half the size change keeps the window centred: growing 300px to 400px wide
		// moves x left by 50. The target is based on the next value rather than the current frame.
		windowX.setValue(windowX.getNextValue() - (sizeNew.width - size.width) / 2, 250, Easing::easeOutQuart);
		windowY.setValue(windowY.getNextValue() - (sizeNew.height - size.height) / 2, 250, Easing::easeOutQuart);
		windowW.setValue(sizeNew.width, 250, Easing::easeOutQuart);
		windowH.setValue(sizeNew.height, 250, Easing::easeOutQuart);

		updateButtonText();
	}

	private void showLoadingPanel(boolean show) {
		isShowingLoading = show;

		Dimension size = getSize();

		// Removes whichever of the options or license panel is showing; hiding the loading panel
		// always brings back the options panel.
		remove(show ? (isShowingLicense ? licensePanel : panel) : loadingPanel);
		add(show ? loadingPanel : panel, BorderLayout.CENTER);
		pack();

		Dimension sizeNew = getSize();
		setSize(size);
		windowX.setValue(windowX.getNextValue() - (sizeNew.width - size.width) / 2, 250, Easing::easeOutQuart);
		windowY.setValue(windowY.getNextValue() - (sizeNew.height - size.height) / 2, 250, Easing::easeOutQuart);
		windowW.setValue(sizeNew.width, 250, Easing::easeOutQuart);
		windowH.setValue(sizeNew.height, 250, Easing::easeOutQuart);

		// Disabling the button is what stops further clicks once loading starts.
		btnNext.setEnabled(!show);
	}

	private void updateLanguage() {
		// Update GUI preferred font for the current language.
		AppUI.setFont(Utils.findFirstInstalledFont(lang, "SansSerif"));

		// Apply the new fonts to the language-dependent components.
		updateFont();

		// April text.
		if (showApril) {
			// Hide the checkbox if lang doesn't support April fools.
			boolean supported = lang.contains("_a");
			aprilACheck.setVisible(supported && aprilCheck.isSelected());
			aprilACheck.setText(lang.substitute(lang.get("welcome.a")));
			pack();
		}

		// Synth text.
		synthLabel.setText(lang.get("welcome.synth"));
		// Renames the placeholder item in place; the list is repainted because it does not see
		// this change by itself.
		synthRadio.getItem(0).setName(lang.get("welcome.synth.none"));
		synthRadio.repaint();

		// Config error.
		if (showConfigError) {
			configLabel.setText(lang.get("welcome.configError"));
			configCheck.setText(lang.get("welcome.backupConfig"));
		}

		// License.
		if (showLicense) {
			licenseLabel.setText(lang.getHtml("welcome.license", MIDIPlayerApp.VERSION, "UMP License 2.0"));
			// The language text is HTML-escaped before being wrapped in the underline markup, so
			// characters such as < in a translation cannot break it.
			licenseLabelLink.setText("<html><u style=\"color: #1188ff;\">" + Utils.escapeHtmlSimple(lang.get("welcome.license.online")) + "</u></html>");
			licenseCheck.setText(lang.get("welcome.license.accept"));

			// Set the body text of the license's JTextArea to a failure message if loading of
			// the license failed. See addLicense for more information.
			if (!licenseLoaded) licenseBody.setText(lang.get("welcome.license.loadFailed"));
		}

		// Loading text.
		loadingLabel.setText(lang.get("welcome.starting"));

		// Update button text.
		updateButtonText();

		// Update window size.
		pack();
	}

	private void updateFont() {
		Font f = AppUI.getFont(AppUI.LabelFont.BODY);
		Font fs = AppUI.getFont(AppUI.LabelFont.INPUT);

		synthLabel.setFont(f);
		loadingLabel.setFont(f);
		btnNext.setFont(fs);
		if (showConfigError) {
			configLabel.setFont(f);
			configCheck.setFont(fs);
		}
		if (showLicense) {
			licenseLabel.setFont(f);
			licenseLabelLink.setFont(f);
			licenseCheck.setFont(fs);
		}
	}

	/**
	 * No license gives Start; license not yet shown gives Next; on the license panel, a ticked box
	 * gives Start and an unticked one Back.
	 */
	private void updateButtonText() {
		// Figure out which button should be showing, based on multiple conditions.
		btnNext.setText(lang.get(
			showLicense
			? (isShowingLicense
				? (licenseCheck.isSelected() ? "welcome.start" : "welcome.back")
				: "welcome.next"
			)
			: "welcome.start"
		));
	}

	//#endregion
}
