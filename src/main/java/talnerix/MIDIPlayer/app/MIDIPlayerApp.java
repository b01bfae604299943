/*
 * Main player window and its lifecycle: the constructor wires a single canvas with key,
 * mouse-move, resize and drop listeners, and start() then applies config (language, fonts, FPS
 * limit, resource pack) and opens the chosen MIDI device before handing the rest to startGUI() on
 * the event thread. startGUI() builds the menu and double buffer and starts the render thread. A
 * file load runs on its own loader thread and ends in play(), which reinitialises the renderer.
 * Renderer swaps, resizes, fullscreen switches, screenshots and playback start all hold the render
 * thread's rendererLock, so they never overlap one another or other work done under that lock.
 * stop() cancels loading, joins the render and MIDI threads, and close() then frees the device,
 * saves the config and disposes the window.
 */
package talnerix.MIDIPlayer.app;

import com.formdev.flatlaf.extras.FlatDesktop;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipException;

import javax.imageio.ImageIO;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.SysexMessage;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.animation.AutoAnimatedNumber;
import talnerix.MIDIPlayer.app.animation.Easing;
import talnerix.MIDIPlayer.app.diagnosis.DiagnosisDialog;
import talnerix.MIDIPlayer.app.dialogs.AboutDialog;
import talnerix.MIDIPlayer.app.dialogs.ErrorDialog;
import talnerix.MIDIPlayer.app.dialogs.UpdateCheckerDialog;
import talnerix.MIDIPlayer.config.ConfigUtils;
import talnerix.MIDIPlayer.config.MIDIPlayerConfig;
import talnerix.MIDIPlayer.config.MIDIPlayerConfigFile;
import talnerix.MIDIPlayer.midi.AbstractMIDILoader;
import talnerix.MIDIPlayer.midi.MIDILoader;
import talnerix.MIDIPlayer.midi.MIDILoaderMultithreaded;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.midi.events.TempoEvent;
import talnerix.MIDIPlayer.render.RenderUtils;
import talnerix.MIDIPlayer.render.renderer.AbstractMIDIRenderer;
import talnerix.MIDIPlayer.render.renderer.BlockGameRenderer;
import talnerix.MIDIPlayer.render.renderer.DefaultMIDIRenderer;
import talnerix.MIDIPlayer.render.renderer.PushingDefaultMIDIRenderer;
import talnerix.MIDIPlayer.resourcepack.DefaultResourcePack;
import talnerix.MIDIPlayer.resourcepack.ResourcePack;

/**
 * A JFrame whose only content is the canvas; in fullscreen on platforms other than macOS, the menu
 * bar is moved into the layered pane above that canvas.
 */
public class MIDIPlayerApp extends JFrame {
	private static final long serialVersionUID = 1L;
	
	//バージョン
	public static final String VERSION = Optional.ofNullable(MIDIPlayerApp.class.getPackage().getImplementationVersion()).orElse("1.?");
	public static final String VERSION_TYPE = Optional.ofNullable(MIDIPlayerApp.class.getPackage().getImplementationTitle()).orElse("unknown");
	public static final int CONFIG_VERSION = 3;
	
	//パス
	public static final File CONFIG_FOLDER = Utils.createCanonicalFile("config/");
	
	public static final File CONFIG_FILE = new File(CONFIG_FOLDER, "config.yml");
	public static final File LANG_FOLDER = Utils.createCanonicalFile("lang/");
	public static final int PACK_FORMAT = 1;
	
	//ライセンス
	public static final String LICENSE = "UMP License 2.0";
	
	//リンク
	public static final String WEBSITE = "https://midiplayer.example/ump/";
	
	//その他定数
	public static final int MIN_WIDTH = 128;
	/**
	 * These bounds are checked against the screen's display mode in setFullscreen(); a mode
	 * outside them is refused with a message.
	 */
	public static final int MIN_HEIGHT = 200;
	public static final int MAX_WIDTH = 16384;
	public static final int MAX_HEIGHT = 16384;
	
	//コンポーネント
	private final LaunchOptions launchOptions;
	private final MIDIPlayerConfigFile configFile;
	private final MIDIPlayerConfig config;
	/**
	 * Also receives key events, since the canvas is focusable and the key listener is attached to
	 * it.
	 */
	final KeyHandler keyHandler;
	private MIDIPlayerMenu menu;
	/**
	 * Animated y position of the menu bar while fullscreen: 0 shows it, minus the menu height
	 * hides it above the screen.
	 */
	private final AutoAnimatedNumber fullscreenMenuY;
	public final LanguagePack lang = new LanguagePack("en");
	private MidiDevice device;
	private Receiver receiver; 
	private AbstractMIDIRenderer renderer;
	private Canvas canvas;
	BufferStrategy strategy;
	/**
	 * Progress of the loader that is currently running, or null when idle; the loader thread
	 * clears it only if it still points at its own loader.
	 */
	Progress prog;
	/**
	 * True while a load is in flight; it is read and reset under this frame's monitor, matching
	 * the synchronized load().
	 */
	boolean loading;

	//レンダー
	private RenderThread thread;
	/**
	 * The single on-screen resize notice, reused while it is still showing so repeated resizes
	 * don't stack messages.
	 */
	private RenderThread.Message resizeMessage;
	MIDIThread threadMidi;
	/**
	 * Chosen priority for the render thread; start() sets it to true, which means maximum
	 * priority.
	 */
	private boolean threadPriority;
	/**
	 * Set once startGUI() has started the render thread; until then setCanvasSize() ignores resize
	 * events, because the renderer lock lives on that thread.
	 */
	private boolean isStarted;
	
