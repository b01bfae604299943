/*
 * Shows a modal OK/Cancel prompt for choosing a render interval, with a live preview and a slider
 * whose changes feed the preview and, when the app's renderer class extends AbstractMIDIRenderer,
 * an info panel of comparable values. Optional withRendererCanvasSize and withRendererClass calls
 * must come before show(). show() fills the info panel, runs a 16 ms repaint timer while the
 * prompt blocks, and passes the slider's value to onConfirm on OK only.
 */
package talnerix.MIDIPlayer.app.dialogs;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.DoubleConsumer;

import javax.swing.JOptionPane;
import javax.swing.Timer;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.components.RenderIntervalInfoPanel;
import talnerix.MIDIPlayer.app.components.RenderIntervalPreviewPanel;
import talnerix.MIDIPlayer.app.components.SliderInputPanel;
import talnerix.MIDIPlayer.render.renderer.AbstractMIDIRenderer;
import talnerix.MIDIPlayer.render.renderer.TickBasedDefaultMIDIRenderer;

/**
 * RenderInterval選択ダイアログを表示します。<br>
 * Displays RenderInterval selection dialog.
 * 
 */
@SuppressWarnings("FieldCanBeLocal")
public class RenderIntervalDialog {
	
	
	/**
	 * Started and stopped inside show(), so it repaints the preview only while the prompt is open.
	 */
	private final Timer timer;
	
	private final MIDIPlayerApp app;
	private final DoubleConsumer onConfirm;
	
	private final RenderIntervalPreviewPanel preview;
	private final SliderInputPanel input;
	private final RenderIntervalInfoPanel otherPlayers;
	
	/**
	 * Canvas size used by calcOtherPlayers; taken from the app until withRendererCanvasSize
	 * overrides it.
	 */
	private int canvasWidth;
	private int canvasHeight;
	/**
	 * When null, show() falls back to the app's renderer class to decide which notes to list.
	 */
	private Class<?> rendererClass;
	
	
	/**
	 * @param app {@link MIDIPlayerApp}
	 * @param initialValue 画面を最初に開いたときのラベルの数値です
	 * @param onConfirm ダイアログを確定して閉じたとき実行されるメソッドです
	 */
	public RenderIntervalDialog (MIDIPlayerApp app, double initialValue, DoubleConsumer onConfirm) {
		this.app = app;
		
		this.onConfirm = onConfirm;
		this.canvasWidth = app.getCanvasWidth();
		this.canvasHeight = app.getCanvasHeight();
		
		preview = new RenderIntervalPreviewPanel();
		preview.setPreferredSize(new Dimension(300, 300));
		preview.renderInterval = initialValue;
		
		input = new SliderInputPanel(
			initialValue, 0.01, 20.0, 0.01, 0.1, 20.0, 0.1
		);
		input.addChangeListener(v -> preview.renderInterval = v.doubleValue());
		
		// This test uses the app's renderer class, not rendererClass, so withRendererClass has no
		// effect on whether the info panel exists.
		if (AbstractMIDIRenderer.class.isAssignableFrom(app.getRendererClass())) {
			otherPlayers = new RenderIntervalInfoPanel(app);
			input.addChangeListener(v -> calcOtherPlayers(v.floatValue()));
		} else {
			otherPlayers = null;
		}
		
		timer = new Timer(16, e -> preview.repaint());
		timer.setRepeats(true);
	}
	
	
	public RenderIntervalDialog withRendererCanvasSize (int canvasWidth, int canvasHeight) {
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		return this;
	}
	
	public RenderIntervalDialog withRendererClass (Class<?> rendererClass) {
		this.rendererClass = rendererClass;
		return this;
	}
	
	
	/**
	 * 画面を表示します。<br>
	 * Displays the screen.
	 */
	public void show () {
		// Fills the info labels for the initial value, so they show numbers before the slider is
		// touched.
		calcOtherPlayers((float) preview.renderInterval);
		timer.start();
		
		ArrayList<Object> msg = new ArrayList<>(Arrays.asList(
			preview,
			input.panel,
			app.lang.get("options.notImmediate"),
			app.lang.get("option.renderInterval.note")
		));
		
		// Exact class comparison: a subclass of TickBasedDefaultMIDIRenderer does not get the
		// extra note.
		if ((rendererClass != null? rendererClass : app.getRendererClass()) == TickBasedDefaultMIDIRenderer.class) {
			msg.add(app.lang.get("option.renderInterval.note.tickBasedRenderer"));
		}
		
		if (otherPlayers != null) {
			// Index 2 places the info panel right after the preview and slider, ahead of the
			// notes.
			msg.add(2, otherPlayers.panel);
		}
		
		int result = JOptionPane.showConfirmDialog(
			app, msg.toArray(),
			"Render Interval", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE
		);
		
		timer.stop();
		
		if (result == JOptionPane.OK_OPTION) {
			onConfirm.accept(input.getDoubleValue());
		}
	}
	
	
	// Estimates the comparable settings of other MIDI players for the given render interval
	private void calcOtherPlayers (float ri) {
		if (otherPlayers == null) {
			return;
		}
		
		Rectangle rect = new Rectangle();
		app.getRenderer().getOverlayBoundary(rect);
		
		final float w = canvasWidth, h = canvasHeight;
		
		// Example with a 1280×720 canvas and ri = 1: ideal key height ≈ 110.98 and the cap is 180,
		// so the notes area is 720 − 110.98 + 0.5 ≈ 609.52 and the first label gets ≈ 0.2032; the
		// second gets 612 and the third (720 − 95) / 1000 = 0.625.
		final float pfaIdealKeyCY = (w / 75f / 0.1775f / 0.95f + 2f) / 0.93f;
		final float pfaMaxKeyCY = h * 0.25f;
		final float pfaNotesCY = h - Math.min(pfaIdealKeyCY, pfaMaxKeyCY) + 0.5f;
		final float pfa = ri * pfaNotesCY / 3000f;
		
		final float zenith = ri * h * 0.85f;
		
		final float kiva = ri * (h - 95) / 1000f;
		
		otherPlayers.labelPFA.setText(Utils.dfDecimal2Comma.format(pfa));
		otherPlayers.labelZenith.setText(Utils.dfComma.format(zenith));
		otherPlayers.labelKiva.setText(Utils.dfDecimal2Comma.format(kiva));
	}
	
	
}
