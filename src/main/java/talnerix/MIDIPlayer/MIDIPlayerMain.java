/*
 * Starts the player: it parses the command line, prints help or version text and exits early if
 * asked, registers the built-in renderers, moves old files into place and loads the config. It
 * then queues runGUI on the Swing event thread, where a welcome window is shown. That window's
 * start callback, welcomeCallback, applies the user's choices and starts MIDIPlayerApp. The three
 * static fields are set in main before runGUI is queued, and runGUI and welcomeCallback only read
 * or update them after that point.
 */
package talnerix.MIDIPlayer;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.AprilFeatures;
import talnerix.MIDIPlayer.app.LanguageLoader;
import talnerix.MIDIPlayer.app.LanguagePack;
import talnerix.MIDIPlayer.app.LaunchOptions;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.welcome.WelcomeWindow;
import talnerix.MIDIPlayer.config.MIDIPlayerConfigFile;
import talnerix.MIDIPlayer.render.renderer.AbstractMIDIRenderer;
import talnerix.MIDIPlayer.render.renderer.DefaultMIDIRenderer;
import talnerix.MIDIPlayer.render.renderer.HexMIDIRenderer;
import talnerix.MIDIPlayer.render.renderer.HorizontalMIDIRenderer;
import talnerix.MIDIPlayer.render.renderer.KeyMIDIRenderer;
import talnerix.MIDIPlayer.render.renderer.PushingDefaultMIDIRenderer;
import talnerix.MIDIPlayer.render.renderer.TickBasedDefaultMIDIRenderer;

/**
 * The entry point of Ultralight MIDIPlayer
 */
public class MIDIPlayerMain {
    /**
     * Parsed once in main and later handed to MIDIPlayerApp when the welcome window's start
     * callback runs.
     */
    private static LaunchOptions launchOptions;
    private static MIDIPlayerConfigFile configFile;
    /**
     * True when reading or converting the config threw. The welcome window then shows its language
     * chooser and a config-error section that offers a backup.
     */
    private static boolean configLoadFailed;

    public static void main(String[] args) {
        // Parse argument
        try {
            // A parse error prints only the exception message and ends the process with status 1,
            // before any GUI or config work.
            launchOptions = LaunchOptions.parse(args);
        } catch (IllegalArgumentException ex) {
            System.err.println(ex.getMessage());
            System.exit(1);
            return;
        }

        // Show help
        if (launchOptions.showHelp) {
            // Help and version output return from main before renderers, config or the GUI are
            // touched.
            System.out.println("Usage: java -jar MIDIPlayer.jar [options] [[--] <midi_file>]");
            System.out.println();
            System.out.println("Options:");
            System.out.println("      --april           Force enable April features");
            System.out.println("      --no-april        Disable April features");
            System.out.println("  -h, --help            Show this help and exit");
            System.out.println("      --version         Show version information and exit");
            return;
        }

        // Show version
        if (launchOptions.showVersion) {
            System.out.println("Ultralight MIDIPlayer " + MIDIPlayerApp.VERSION + " (" + MIDIPlayerApp.VERSION_TYPE + ")");
            return;
        }

        // Warning for 32bit Java on 64bit Windows
        if (System.getenv("PROCESSOR_ARCHITEW6432") != null) {
            // Windows sets PROCESSOR_ARCHITEW6432 only for a 32-bit process running on 64-bit
            // Windows, so this notice is printed only in that case.
            System.out.println();
            System.out.println("Your PC seems to be running 64bit Windows, but with 32bit Java!");
            System.out.println("You can install 64bit Java, which allows you to allocate more memory to UMP.");
            System.out.println();
            System.out.println("Get the installer: https://www.java.com/en/download/manual.jsp");
            System.out.println("                   (Select \"Windows Offline (64-bit)\")");
            System.out.println();
        }

        // For April only
        AprilFeatures.checkDate();
        // The order sets precedence. The date check runs first, --april then forces the period on,
        // and --no-april runs last, so it wins when both flags are given.
        if (launchOptions.april) AprilFeatures.forceSetIsInPeriod(true);
        if (launchOptions.disableApril) AprilFeatures.forceSetIsInPeriod(false);

        // Hack menu bar
        System.setProperty("apple.laf.useScreenMenuBar", "true");

        // Bind built-in renderers
        AbstractMIDIRenderer.registerRenderer(DefaultMIDIRenderer.class);
        // Only these renderers are registered at startup. PushingDefaultMIDIRenderer is added
        // later in welcomeCallback, and only when April features end up enabled.
        AbstractMIDIRenderer.registerRenderer(TickBasedDefaultMIDIRenderer.class);
        AbstractMIDIRenderer.registerRenderer(KeyMIDIRenderer.class);
        AbstractMIDIRenderer.registerRenderer(HorizontalMIDIRenderer.class);
        AbstractMIDIRenderer.registerRenderer(HexMIDIRenderer.class);

        // Move old files into the config folder
        migrateFiles();

        // Load config
        configLoadFailed = false;
        try {
            // Any exception from loading falls back to defaults instead of stopping startup.
            configFile = new MIDIPlayerConfigFile(MIDIPlayerApp.CONFIG_FILE);
            configFile.load();
        } catch (Exception ex) {
            // The reset leaves default values, so runGUI and welcomeCallback can still read
            // settings such as font, language and synth. The flag lets the user back up the
            // unreadable file later.
            configFile.reset();
            configLoadFailed = true;
            System.err.println("Failed to load or convert config, UMP will later ask you to backup config before resetting to default - " + ex);
        }

        // Run GUI
        SwingUtilities.invokeLater(MIDIPlayerMain::runGUI);
    }

