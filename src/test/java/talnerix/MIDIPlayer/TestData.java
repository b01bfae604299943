package talnerix.MIDIPlayer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sound.midi.Receiver;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import talnerix.MIDIPlayer.app.LaunchOptions;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.welcome.WelcomeWindow;
import talnerix.MIDIPlayer.config.MIDIPlayerConfigFile;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.render.RenderUtils;
import talnerix.MIDIPlayer.render.renderer.AbstractMIDIRenderer;
import talnerix.MIDIPlayer.render.renderer.DefaultMIDIRenderer;
import talnerix.MIDIPlayer.resourcepack.DefaultResourcePack;
import talnerix.MIDIPlayer.resourcepack.ResourcePack;

/** Small MIDI files, zips and renders made by the tests themselves. */
public final class TestData {

	/** The colours the song's colour events give track 1 (channel 0) and track 2 (channel 1) */
	public static final int COLOR_1 = 0x336699, COLOR_2 = 0x996633;

	/**
	 * Format 1 at 480 ticks per quarter: a tempo track (120 BPM, 240 BPM from tick 960), track 1
	 * plays C4 then E4 on channel 0, track 2 sets a program and plays G4 on channel 1 until tick 960.
	 */
	public static byte[] song() {
		return smf(480,
				bytes(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0x87, 0x40, 0xFF, 0x51, 3, 0x03, 0xD0, 0x90, 0, 0xFF, 0x2F, 0),
				bytes(0, 0xFF, 0x0A, 8, 0, 0x0F, 0, 0, 0x33, 0x66, 0x99, 0xFF, 0, 0x90, 60, 100, 0x83, 0x60, 0x80, 60, 0,
						0, 0x90, 64, 100, 0x83, 0x60, 0x80, 64, 0, 0, 0xFF, 0x2F, 0),
				bytes(0, 0xFF, 0x0A, 8, 0, 0x0F, 1, 0, 0x99, 0x66, 0x33, 0xFF, 0, 0xC1, 5, 0, 0x91, 67, 100,
						0x87, 0x40, 0x81, 67, 0, 0, 0xFF, 0x2F, 0));
	}

