/*
 * Builds Swing views for diagnosis fields: create picks a view class from the field's runtime
 * type, giving a label/value row for KeyValue fields and a line graph for LongList fields.
 * Following the lifecycle in the Javadoc, init runs once when the view is added, then
 * shouldRepaint and update run on every tick. A KeyValue view that already has additionalViews
 * when init runs becomes a clickable row that hides and shows them. The private constructor limits
 * subclasses to the nested classes here.
 */
package talnerix.MIDIPlayer.app.diagnosis;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.midi.diagnosis.ADiagnosis;
import talnerix.MIDIPlayer.midi.diagnosis.DiagnosisField;

/**
 * Represents
 * {@link talnerix.MIDIPlayer.midi.diagnosis.DiagnosisField
 * DiagnosisField}, and knows how to update that.
 */
public abstract class DiagnosisFieldView<T extends DiagnosisField> {

	/**
	 * Loaded once from the classpath and shared by every KeyValue view for its collapsed and
	 * expanded states.
	 */
	static final ImageIcon iconExpand = new ImageIcon(MIDIPlayerApp.class.getResource("/assets/ui/expand.png"));
	static final ImageIcon iconExpanded = new ImageIcon(MIDIPlayerApp.class.getResource("/assets/ui/expanded.png"));

	protected final MIDIPlayerApp app;
	protected final ADiagnosis diagnosis;
	protected final T field;
	/**
	 * KeyValue.init only reads this list, so child views must be added before init is called or
	 * they will never be made collapsible.
	 */
	protected final ArrayList<DiagnosisFieldView<?>> additionalViews;

	private DiagnosisFieldView(MIDIPlayerApp app, ADiagnosis diagnosis, T field) {
		this.app = app;
		this.diagnosis = diagnosis;
		this.field = field;
		this.additionalViews = new ArrayList<>();
	}

	public abstract JComponent getComponent();

	/**
	 * Called when added to the panel.
	 * Should initialize additionalViews, if any.
	 */
	public void init() {}

	/**
	 * Called in each tick, and if this returns true the panel will be
	 * layouted.
	 */
	public boolean shouldRepaint() { return false; }

	/**
	 * Called in each tick if the main component is visible.
	 */
	public abstract void update();

	public static DiagnosisFieldView<?> create(MIDIPlayerApp app, ADiagnosis diagnosis, DiagnosisField f) {
		// Checks run in this order; a field of any other type throws rather than getting no view.
		if (f instanceof DiagnosisField.KeyValue)
			return new KeyValue(app, diagnosis, (DiagnosisField.KeyValue)f);
		if (f instanceof DiagnosisField.LongList)
			return new LongList(app, diagnosis, (DiagnosisField.LongList)f);
		throw new UnsupportedOperationException("No view for diagnosis field "+f);
	}

	private static class KeyValue extends DiagnosisFieldView<DiagnosisField.KeyValue> {
		private final JPanel root;
		final JLabel label;
		private final JLabel value;
		boolean isAdditionalViewsVisible = false;

		public KeyValue(MIDIPlayerApp app, ADiagnosis diagnosis, DiagnosisField.KeyValue field) {
			super(app, diagnosis, field);
			// The label key is "diagnosis.", then the diagnosis class's simple name, a dot and the
			// field name.
			this.label = new JLabel(app.lang.get("diagnosis."+diagnosis.getClass().getSimpleName()+"."+field.name));
			// A single space keeps the value label at text height before the first update, where
			// an empty label would collapse.
			this.value = new JLabel(" ");
			label.setFont(AppUI.getFont(14, Font.PLAIN));
			value.setFont(AppUI.getFont(18, Font.PLAIN));

			this.root = AppUtils.setAlignmentX(AppUtils.createOptionPanel(label, value), 0);
		}

		@Override
		public void init() {
			// With no child views, the row gets no icon, cursor or listener and stays inert.
			if (!additionalViews.isEmpty()) {
				for (var v: additionalViews) {
					v.getComponent().setVisible(false);
				}
				label.setIcon(iconExpand);
				root.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				root.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						// Each click flips the flag and applies it to every child view, so two
						// clicks restore the collapsed state.
						isAdditionalViewsVisible = !isAdditionalViewsVisible;
						for (var v: additionalViews) {
							v.getComponent().setVisible(isAdditionalViewsVisible);
						}
						label.setIcon(isAdditionalViewsVisible ? iconExpanded : iconExpand);
					}
				});
			}
		}

		@Override
		public JComponent getComponent() {
			return root;
		}

		@Override
		public void update() {
			// Re-reads the field's text on every tick.
			value.setText(field.getValue());
		}

	}

	private static class LongList extends DiagnosisFieldView<DiagnosisField.LongList> {
		private final GraphPanel root;

		public LongList(MIDIPlayerApp app, ADiagnosis diagnosis, DiagnosisField.LongList field) {
			super(app, diagnosis, field);
			this.root = new GraphPanel();
			// The preferred width of 1 leaves the width to the enclosing layout; only the 100 px
			// height is requested.
			root.setPreferredSize(new Dimension(1, 100));
			root.setBackground(Color.WHITE);
			root.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		}

		@Override
		public JComponent getComponent() {
			return root;
		}

		@Override
		public boolean shouldRepaint() {
			var arr = field.getValue();
			// True whenever data is present, so the panel re-lays out on every tick while the list
			// is non-empty.
			if (arr != null && !arr.isEmpty()) return true;
			else return false;
		}

		@Override
		public void update() {}

		private class GraphPanel extends JComponent {

			@Override
			protected void paintComponent(Graphics gg) {
				super.paintComponent(gg);
				// Drawing on a copy keeps the antialiasing hint and colour off the caller's
				// Graphics; the copy is disposed on both return paths.
				Graphics2D g = (Graphics2D)gg.create();
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
				var arr = field.getValue();
				if (arr == null || arr.isEmpty()) {
					g.dispose();
					return;
				}

				int len = arr.size();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setColor(Utils.BLUE);
				float w = getWidth()-2, h = getHeight()-2;
				// Starting at min 0 and max 1 keeps zero in range and makes d at least 1, so the
				// division below never divides by zero; all-zero data gives d = 1 and a flat line
				// along the bottom.
				long min = 0, max = 1;
				for (int i = 0; i < len; i++) {
					long v = arr.get(i);
					min = Math.min(min, v);
					max = Math.max(max, v);
				}
				float d = max-min;
				int lastX = 0, lastY = 0;
				for (int i = 0; i < len; i++) {
					long v = arr.get(i);
					// Points spread over the width by index: for 4 values and w = 98, x is 1, 25,
					// 50 and 74, so the last point stops short of the right edge.
					int x = 1+(int)((float)i/arr.size()*w);
					// Scales so min sits at the bottom and max at the top: with min 0, max 10 and
					// h = 98, a value of 5 maps to y = 49 and 10 maps to y = 0.
					int y = (int)(h-(v-min)/d*h);
					if (i != 0) g.drawLine(lastX, lastY, x, y);
					lastX = x;
					lastY = y;
				}

				g.dispose();
			}

		}

	}

}
