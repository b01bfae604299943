/*
 * Shows WelcomeRadioItem entries as a single-selection list that acts as a radio group. Items are
 * added in order to a DefaultListModel, and one JLabel renderer is reused for every cell. Items
 * whose value is a LanguagePack get a font chosen by Utils.findFirstInstalledFont, and all other
 * items keep the label's font family.
 */
package talnerix.MIDIPlayer.app.welcome;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.LanguagePack;

public class WelcomeRadio<T> extends JList<WelcomeRadioItem<T>>
{
	/**
	 * Installed as the list's model in the constructor, so getModel() and this field refer to the
	 * same list.
	 */
	private final DefaultListModel<WelcomeRadioItem<T>> model = new DefaultListModel<>();

	private static class WelcomeRadioRenderer extends JLabel implements ListCellRenderer<WelcomeRadioItem>
	{
		private static final long serialVersionUID = 1L;

		public WelcomeRadioRenderer()
		{
			AppUtils.centerLabel(this);
			setBackground(Color.DARK_GRAY);
			setForeground(Utils.GREEN);
		}

		@Override
		public Component getListCellRendererComponent(JList<? extends WelcomeRadioItem> list, WelcomeRadioItem item, int index, boolean isSelected, boolean cellHasFocus)
		{
			setText(item.getName());

			Font f = getFont();
			// Style and size come from the current font, and only the family changes; "SansSerif"
			// is passed as the second argument for LanguagePack values.
			setFont(new Font(item.getValue() instanceof LanguagePack ? Utils.findFirstInstalledFont((LanguagePack)item.getValue(), "SansSerif") : f.getName(), f.getStyle(), f.getSize()));

			// The label is opaque only when selected, so only the selected row shows the dark gray
			// background.
			setOpaque(isSelected);
			// The dashed border marks the cell that has focus; other cells have their border
			// cleared, because the label is reused between cells.
			setBorder(cellHasFocus ? BorderFactory.createDashedBorder(Color.GRAY) : null);
			return this;
		}
	}

	public WelcomeRadio()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setOpaque(false);

		setModel(model);
		setCellRenderer(new WelcomeRadioRenderer());
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	public WelcomeRadioItem<T> getItem(int idx)
	{
		return getModel().getElementAt(idx);
	}

	public void addItem(String name, T value)
	{
		addItem(new WelcomeRadioItem<>(name, value));
	}

	public void addItem(WelcomeRadioItem<T> item)
	{
		model.addElement(item);
	}

	/**
	 * Scans in insertion order and selects the first item whose name matches, comparing with
	 * Objects.equals so a null name is allowed. If no name matches, the selection stays as it was.
	 */
	public void selectItemByName(String name)
	{
		for(int i = 0; i < model.getSize(); i++)
		{
			WelcomeRadioItem<T> item = model.get(i);
			if(Objects.equals(name, item.getName()))
			{
				setSelectedIndex(i);
				return;
			}
		}
	}

}
