/*
 * Builds a font picker: a text field above a scrolling list of installed font family names, beside
 * a FontPreviewPanel showing sample strings in the chosen family. Typing selects the list entry
 * whose name equals the text, ignoring case, and scrolls to the first prefix match. Selecting in
 * the list copies the name back into the field. getFontName returns the field's text, not the list
 * selection, and reset reloads the families from the graphics environment.
 */
package talnerix.MIDIPlayer.app.components;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Position;

import talnerix.MIDIPlayer.app.MIDIPlayerApp;

public class FontPanel {
	
	private List<String> fonts;
	
	public final JPanel panel;
	
	private final JTextField chooserInput;
	private final JList<String> chooserList;
	private final FontPreviewPanel previewPanel;
	
	public FontPanel(MIDIPlayerApp app) {
		panel = new JPanel(new GridBagLayout());
		panel.setPreferredSize(new Dimension(550, 300));
		
		// create font chooser panel
		JPanel chooserPanel = new JPanel(new BorderLayout());
		chooserInput = new JTextField();
		chooserList = new JList<String>();
		JScrollPane chooserScroll = new JScrollPane(chooserList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		DocumentInputListener.addTo(chooserInput.getDocument(), e -> {
			// fonts is null until reset runs at the end of the constructor; an empty field returns
			// early, and text with no exact match leaves the selection and preview unchanged.
			if(fonts == null) return;
			String t = chooserInput.getText();
			if(t.isEmpty()) return;
			int l = fonts.size();
			for(int i = 0; i < l; i++) {
				String f = fonts.get(i);
				if(f.equalsIgnoreCase(t)) {
					chooserList.setSelectedIndex(i);
					updateFont();
					break;
				}
			}
			// getNextMatch finds the first entry that starts with the text, ignoring case, so
			// scrolling follows partial input even without an exact match.
			chooserList.ensureIndexIsVisible(chooserList.getNextMatch(t, 0, Position.Bias.Forward));
		});
		chooserList.addListSelectionListener(e -> {
			// The field update is deferred because this listener can fire from inside the field's
			// own document event, and Swing rejects changing a document while it notifies
			// listeners.
			SwingUtilities.invokeLater(() -> {
				if(e.getValueIsAdjusting()) return;
				String font = chooserList.getSelectedValue();
				// Only a differing name is written back: typing 'arial' that matches 'Arial' is
				// replaced by the list's spelling, and identical text is left alone.
				if(!chooserInput.getText().equals(font)) {
					chooserInput.setText(chooserList.getSelectedValue());
				}
			});
		});
		chooserPanel.add(chooserInput, BorderLayout.NORTH);
		chooserPanel.add(chooserScroll, BorderLayout.CENTER);
		
		// create font preview panel
		previewPanel = new FontPreviewPanel();
		previewPanel.setOpaque(false);
		previewPanel.addText(new FontPreviewPanel.PreviewText(app.lang.get("option.font.preview.number"), "123,456,789.0"));
		previewPanel.addText(new FontPreviewPanel.PreviewText(app.lang.get("option.font.preview.latin"), "Fonts make videos beautiful."));
		previewPanel.addText(new FontPreviewPanel.PreviewText(app.lang.get("option.font.preview.japanese"), "フォントは動画を美しくする。"));
		previewPanel.addText(new FontPreviewPanel.PreviewText(app.lang.get("option.font.preview.chinese"), "字体使视频美观。字體使視頻美觀。"));
		previewPanel.addText(new FontPreviewPanel.PreviewText(app.lang.get("option.font.preview.korean"), "글꼴은 비디오를 아름답게 만듭니다."));
		
		// set up panel layout
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets.set(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.weighty = 1.0;
		// ipadx and ipady enlarge the chooser by 150 pixels beyond its minimum size; the preview
		// then takes all spare width through weightx 1.
		gbc.ipadx = 150;
		gbc.ipady = 150;
		panel.add(chooserPanel, gbc);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.ipadx = 0;
		panel.add(previewPanel, gbc);
		
		// The font list is loaded last, after every component it touches exists.
		reset();
	}
	
	public void reset() {
		String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		this.fonts = Arrays.asList(fonts);
		chooserList.setListData(fonts);
		updateFont();
	}
	
	public String getFontName() {
		return chooserInput.getText();
	}
	
	/**
	 * Setting the text runs the document listener, which selects the matching family and refreshes
	 * the preview.
	 */
	public void setFontName(String font) {
		chooserInput.setText(font);
	}
	
	private void updateFont() {
		String fontName = chooserList.getSelectedValue();
		// The preview uses a fixed 22-point plain style.
		Font font = new Font(fontName, Font.PLAIN, 22);
		previewPanel.setFont(font);
		previewPanel.repaint();
	}
	
}