	//April Features
	private Timer afTimer;
	private boolean afAccelerate;
	
	//パフォーマンス測定
	public final PlaybackPerformance performance = new PlaybackPerformance();
	
	//リソース
	private File resourcePacksFolder;
	private ResourcePack resourcePack;
	private UpdateChecker updateChecker;
	
	//GUI関連
	public final JFileChooser fcOpenMIDI = new JFileChooser();
	private boolean isFullscreenMenuVisible;
	
	//時間に関わる変数
	private int lastCanvasWidth, lastCanvasHeight;
	private int fpsLimit;
	/**
	 * Milliseconds per frame derived from fpsLimit; 0 when there is no limit.
	 */
	double fpsLimitWait;
	/**
	 * Kept within 0.01 to 100 by setSpeed().
	 */
	private float speed = 1.0f;
	
	//その他
	private Class<? extends AbstractMIDIRenderer> clsRenderer;
	/**
	 * True while the bundled game sequence is playing with BlockGameRenderer; load() uses it to
	 * switch back to the default renderer.
	 */
	private boolean isGameActive;
	
	//全画面関連
	private boolean isFullscreen;
	/**
	 * Screen size captured on entering fullscreen; it is only read while isFullscreen is true.
	 */
	private Dimension fullscreenSize;
	