	/** A header with the given length (6 is the standard) and the tracks, each given without its chunk header */
	public static byte[] smf(int headerLength, int resolution, byte[]... tracks) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(bytes('M', 'T', 'h', 'd', 0, 0, headerLength >> 8, headerLength & 0xFF, 0, 1, 0, tracks.length, resolution >> 8, resolution & 0xFF));
		for (byte[] t : tracks) {
			out.writeBytes(bytes('M', 'T', 'r', 'k', 0, 0, t.length >> 8, t.length & 0xFF));
			out.writeBytes(t);
		}
		return out.toByteArray();
	}

	public static byte[] smf(int resolution, byte[]... tracks) {
		return smf(6, resolution, tracks);
	}

	public static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	public static File write(File file, byte[] data) throws IOException {
		Files.write(file.toPath(), data);
		return file;
	}

	/** A zip holding the given entries, as name then byte[] or String pairs */
	public static File zip(File file, Object... entries) throws IOException {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				zos.putNextEntry(new ZipEntry((String) entries[i]));
				zos.write(entries[i + 1] instanceof String s ? s.getBytes() : (byte[]) entries[i + 1]);
			}
		}
		return file;
	}

	/** The main window, not shown, with a fresh config and the render settings its start applies */
	public static MIDIPlayerApp app(File dir) throws Exception {
		MIDIPlayerConfigFile config = new MIDIPlayerConfigFile(new File(dir, "config.yml"));
		config.load();
		MIDIPlayerApp app = new MIDIPlayerApp(LaunchOptions.parse(new String[0]), config);
		RenderUtils.FONT_NAME = config.getConfig().render.getFont();
		RenderUtils.recreateFonts();
		RenderUtils.COLOR_BG = config.getConfig().render.getBackground();
		return app;
	}

	/** A test class that shares one unshown main window on a fresh config, with the default pack loaded */
	public abstract static class WithApp {
		@TempDir
		protected static File dir;
		protected static MIDIPlayerApp app;

		@BeforeAll
		static void start() throws Exception {
			app = app(dir);
			DefaultResourcePack.INSTANCE.init();
		}

		@AfterAll
		static void close() {
			app.dispose();
		}
	}

	/** Renders frames up to the given time as VideoRenderer does, at 60 fps, and returns the last one */
	public static BufferedImage render(MIDIPlayerApp app, Class<? extends AbstractMIDIRenderer> cls, ResourcePack pack,
			MIDISequence seq, double msEnd) throws Exception {
		AbstractMIDIRenderer renderer = cls.getConstructor(MIDIPlayerApp.class, int.class, int.class, boolean.class, Receiver.class)
				.newInstance(app, 320, 240, false, null);
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = img.createGraphics();
		renderer.setTimeStart(0);
		renderer.setResourcePack(pack);
		renderer.init(seq);
		renderer.start();
		renderer.clearImage();
		renderer.render(g);
		for (double ms = 0; ms <= msEnd; ms += 1000 / 60.0) {
			renderer.setTime((long) (ms * 1000000));
			renderer.update();
			renderer.render(g);
		}
		g.dispose();
		renderer.close();
		return img;
	}

	public static Set<Integer> colors(BufferedImage img) {
		Set<Integer> colors = new HashSet<>();
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				colors.add(new Color(img.getRGB(x, y)).getRGB() & 0xFFFFFF);
		return colors;
	}

	/**
	 * The main window of {@link #app}, started and shown on the tests' own synth, without the update
	 * check, with the default renderer registered as the program's start does
	 */
	public static MIDIPlayerApp started(File dir) throws Exception {
		AbstractMIDIRenderer.registerRenderer(DefaultMIDIRenderer.class);
		MIDIPlayerApp app = app(dir);
		app.getConfig().updateChecker.checkOnStartup = false;
		CountDownLatch started = new CountDownLatch(1);
		app.start(TestSynth.INFO, started::countDown);
		assertTrue(started.await(10, TimeUnit.SECONDS));
		return app;
	}

	/** Waits up to 10 s for the condition, and fails without it */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10))
			if (System.currentTimeMillis() > end) fail("Timed out");
	}

	/** Waits for a shown window of the type, other than the old ones */
	public static <T extends Window> T window(Class<T> type, List<Window> old) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10))
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && !old.contains(w)) {
					SwingUtilities.invokeAndWait(() -> {}); // lets the event thread finish showing it
					return type.cast(w);
				}
		return fail("No " + type.getSimpleName() + " shown");
	}

	/** The first component of the type within the container (menus included) that passes the test */
	public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component child : c instanceof JMenu m ? m.getMenuComponents() : c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child))) return type.cast(child);
			T found = child instanceof Container cc ? find(cc, type, test) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** The main window's menu item labelled with the text of the language key */
	public static JMenuItem menuItem(MIDIPlayerApp app, String key) {
		return find(app.getJMenuBar(), JMenuItem.class, i -> app.lang.get(key).equals(i.getText()));
	}

	/** Clicks the button on the event thread, as a user would */
	public static void click(AbstractButton button) throws Exception {
		assertNotNull(button);
		SwingUtilities.invokeAndWait(() -> button.doClick(0));
	}

	/** Runs the program's main with the arguments, and returns the welcome window it shows */
	public static WelcomeWindow welcome(String... args) throws Exception {
		List<Window> old = List.of(Window.getWindows());
		MIDIPlayerMain.main(args);
		return window(WelcomeWindow.class, old);
	}

	/** Clicks the welcome window's button, and returns the main window that it starts */
	public static MIDIPlayerApp start(WelcomeWindow welcome) throws Exception {
		List<Window> old = List.of(Window.getWindows());
		click(find(welcome, JButton.class, b -> b.getParent() == welcome.getContentPane()));
		until(() -> !welcome.isDisplayable());
		return window(MIDIPlayerApp.class, old);
	}
}