    /**
     * Migration runs only when config.yml exists in the working directory and the new config file
     * does not. Language files are moved only in that same case. Each failed move is printed and
     * skipped, so one failure does not stop the rest.
     */
    private static void migrateFiles() {
        // Migrate old files to new place (to `config` folder)
        {
            File oldConfigFile = new File("config.yml");
            if (oldConfigFile.exists() && !MIDIPlayerApp.CONFIG_FILE.exists()) {
                MIDIPlayerApp.CONFIG_FOLDER.mkdirs();
                try {
                    Files.move(oldConfigFile.toPath(), MIDIPlayerApp.CONFIG_FILE.toPath());
                } catch (IOException ex) {
                    System.err.println("Failed to move config file to new location - " + ex);
                }

                // Move lang files
                MIDIPlayerApp.LANG_FOLDER.mkdirs();
                // The extension is matched case-insensitively, so "en.LANG" is moved too.
                // listFiles returns null if the directory cannot be listed, which is why the array
                // is checked.
                File[] langFiles = Utils.createCanonicalFile("./").listFiles((dir, name) -> name.toLowerCase().endsWith(".lang"));
                if (langFiles != null) {
                    for (File langFile : langFiles) {
                        try {
                            Files.move(langFile.toPath(), new File(MIDIPlayerApp.LANG_FOLDER, langFile.getName()).toPath());
                        } catch (IOException ex) {
                            System.err.println("Failed to move language file " + langFile.getName() + " to new location - " + ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the current config next to the working directory as config_backup_ followed by
     * today's date in yyyy_MM_dd form. If that name is taken it tries _1, _2 and so on. For
     * example, when the plain name and _1 already exist, the copy is written as _2.yml.
     */
    private static void backupConfig() throws IOException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
        String filename = "config_backup_" + sdf.format(new Date());
        File backup = Utils.createCanonicalFile(filename + ".yml");
        if (backup.exists()) {
            int i = 1;
            while (true) {
                backup = new File(filename + "_" + i + ".yml");
                if (!backup.exists()) break;
                i++;
            }
        }
        Files.copy(MIDIPlayerApp.CONFIG_FILE.toPath(), backup.toPath());
    }

    /**
     * Runs on the Swing event thread, queued by main after the config has been loaded or reset.
     */
    private static void runGUI() {
        // Set look and feel
        try {
            // If the system look and feel cannot be set, the default Swing look and feel stays in
            // place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | UnsupportedLookAndFeelException | IllegalAccessException | InstantiationException ex) {
            // Ignored
        }

        // Initialize UI
        AppUI.initialize();
        if (configFile.getConfig().ui.font != null) AppUI.setFont(configFile.getConfig().ui.font);

        // Disable dynamic layout while resizing
        Toolkit.getDefaultToolkit().setDynamicLayout(false);

        // Load language
        LanguagePack lang = new LanguagePack("");
        LanguageLoader.loadLanguageWithFallbackInto(lang, configFile.getConfig().language);

        // Prepare welcome dialog
        WelcomeWindow welcome = new WelcomeWindow(lang);
        // The language chooser appears on a first run (no config file), after a failed load, or
        // during the April period. The license is shown on a first run or when the loaded config
        // was converted.
        welcome.setShowLanguage(!configFile.exists() || configLoadFailed || AprilFeatures.isInAprilPeriod());
        welcome.setShowApril(AprilFeatures.isInAprilPeriod());
        welcome.setShowLicense(!configFile.exists() || configFile.isConverted());
        welcome.setShowConfigError(configLoadFailed);
        // Runs welcomeCallback when the user presses start in the welcome window.
        welcome.setStartCallback(() -> welcomeCallback(welcome));
        welcome.init();
        welcome.selectSynth(configFile.getConfig().midi.synth);

        // Show welcome window
        welcome.setLocationRelativeTo(null);
        welcome.setVisible(true);
    }

    private static void welcomeCallback(WelcomeWindow welcome) {
        // A backup is made only when the error section was shown and the user ticked the backup
        // option. A failed backup is printed and startup continues.
        if (welcome.getShowConfigError() && welcome.isConfigBackupSelected()) {
            try {
                backupConfig();
                System.out.println("Config backup created!");
            } catch (Exception ex) {
                System.err.println("Failed to backup broken config - " + ex);
            }
        }
        if (welcome.getShowLanguage()) {
            LanguagePack pack = welcome.getSelectedLanguage();
            // The chosen language is stored and saved only when the chooser was visible. A save
            // error is printed but does not stop the app from starting.
            configFile.getConfig().language = pack.getName();

            // Save config
            try {
                configFile.save();
            } catch (Exception ex) {
                System.err.println("Failed to save config - " + ex);
            }
        }

        // Set April stuff
        AprilFeatures.setEnabled(welcome.isAprilEnabled());
        // These are taken from the welcome window's April options, not from the launch flags.
        AprilFeatures.setA(welcome.isAprilAEnabled());

        // Register pushing renderer
        if (AprilFeatures.isEnabled()) AbstractMIDIRenderer.registerRenderer(PushingDefaultMIDIRenderer.class);

        // The welcome window applied the language's font. The main window uses the configured
        // one, and a first run takes the language's font as the configured one.
        if (configFile.getConfig().ui.font == null) configFile.getConfig().ui.font = AppUI.getFontFamily();
        else AppUI.setFont(configFile.getConfig().ui.font);

        // Init the app
        MIDIPlayerApp app = new MIDIPlayerApp(launchOptions, configFile);
        // The second argument hides and disposes the welcome window. When it runs is decided by
        // MIDIPlayerApp.start.
        app.start(welcome.getSelectedSynth(), () -> {
            // Dispose welcome dialog
            welcome.setVisible(false);
            welcome.dispose();
        });
    }
}