	/**
	 * Builds the window without showing it. menu, renderer and thread stay null until start() and
	 * startGUI() run, so every listener registered here either depends on those or guards against
	 * them being absent.
	 */
	public MIDIPlayerApp(LaunchOptions launchOptions, MIDIPlayerConfigFile configFile) {
		super("Ultralight MIDIPlayer " + VERSION);
		this.launchOptions = launchOptions;
		this.configFile = configFile;
		this.config = configFile.getConfig();
		
		//フィールドの初期化
		this.fullscreenMenuY = new AutoAnimatedNumber(0, y -> this.menu.setLocation(0, (int) y.floatValue()));
		
		//ファイル選択画面の設定
		fcOpenMIDI.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fcOpenMIDI.setMultiSelectionEnabled(false);
		// Any approved selection in this chooser is stored as the last file, whichever caller
		// opened the dialog.
		fcOpenMIDI.addActionListener(e -> {
			if(JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
				setLastFile(fcOpenMIDI.getSelectedFile());
			}
		});
		
		//コンポーネント設定
		canvas = new Canvas(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());
		
		//KeyHandler追加
		canvas.addKeyListener(keyHandler = new KeyHandler(this));
		canvas.setFocusable(true);
		
		//マウスを動かす度にイベントリスナー発生（フルスクリーン用）
		canvas.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				// Does nothing when windowed, on macOS (where the menu stays in the system bar),
				// or while a menu popup is open, so the bar doesn't slide away under an open menu.
				if(!isFullscreen || Utils.IS_MAC || // 特定の条件下でのみ発動
						MenuSelectionManager.defaultManager().getSelectedPath().length > 0) {
					return;
				}
				int mouseY = e.getY();
				boolean wasVisible = isFullscreenMenuVisible;
				// The bar is shown while the pointer is within 100 px below its bottom edge; for
				// example, a 24 px menu stays visible while y < 124. An animation starts only when
				// visibility flips, not on every move.
				isFullscreenMenuVisible = mouseY < menu.getHeight() + 100;
				if(wasVisible != isFullscreenMenuVisible) {
					fullscreenMenuY.setValue(isFullscreenMenuVisible ? 0 : -menu.getHeight(), 100, Easing::easeOut);
				}
			}
		});
		
		//ウィンドウを閉じる時にstopを呼びだす
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				stop();
			}
		});
		
		//ウィンドウサイズが変わった時にイベントリスナー発生
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Passes the canvas's current size; setCanvasSize() turns this into a no-op before
				// start-up, in fullscreen, or when the size is unchanged.
				setCanvasSize(canvas.getWidth(), canvas.getHeight());
			}
		});
		
		//設定
		setDropTarget(new DropTarget(this, new MIDIDropTargetListener(this)));
		add(canvas);
		pack();
		setLocationRelativeTo(null);
		
		//macOSに特化した設定
		if(Utils.IS_MAC) {
			setupMac();
		}
	}
	
	/**
	 * Must run once, after construction. The first half runs on the calling thread; window setup,
	 * startGUI() and then callback run later on the event thread.
	 */
	public void start(MidiDevice.Info synth, Runnable callback) {
		LanguageLoader.loadLanguageWithFallbackInto(lang, config.language);
		
		//設定を読み込む
		resourcePacksFolder = config.files.resourcePacks == null
			? Utils.createCanonicalFile("resourcepacks")
			: config.files.resourcePacks;
		updateOverlayBackground();
		// The font name has to be set before recreateFonts() rebuilds the fonts from it.
		RenderUtils.FONT_NAME = config.render.getFont();
		RenderUtils.recreateFonts();
		RenderUtils.COLOR_BG = config.render.getBackground();
		RenderUtils.createFontMetrics();
		// Seeding the last size with the configured size makes the first resize event that reports
		// that same size a no-op.
		lastCanvasWidth = getCanvasWidth();
		lastCanvasHeight = getCanvasHeight();
		setFpsLimit(config.render.getFpsLimit());
		
		//リソースパック
		if(config.render.getResourcePack() != null) {
			// A pack that fails to load leaves resourcePack null, and the default pack, which is
			// initialised in every case, takes its place.
			resourcePack = ResourcePack.loadPack(new File(resourcePacksFolder, config.render.getResourcePack()));
		}
		DefaultResourcePack.INSTANCE.init();
		if(resourcePack == null) {
			resourcePack = DefaultResourcePack.INSTANCE;
		}
		
		//アップデートチェッカー
		updateChecker = new UpdateChecker(this);
		
		//音源
		try {
			// The name is written back even when it is null, so choosing no synth is remembered
			// when the config is saved.
			config.midi.synth = synth == null ? null : synth.getName();
			if(synth != null) {
				device = MidiSystem.getMidiDevice(synth);
				device.open();
				receiver = device.getReceiver();
			}
		} catch(Exception ex) {
			// On failure, whatever was opened is closed and cleared, so the player carries on
			// silently: the renderer gets a null receiver and no MIDI thread is started.
			if(receiver != null) {
				receiver.close();
				receiver = null;
			}
			if(device != null) {
				device.close();
				device = null;
			}
			new ErrorDialog(this, "error.startSynth").withErrorReport(ex).pack().setVisible(true);
		}
		
		//レンダラー設定
		clsRenderer = AprilFeatures.isEnabled() ? PushingDefaultMIDIRenderer.class : DefaultMIDIRenderer.class;
		renderer = createRenderer(receiver);
		
		//スレッド生成
		threadPriority = true;
		// A MIDI thread exists only with a working receiver and when the config enables it;
		// otherwise threadMidi stays null, which play() and stop() check for.
		if(receiver != null) {
			if(config.midi.usePlayThread) {
				threadMidi = new MIDIThread(this);
				threadMidi.start();
				System.out.println("MIDI thread started!");
			} else {
				System.out.println("MIDI thread disabled.");
			}
		}
		
		//アイコン読み込み
		final ArrayList<Image> icons = loadIcons();
		
		//GUIスレッドで後半設定
		SwingUtilities.invokeLater(() -> {
			setIconImages(icons); //アイコン設定
			
			startGUI();
			if(callback != null) {
				callback.run();
			}
		});
	}
	
	/**
	 * The order matters: menu must exist before setLastFile() calls menu.setLastFile(), and the
	 * render thread must be running before load() reaches play(), which locks on
	 * thread.rendererLock.
	 */
	private void startGUI() {
		//メニュー構築
		menu = new MIDIPlayerMenu(this);
		setJMenuBar(menu);
		translateFileChooser();
		setLastFile(getConfig().files.midi);
		
		//バッファ作成
		canvas.setSize(getCanvasWidth(), getCanvasHeight());
		canvas.createBufferStrategy(2);
		strategy = canvas.getBufferStrategy();
		
		//ウィンドウ設定
		String title = "Ultralight MIDIPlayer " + VERSION;
		String specialTitle = AppUtils.getSpecialTitle();
		if(specialTitle != null) {
			title += " - " + specialTitle;
		}
		setTitle(title);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
		
		//スレッド開始
		thread = createRenderThread();
		thread.start();
		if(AprilFeatures.isEnabled()) {
			thread.addMessage(lang.get("alert.renderer.switched",
					PushingDefaultMIDIRenderer.class.getSimpleName(),
					getCanvasWidth(), getCanvasHeight()));
		}
		// Only now does setCanvasSize() accept resizes, since it needs thread for its lock.
		isStarted = true;
		
		//Check for Updates on startup
		if(config.updateChecker.checkOnStartup) {
			checkForUpdates(false);
		}
		
		//ファイル開く
		if(launchOptions.fileToOpen != null) {
			load(launchOptions.fileToOpen);
		}
		
		//April Features: scrolling title
		if(AprilFeatures.isEnabled()) {
			final int speed = 80;
			// Four spaces pad the title before it wraps. Each tick takes slot = event time in ms /
			// 80 and writes twice the padded length, starting at index slot mod length; for a
			// 6-char padded title and slot 7, output starts at index 1 and is 12 chars long.
			final char[] titleChars = new StringBuilder(getTitle()).append("    ").toString().toCharArray();
			final StringBuilder sb = new StringBuilder();
			afTimer = new Timer(speed, e -> {
				long slot = e.getWhen() / speed;
				for(int i = 0; i < titleChars.length * 2; i++) {
					sb.append(titleChars[(int)((slot + i) % titleChars.length)]);
				}
				setTitle(sb.toString());
				// The builder is shared across ticks, so it is emptied after each title update.
				sb.setLength(0);
			});
			afTimer.setRepeats(true);
			afTimer.start();
		}
	}
	
	/**
	 * Icons missing from the classpath are skipped without a message; read errors are logged and
	 * the remaining sizes still load.
	 */
	private ArrayList<Image> loadIcons() {
		final int[] iconSizes = {16, 32, 48, 256};
		
		//アイコン読み込み
		ArrayList<Image> icons = new ArrayList<>();
		for(int size : iconSizes) {
			final InputStream iconStream = getClass().getResourceAsStream("/assets/icons/ump_" + size + "x.png");
			if(iconStream != null) {
				try(iconStream) {
					icons.add(ImageIO.read(iconStream));
				} catch(IOException e) {
					System.err.println("Failed to load main window icon (size " + size + ")");
				}
			}
		}
		return icons;
	}

	private void translateFileChooser() {
		// Filters are cleared first, so a language change replaces the labels instead of adding a
		// second set.
		fcOpenMIDI.resetChoosableFileFilters();
		fcOpenMIDI.setFileFilter(new FileNameExtensionFilter(lang.get("fileChooser.type.allSupported"), "mid", "midi", "zip"));
		fcOpenMIDI.addChoosableFileFilter(AppUtils.createFileNameExtensionFilter(lang, "fileChooser.type.midi", "mid", "midi"));
		fcOpenMIDI.addChoosableFileFilter(AppUtils.createFileNameExtensionFilter(lang, "fileChooser.type.midiInZip", "zip"));
	}
	
	/**
	 * Copies the new strings into the existing final lang object instead of replacing it, so every
	 * holder of that reference sees the new language; the chooser and menu are then relabelled.
	 */
	public void changeLanguage(LanguagePack lang) {
		config.language = lang.getName();
		this.lang.load(lang);
		this.lang.setName(lang.getName());
		translateFileChooser();
		menu.translate();
	}
	
	public MIDIPlayerConfig getConfig() {
		return config;
	}
	
	/**
	 * fpsLimit and the UI font are held outside the config at runtime, so they are copied in just
	 * before writing.
	 */
	private void saveConfig() throws IOException {
		//copy values to config object
		config.render.setFpsLimit(fpsLimit);
		config.ui.font = AppUI.getFontFamily();
		
		//save
		configFile.save();
		
		System.out.println("Config saved");
	}
	
	/**
	 * The menu is told about every result; the dialog appears only when showDialog is true, where
	 * err set means failure and a null ver with no error means no newer version.
	 */
	public void checkForUpdates(boolean showDialog) {
		UpdateCheckerDialog dialog = showDialog ? new UpdateCheckerDialog(this).displayChecking() : null;
		updateChecker.fetch((err, ver) -> {
			//UMP内部のアップデートチェックを終了
			menu.onUpdateChecked(ver);
			
			if(dialog == null) {
				return;
			}
			
			//ダイアログにチェック結果を出す
			if(err != null) {
				dialog.displayFailed();
			} else if(ver != null) {
				dialog.displayVersionFound(ver);
			} else {
				dialog.displayVersionNotFound();
			}
		});
		
		//ダイアログがある場合、表示
		if(showDialog) {
			dialog.setVisible(true);
		}
	}

	public RenderThread getThread() {
		return thread;
	}
	
	public int getCanvasWidth() {
		// In fullscreen the screen mode size wins; otherwise the configured size is used, which
		// setCanvasSize() keeps updated.
		return isFullscreen ? fullscreenSize.width : config.render.getWidth();
	}
	
	public int getCanvasHeight() {
		return isFullscreen ? fullscreenSize.height : config.render.getHeight();
	}
	//キャンバスのサイズを変える
	public void setCanvasSize(int w, int h) {
		//全画面だったり、一回も表示されたことがないとかだったりしたらreturn
		if(isUndecorated() || !isStarted || (w == lastCanvasWidth && h == lastCanvasHeight)) {
			return;
		}
		//Canvasサイズを変える
		lastCanvasWidth = w;
		lastCanvasHeight = h;
		// Writing the size into the config makes the new window size persist across restarts.
		config.render.setWidth(w);
		config.render.setHeight(h);
		
		//すでに君の最も望んでいるサイズになっているなら見逃してやろう
		if(canvas.getWidth() != w || canvas.getHeight() != h) {
			canvas.setSize(w, h);
			pack();
		}
		
		tryResizeRendererAndNotify(w, h);
	}
	
	/**
	 * Runs under rendererLock. A renderer that can't resize in place throws
	 * UnsupportedOperationException; it then keeps its old size and a longer 3000 ms notice is
	 * shown, and play() later rebuilds it because its width and height no longer match the canvas.
	 */
	private boolean tryResizeRendererAndNotify(int w, int h) {
		synchronized(thread.rendererLock) {
			try {
				renderer.resize(w, h);
				showRendererResizeMessage(lang.get("alert.renderer.newSize", getCanvasWidth(), getCanvasHeight()), 800);
				return true;
			} catch(UnsupportedOperationException e) {
				showRendererResizeMessage(lang.get("alert.renderer.resized", getCanvasWidth(), getCanvasHeight()), 3000);
				return false;
			}
		}
	}
	
	public void updateOverlayBackground() {
		// The Color uses the alpha flag, so the top byte is alpha: 0xFF is opaque black, and 0x96
		// is black at 150 of 255.
		RenderUtils.COLOR_OVERLAY_BG = new Color(0x000000 | (config.render.overlay.opaque ? 0xFF000000 : 0x96000000), true);
	}
	
	/**
	 * Draws one frame at the renderer's size into an ARGB image under rendererLock, so the
	 * renderer can't be swapped mid-draw, then places it on the system clipboard.
	 */
	public void copyScreenshot() {
		RenderThread.Message message = thread.addMessage(lang.get("alert.screenshot.taking"));
		
		//スクリーンショットを撮る
		BufferedImage img = new BufferedImage(renderer.width, renderer.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		synchronized(thread.rendererLock) {
			thread.renderScreen(g);
		}
		g.dispose();
		
		//コピー
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(img), null);
		
		//「コピーしました」というメッセージを出す
		if(message.time < 0) {
			thread.addMessage(lang.get("alert.screenshot.copied"), 1000); //すでにメッセージが消えてる場合は新規メッセージ
		} else {
			message.msg = lang.get("alert.screenshot.copied"); //表示中のメッセージを書き換え
			message.duration = 1000;
			message.time = message.duration;
		}
	}
	
	public UpdateChecker getUpdateChecker() {
		return updateChecker;
	}

	public Receiver getReceiver() {
		return receiver;
	}
	
	public void sendGMReset() {
		if(receiver == null) {
			return;
		}
	    try {
	    	// Sends this fixed 5-byte system-exclusive message with timestamp -1, which
	    	// javax.sound.midi treats as "no timestamp". An InvalidMidiDataException is ignored,
	    	// and with no receiver nothing is sent.
	    	receiver.send(new SysexMessage(SysexMessage.SYSTEM_EXCLUSIVE, new byte[] {0x7E, (byte)0x7F, 9, 1, (byte)0xF7}, 5), -1);
		} catch (InvalidMidiDataException e) {
		}
	}
	
	@Deprecated
	public void setRenderThreadPriority(boolean useMaxPriority) {
		threadPriority = useMaxPriority;
		thread.setPriority(useMaxPriority ? Thread.MAX_PRIORITY : Thread.MIN_PRIORITY);
	}
	
	/**
	 * A null class is ignored. The old renderer is closed and disposed before its replacement is
	 * built, both under rendererLock. The new one has no sequence until play() initialises it.
	 */
	public void setRenderer(Class<? extends AbstractMIDIRenderer> cls) {
		if(cls == null) {
			return;
		}
		
		clsRenderer = cls;
		
		synchronized(thread.rendererLock) {
			//現在のレンダラーを閉じる
			disposeRenderer();
			
			//新規にレンダラー生成
			renderer = createRenderer(receiver);
		}
		
		thread.addMessage(lang.get("alert.renderer.switched",
				clsRenderer.getSimpleName(),
				getCanvasWidth(), getCanvasHeight())); //レンダラー名を表示
	}
	
	public void restartRenderer() {
		restartRenderer(getCanvasWidth(), getCanvasHeight());
	}
	
	/**
	 * Rebuilds the renderer at an explicit size; play() calls this when the renderer size and the
	 * canvas size differ.
	 */
	public void restartRenderer(int w, int h) {
		synchronized(thread.rendererLock) {
			//現在のレンダラーを閉じる
			disposeRenderer();

			//新規にレンダラー生成
			renderer = createRenderer(w, h, receiver);
		}
		
		showRendererResizeMessage(lang.get("alert.renderer.restarted"), 800);
	}
	
	/**
	 * Before startGUI() has created the thread there is nowhere to show messages, so this does
	 * nothing.
	 */
	private void showRendererResizeMessage(String msg, float duration) {
		if(thread == null) {
			return;
		}
		
		//メッセージ表示
		if(resizeMessage == null || resizeMessage.time < 0) {
			//すでにメッセージが消えてる場合は新規メッセージ
			resizeMessage = thread.addMessage(msg, duration);
		} else {
			//表示中のメッセージを書き換え
			resizeMessage.msg = msg;
			resizeMessage.duration = duration;
			resizeMessage.time = duration;
		}
	}
	
	//レンダラー生成
	public AbstractMIDIRenderer createRenderer(Receiver r) {
		return createRenderer(getCanvasWidth(), getCanvasHeight(), r);
	}
	
	public AbstractMIDIRenderer createRenderer(int width, int height, Receiver r) {
		return createRenderer(width, height, false, r);
	}
	
	/**
	 * getConstructor() needs a public constructor taking exactly (runtime class of this frame,
	 * int, int, boolean, Receiver). Any reflection failure prints the stack trace and returns null
	 * without applying a resource pack.
	 */
	public AbstractMIDIRenderer createRenderer(int width, int height, boolean transparent, Receiver r) {
		AbstractMIDIRenderer renderer;
		try {
			renderer = clsRenderer.getConstructor(getClass(), int.class, int.class, boolean.class, Receiver.class)
				.newInstance(this, width, height, transparent, r);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException |
				NoSuchMethodException | SecurityException ex) {
			ex.printStackTrace();
			return null;
		}
		renderer.setResourcePack(resourcePack);
		return renderer;
	}
	
	private RenderThread createRenderThread() {
		final RenderThread t = new RenderThread(this);
		// threadPriority true gives MAX_PRIORITY, false gives MIN_PRIORITY.
		t.setPriority(threadPriority ? Thread.MAX_PRIORITY : Thread.MIN_PRIORITY);
		return t;
	}
	
	public boolean isFullscreen() {
		return isFullscreen;
	}
	
	/**
	 * Synchronized on the frame and a no-op when the state is unchanged. A display mode outside
	 * the MIN and MAX bounds is refused with a message, leaving the window as it was.
	 */
	public synchronized void setFullscreen(boolean fullscreen) {
		if(isFullscreen == fullscreen) {
			return;
		}
		
		DisplayMode mode = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
		
		//サイズがおかしかった時reject
		if(mode.getWidth() > MAX_WIDTH || mode.getHeight() > MAX_HEIGHT) {
			thread.addMessage(lang.get("alert.fullscreen.toobig", MAX_WIDTH, MAX_HEIGHT));
			return;
		}
		if(mode.getWidth() < MIN_WIDTH || mode.getHeight() < MIN_HEIGHT) {
			thread.addMessage(lang.get("alert.fullscreen.toosmall", MIN_WIDTH, MIN_HEIGHT));
			return;
		}
		
		//サイズを代入
		synchronized(thread.rendererLock) {
			isFullscreen = fullscreen;
			
			if(fullscreen) {
				//いったん閉じる
				dispose();
				
				//Windows: メニューをJFrameの子コンポーネントとしてLayeredPaneに入れる
				if(!Utils.IS_MAC) {
					setJMenuBar(null);
					getLayeredPane().add(menu);
					getLayeredPane().setLayer(menu, 1);
					
					//メニュー幅設定
					menu.setSize(mode.getWidth(), menu.getHeight());
					
					//隠す
					fullscreenMenuY.setValue(-menu.getHeight());
				}
				
				//サイズ入れる
				fullscreenSize = new Dimension(mode.getWidth(), mode.getHeight());
				
				//レンダラーリサイズ
				tryResizeRendererAndNotify(mode.getWidth(), mode.getHeight());
				
				//全画面設定
				setExtendedState(JFrame.MAXIMIZED_BOTH);
				setUndecorated(true);
				
				//ウィンドウポジション設定
				pack();
				setLocation(0, 0);
				setSize(mode.getWidth(), mode.getHeight());
				setVisible(true);
				
				thread.addMessage(lang.get("alert.fullscreen.started"));
			} else {
				//いったん閉じる
				dispose();
				
				//Windows: メニューをメニューバーに戻す
				if(!Utils.IS_MAC) {
					getLayeredPane().remove(menu);
					setJMenuBar(menu);
					
					fullscreenMenuY.stop();
				}
				
				//レンダラーリサイズ
				tryResizeRendererAndNotify(getCanvasWidth(), getCanvasHeight());
				
				//ウィンドウを元に戻す
				canvas.setSize(getCanvasWidth(), getCanvasHeight());
				setExtendedState(JFrame.NORMAL);
				setUndecorated(false);
				
				//ウィンドウポジション設定
				pack();
				setLocationRelativeTo(null);
				setVisible(true);
			}
			
			// The buffer strategy is recreated because the dispose() above released the old one
			// along with the native window.
			canvas.createBufferStrategy(2);
			strategy = canvas.getBufferStrategy();
		}
	}
	
	public AbstractMIDILoader createLoader(File file) {
		// One thread uses the single-threaded loader; 0 or less passes Integer.MAX_VALUE as the
		// thread count; for example, 4 gives the multithreaded loader with 4.
		final AbstractMIDILoader loader = config.midi.loaderThreads == 1
				? new MIDILoader(file)
				: new MIDILoaderMultithreaded(file, config.midi.loaderThreads <= 0 ? Integer.MAX_VALUE : config.midi.loaderThreads);
		
		//load only notes
		loader.setLoadOnlyNotes(config.midi.loadNotesOnly);
		
		return loader;
	}
	
	public void openFile() {
		if(fcOpenMIDI.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			load(fcOpenMIDI.getSelectedFile());
		}
	}
	
	//現在のmidiを読み込む
	public synchronized void load(File file) {
		if(loading) {
			return;
		}
		
		if(isGameActive) {
			setRenderer(DefaultMIDIRenderer.class);
			isGameActive = false;
		}
		
		loading = true;
		
		//再生を停止
		renderer.close();
		renderer.unloadSequence();
		
		//最後に開いたファイルを保存
		setLastFile(file);
		
		//シーケンス読み込み開始
		final AbstractMIDILoader loader = createLoader(file);
		prog = loader;
		
		new Thread(() -> {
			if(AprilFeatures.isEnabled()) {
				try {
					Thread.sleep(100 + (long)(Math.random() * 100));
				} catch(InterruptedException e1) {}
			}
			MIDISequence seq;
			try {
				//シーケンス読み込み
				long time = System.currentTimeMillis();
				// An OutOfMemoryError gets its own dialog offering to close the app; any other
				// exception shows a dialog with a ZIP-specific description for ZipException and a
				// diagnose action that reruns the same file.
				seq = loader.load();
				
				System.out.println("Loaded in " + (System.currentTimeMillis() - time) + "ms");
				
				if(AprilFeatures.isEnabled()) {
					try {
						Thread.sleep(200 + (long)(Math.random() * 200));
					} catch(InterruptedException e1) {
					}
				}
			} catch(OutOfMemoryError e1) {
				//メモリー不足のエラーメッセージ
				loader.destroy();
				System.gc();
				new ErrorDialog(this, "error.oom")
					.withAction(lang.get("error.action.close"), this::stop)
					.pack()
					.setVisible(true);
				return;
			} catch(Exception ex) {
				//読み込み失敗のエラーメッセージ
				ex.printStackTrace();
				loader.destroy();
				new ErrorDialog(this, lang.get("error.midiLoad"), lang.get(ex instanceof ZipException ?
						"error.midiLoad.desc.zip" : "error.midiLoad.desc"))
						.withErrorReport(ex)
						.withAction(lang.get("error.action.diagnose"), () -> {
							DiagnosisDialog diagnosis = new DiagnosisDialog(this);
							diagnosis.start(file);
							diagnosis.setVisible(true);
						})
						.pack()
						.setVisible(true);
				return;
			} finally {
				// finally also runs after the returns in the catch blocks, so loading is reset on
				// every path; it locks the same monitor as load().
				synchronized(this) {
					loading = false;
				}
				
				if(prog == loader) {
					prog = null;
				}
			}
			
			if(seq != null) {
				play(seq);
			}
		}, "UMP MIDI Loader").start();
	}
	
	/**
	 * Called from the loader thread or from the UI. If the canvas size changed while the renderer
	 * couldn't follow, the renderer is rebuilt first.
	 */
	public void play(MIDISequence seq) {
		if(getCanvasWidth() != renderer.width || getCanvasHeight() != renderer.height) {
			restartRenderer(getCanvasWidth(), getCanvasHeight());
		}
		
		if(afAccelerate) {
			// Replaces the tempo map with an event every resolution/10 ticks (at least 1),
			// starting at 120 bpm and adding 0.3 each step; with resolution 480 the step is 48 and
			// tick 480 gets 123 bpm.
			final long step = Math.max(1, seq.resolution / 10);
			seq.tempos.clear();
			double bpm = 120;
			for(long tick = 0; tick < seq.getLength(); tick += step) {
				seq.tempos.add(new TempoEvent(tick, bpm));
				bpm += 0.3;
			}
		}
		
		synchronized(thread.rendererLock) {
			System.out.println("play called...");
			renderer.close();
			
			//GM Reset
			sendGMReset();
	
			//レンダラーに読み込ませる
			try {
				System.out.println("initializing renderer...");
				// Init, clearing the screen and start all happen under the lock; on failure a
				// dialog is shown and the method returns before the start time is set.
				renderer.init(seq);
				thread.markRendererClear();
				System.out.println("starting renderer...");
				renderer.start();
			} catch(Exception ex) {
				new ErrorDialog(this, lang.get("error.unexpected"), lang.get("error.unexpected.desc.play"))
					.withErrorReport(ex)
					.pack()
					.setVisible(true);
				return;
			}
			// The start time is set 2 seconds ahead of now, with nanoTime as the clock.
			renderer.setTimeStart(System.nanoTime() + 2_000_000_000L);
			performance.clear();
			
			//MIDIスレッド有効ならば起動
			if(threadMidi != null && renderer.useMIDIThread) {
				// The flag must be set before notify() wakes the MIDI thread; notify() requires
				// holding that thread object's monitor.
				threadMidi.resetMarked = true;
				synchronized(threadMidi) {
					threadMidi.notify();
				}
			}
			
			//メッセージをフェードアウト
			thread.fadeOutAllMessages();
		}
	}
	
	public void playAgain() {
		// Replays the current sequence from the beginning; with nothing loaded it only stops
		// playback.
		MIDISequence seq = renderer.getSequence();
		renderer.close();
		
		if(seq != null) {
			play(seq);
		}
	}
	
	public void togglePause() {
		if(renderer != null) {
			renderer.setPaused(!renderer.isPaused());
		}
	}
	
	public void stopPlaying() {
		renderer.close();
		
		//MIDIスレッドに一時停止の指令を送信
		if(threadMidi != null) {
			threadMidi.resetMarked = true;
		}
	}
	
	public void unloadSequence() {
		stopPlaying();
		renderer.unloadSequence();
		// Also clears the drawn screen so the old notes don't remain visible.
		thread.markRendererClear();
	}
	
	/**
	 * Updates the config, menu and chooser together, so menu must already exist.
	 */
	private void setLastFile(File f) {
		config.files.midi = f;
		menu.setLastFile(f);
		fcOpenMIDI.setSelectedFile(f);
	}
	
	public void setAccelerate(boolean accelerate) {
		this.afAccelerate = accelerate;
	}

	/**
	 * Search order: the configured path, returned without checking that it exists; then
	 * "ffmpeg.exe" and "ffmpeg" in the working folder; then each PATH entry in order, with the
	 * same two names. Returns null if none is found.
	 */
	public File findFFmpeg() {
		//configured path?
		File file = config.files.ffmpeg;
		if(file != null) {
			return file;
		}
		
		//in working folder?
		file = Utils.createCanonicalFile("ffmpeg.exe");
		if(file.isFile()) {
			return file;
		}
		file = Utils.createCanonicalFile("ffmpeg");
		if(file.isFile()) {
			return file;
		}

		//search entries of environment 'PATH'
		for(String path : System.getenv("PATH").split(File.pathSeparator)) {
			file = new File(path, "ffmpeg.exe");
			if(file.isFile()) {
				return file;
			}
			file = new File(path, "ffmpeg");
			if(file.isFile()) {
				return file;
			}
		}
		
		return null;
	}

	//リソースパック取得
	public ResourcePack getResourcePack() {
		return resourcePack;
	}
	
	//リソースパック設定
	public void setResourcePack(ResourcePack pack) {
		resourcePack = pack;
		renderer.setResourcePack(pack);
		
		//PFAカラー使用中は通知する
		if(config.render.getUsePFAColors()) {
			thread.addMessage(lang.get("alert.resourcepack.PFAColors"));
		}
		
		//リソースパックの設定
		config.render.setResourcePack(pack.getFile() == null ? null : pack.getFile().getName());
	}
	
	public File getResourcePacksFolder() {
		return resourcePacksFolder;
	}
	
	public void setUIFont(String font) {
		config.ui.font = font;
		AppUI.setFont(font);
	}
	
	public AbstractMIDIRenderer getRenderer() {
		return renderer;
	}
	
	public Class<? extends AbstractMIDIRenderer> getRendererClass() {
		return clsRenderer;
	}

	public Progress getProgress() {
		return prog;
	}

	public synchronized void setProgress(Progress prog) {
		this.prog = prog;
	}

	private void disposeRenderer() {
		if(renderer != null) {
			renderer.close();
			renderer.dispose();
		}
	}
	
	/**
	 * Stops Ultralight MIDIPlayer and saves settings.<br>
	 * First, it stops rendering thread and MIDI thread, and renderer. Lastly saves settings and destroys AWT frame.
	 */
	public void stop() {
		System.out.println("Stopping UMP!");
		if(prog != null) {
			prog.stop();
		}
		if(thread == null) {
			close();
		} else {
			setTitle("Closing Ultralight MIDIPlayer...");
			
			//レンダリング終了
			thread.running = false;
			System.out.println("Waiting for render thread to finish...");
			synchronized(thread) {
				try {
					thread.join();
				} catch(InterruptedException e) {
				}
			}
			
			//MIDIスレッド停止
			System.out.println("Waiting for MIDI thread to finish...");
			if(threadMidi != null) {
				threadMidi.running = false;
				synchronized(threadMidi) {
					threadMidi.notify();
				}
				try {
					threadMidi.join();
				} catch(InterruptedException e) {
				}
			}
			
			//Actual close process
			close();
		}
	}
	
	public int getFpsLimit() {
		return fpsLimit;
	}
	
	public void setFpsLimit(int fpsLimit) {
		this.fpsLimit = fpsLimit;
		// For example, 60 fps gives about 16.67 ms per frame; 0 or less means no wait.
		fpsLimitWait = fpsLimit <= 0 ? 0 : 1000.0 / fpsLimit;
	}
	
	//可能な後始末をして終了
	synchronized void close() {
		//レンダラーを閉じる
		disposeRenderer();

		//音源を閉じる
		if(receiver != null) {
			receiver.close();
		}
		if(device != null) {
			device.close();
		}
		
		//タイマーを止める
		if(afTimer != null) {
			afTimer.stop();
		}
		
		//設定を保存
		try {
			saveConfig();
		} catch(Exception ex) {
			System.err.println("Failed to save config - " + ex);
		}

		//ウィンドウを閉じる
		setVisible(false);
		dispose();
	}
	
	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		// For example, 250 is stored as 100, and 0 as 0.01.
		this.speed = Math.max(0.01f, Math.min(100, speed));
	}
	
	/**
	 * Builds a plain-text report of the app, system, config and renderer. It dereferences
	 * resourcePack, so start() must have run first.
	 */
	public String createDebugInfo() {
		final long now = System.currentTimeMillis();
		
		StringBuilder sb = new StringBuilder()
			.append("Application:\n")
			.append("  Version:      ").append(VERSION).append('\n')
			.append("  Language:     ").append(lang.getLanguageName()).append('\n')
			.append("  MIDI Device:  ");
		if(device == null) {
			sb.append("*None*\n");
		} else {
			MidiDevice.Info deviceInfo = device.getDeviceInfo();
			sb.append(deviceInfo.getName()).append(' ').append(deviceInfo.getVersion()).append('\n');
		}
		
		sb.append("  Resourcepack: ").append(resourcePack.getName()).append(' ').append(resourcePack.getVersion())
						.append(" by ").append(resourcePack.getAuthor()).append(" (format ").append(resourcePack.getFormat())
						.append(", ").append(resourcePack.getSignature()).append(")\n")
			.append("  Time:         ").append(now).append(" (").append(new Date(now)).append(")\n")
			.append("System:\n")
			.append("  OS:       ").append(getProperty("os.name")).append(' ')
					.append(getProperty("os.arch")).append(' ').append(getProperty("os.version")).append('\n')
			.append("  Java:     ").append(getProperty("java.version")).append('\n')
			.append("  JVM:      ").append(getProperty("java.vm.name")).append(' ')
					.append(getProperty("java.vm.version")).append('\n')
			.append("  JVM Args: ");
		try {
			List<String> list = ManagementFactory.getRuntimeMXBean().getInputArguments();
			for(int i = 0; i < list.size(); i++) {
				if(i != 0) {
					sb.append(" ");
				}
				sb.append(list.get(i));
			}
		} catch(SecurityException e) {
			sb.append("*Unavailable*");
		}
		
		sb.append("\nConfig:\n");
		// The regex "\n(?!$)" matches every newline except the last one, so each YAML line is
		// indented by two spaces without leaving an indented empty line at the end.
		sb.append("  ").append(new Yaml(ConfigUtils.createRepresenter())
				.dumpAs(config, Tag.MAP, DumperOptions.FlowStyle.BLOCK).replaceAll("\n(?!$)", "\n  "))
			.append("Renderer:\n");
		if(renderer == null) {
			sb.append("  *Not Running*");
		} else {
			MIDISequence seq = renderer.getSequence();
			sb.append("  Class:        ").append(renderer.getClass().getName()).append('\n')
			.append("  Running:      ").append(renderer.isRunning()).append('\n')
			.append("  Sequence:     ").append(seq == null ? "*Not loaded*" : seq.name).append('\n')
			.append("  Time:         ").append(renderer.getTime()).append('\n')
			.append("  Time Started: ").append(renderer.getTimeStart()).append('\n')
			.append("  Resolution:   ").append(renderer.width).append('x').append(renderer.height).append('\n')
			.append("  FPS Limit:    ").append(fpsLimit).append(" (").append(fpsLimitWait).append("ms)\n")
			.append("  Speed:        ").append(renderer.getSpeed()).append('\n')
			.append("  Interval:     ").append(renderer.getRenderInterval());
		}
		
		return sb.toString();
	}
	
	/**
	 * If a security manager denies the read, a placeholder is returned instead of letting the
	 * report fail.
	 */
	private static String getProperty(String key) {
		try {
			return System.getProperty(key);
		} catch(SecurityException e) {
			return "*Unavailable*";
		}
	}
	
	//macOS用設定
	private void setupMac() {
		FlatDesktop.setAboutHandler(() -> new AboutDialog(this).setVisible(true));
		// Cancels the system quit and calls stop() instead, so threads are joined and the config
		// is saved before the window closes.
		FlatDesktop.setQuitHandler(event -> {
			event.cancelQuit();
			stop();
		});
	}
	
	/**
	 * If the game is already active with a sequence, it restarts that sequence. Otherwise it
	 * parses the bundled game.mid on the calling thread, switches to BlockGameRenderer and plays
	 * it; isGameActive is set only after play() returns.
	 */
	void activateGame() {
		//再生中の場合は再度ロード
		if(isGameActive && renderer.getSequence() != null) {
			MIDISequence seq = renderer.getSequence();
			renderer.close();
			play(seq);
			return;
		}
		
		//ゲーム読み込み
		try {
			AbstractMIDILoader loader = new MIDILoader(getClass().getResourceAsStream("/game.mid"));
			MIDISequence seq = loader.load();
			setRenderer(BlockGameRenderer.class);
			play(seq);
			isGameActive = true;
		} catch(Exception ex) {
			//読み込み失敗のエラーメッセージ
			new ErrorDialog(this, lang.get("error.unexpected"), lang.get("error.unexpected.desc.play"))
				.withErrorReport(ex)
				.pack()
				.setVisible(true);
		}
	}
}
