/*
 * Builds one row of the language menu: the language's own name, drawn in a font chosen for that
 * language; the same name as given by the base pack (`labelNameInAppLang`); and a font section
 * that is shown only while the row is selected. The constructor picks the font with
 * `Utils.findFirstInstalledFont`, falls back to "SansSerif", builds the widgets and calls
 * `update()`. After that, `setBase` swaps the base pack and calls `update()` again. `update()`
 * recomputes which parts are visible, the button state and the left border.
 */
package talnerix.MIDIPlayer.app.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.util.Objects;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.AppUI;
import talnerix.MIDIPlayer.app.LanguagePack;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;

/**
 * Represent an item in language list.
 */
public class LanguageListItemPanel {
    /**
     * Font family used for this row's text: the first installed font found for the pack, or
     * "SansSerif" when none is found.
     */
    private final String fontFamily;
    private final MIDIPlayerApp app;
    public final LanguagePack pack;
    /**
     * The pack this row is compared against to decide whether it is selected. It starts as
     * `app.lang` and is replaced by `setBase`.
     */
    private LanguagePack base;

    public final JPanel panel;
    private final JLabel labelNameInAppLang;
    private final JPanel panelFont;
    private final JButton btnFont;

    /**
     * Creates a list item for language in language menu.
     * @param app The MIDIPlayer instance.
     * @param pack The language pack to represent.
     */
    public LanguageListItemPanel(MIDIPlayerApp app, LanguagePack pack) {
        this.app = app;
        this.base = app.lang;
        this.pack = pack;

        // `fontValue` stays null when no font is found. It is kept apart from `fontFamily` because
        // the font-name label and the button action need the raw result.
        String fontValue = Utils.findFirstInstalledFont(pack, null);

        fontFamily = fontValue == null ? "SansSerif" : fontValue;

        panel =  new JPanel(new BorderLayout());
        panel.setAlignmentX(0.0f);
        panel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        JLabel label = new JLabel(pack.getLanguageName());
        label.setFont(new Font(fontFamily, Font.PLAIN, 22));

        labelNameInAppLang = new JLabel();
        labelNameInAppLang.setForeground(Color.GRAY);

        panelFont =  new JPanel(new BorderLayout());
        panelFont.setVisible(false);

        JPanel panelFontLeft = new JPanel();
        panelFontLeft.setLayout(new BoxLayout(panelFontLeft, BoxLayout.Y_AXIS));

        JLabel labelFont = new JLabel(pack.get("option.language.font"));
        labelFont.setFont(AppUI.createCustomFont(fontFamily, AppUI.LabelFont.CAPTION));

        // Three cases for the label text: null gives the "not installed" text; a font equal to the
        // current UI family gives its name plus the "using" suffix; any other font gives the bare
        // name.
        JLabel labelFontName = new JLabel(fontValue == null
            ? pack.get("option.language.font.notInstalled")
            : (fontValue.equals(AppUI.getFontFamily())
                ? fontValue + pack.get("option.language.font.using")
                : fontValue));

        labelFontName.setFont(AppUI.createCustomFont(fontFamily, AppUI.LabelFont.BODY));

        btnFont = new JButton(pack.get("option.language.font.change"));
        btnFont.setFont(AppUI.createCustomFont(fontFamily, AppUI.LabelFont.INPUT));
        // Clicking applies the font app-wide and locks the button. Only a later `update()` resets
        // the text and re-enables it, and only while `fontFamily` still differs from
        // `AppUI.getFontFamily()`.
        btnFont.addActionListener(e -> {
            app.setUIFont(fontValue);

            btnFont.setText(pack.get("option.language.font.changed"));
            btnFont.setEnabled(false);
        });

        panelFont.add(btnFont, BorderLayout.LINE_END);

        panelFontLeft.add(labelFont);
        panelFontLeft.add(labelFontName);

        panelFont.add(panelFontLeft, BorderLayout.LINE_START);

        panel.add(label, BorderLayout.LINE_START);
        panel.add(labelNameInAppLang, BorderLayout.LINE_END);
        panel.add(panelFont, BorderLayout.SOUTH);

        // `base` is still `app.lang` here, so the row for the active language starts out selected
        // and shows its font section.
        update();
    }

    /**
     * The font is applied to the label showing the name as given by the base pack, so that text
     * matches the base language.
     */
    public void setBase(LanguagePack base, String font) {
        this.base = base;
        labelNameInAppLang.setFont(AppUI.createCustomFont(font, AppUI.LabelFont.CAPTION));
        update();
    }

    private void update() {
        // Packs are matched by `getName()`, so two different pack objects with the same name count
        // as the same language.
        boolean isSelected = Objects.equals(pack.getName(), base.getName()),
            isFontAvailable = !fontFamily.equals(AppUI.getFontFamily());

        panelFont.setVisible(isSelected);
        btnFont.setVisible(isFontAvailable);

        if (isFontAvailable) {
            btnFont.setText(pack.get("option.language.font.change"));
            btnFont.setEnabled(true);
        }

        // Selected rows get a 3px blue bar and 5px padding. The active language, when not
        // selected, gets the same bar in gray. Other rows get an 8px empty left inset, because 3 +
        // 5 = 8 keeps every name lined up.
        if (isSelected) {
            panel.setBorder(new CompoundBorder(
                new MatteBorder(0, 3, 0, 0, Utils.BLUE),
                new EmptyBorder(3, 5, 3, 0)));
        } else if (Objects.equals(pack.getName(), app.lang.getName())) {
            panel.setBorder(new CompoundBorder(
                new MatteBorder(0, 3, 0, 0, Color.LIGHT_GRAY),
                new EmptyBorder(3, 5, 3, 0)));
        } else {
            panel.setBorder(new EmptyBorder(3, 8, 3, 0));
        }

        labelNameInAppLang.setText(pack.getLanguageName(base.getName(), ""));
    }
}
