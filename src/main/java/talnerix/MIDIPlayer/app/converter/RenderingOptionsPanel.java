/*
 * Builds the Swing form that edits one RenderingOptions object: output size, framerate, renderer,
 * render interval, resource pack, preroll and credit overlay, and info overlay type, origin and
 * scale. Each widget's listener writes straight into the object held in the options field, and
 * getOptions returns that same object. Several settings offer a leading "current" entry that sets
 * a useCurrent flag in options and leaves the stored custom value alone. The constructor builds
 * the widgets and then calls setOptions, which pushes an options object into every widget;
 * listeners fired while it does so write back into that object.
 */
package talnerix.MIDIPlayer.app.converter;

import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import talnerix.MIDIPlayer.Utils;
import talnerix.MIDIPlayer.app.AppUtils;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.app.Resolution;
import talnerix.MIDIPlayer.app.components.ResourcePackInputPanel;
import talnerix.MIDIPlayer.app.dialogs.RenderIntervalDialog;
import talnerix.MIDIPlayer.render.InfoRenderer;
import talnerix.MIDIPlayer.render.info.OverlayOrigin;
import talnerix.MIDIPlayer.render.renderer.AbstractMIDIRenderer;
import talnerix.MIDIPlayer.resourcepack.DefaultResourcePack;
import talnerix.MIDIPlayer.resourcepack.ResourcePack;

public class RenderingOptionsPanel extends ConverterOptionsPanel {
    /**
     * Bounds of the custom render interval spinner, which steps by 0.01 between them; the
     * configured interval shown under the current entry must also lie in this range, because the
     * spinner model is built with it.
     */
    private static final double MIN_RENDER_INTERVAL = 0.01D;
    private static final double MAX_RENDER_INTERVAL = 20.0D;

    /**
     * `fromCurrentOption` is true when the leading "current" entry was picked; `value` is then null
     * or must be ignored. Handlers keep the old custom value in that case.
     */
    @FunctionalInterface
    private static interface ComboHandler<T> {
        public void onSelect(T value, boolean fromCurrentOption);
    }

    /**
     * Combo over a fixed array of values, optionally preceded by a "current" entry, that turns the
     * selected index back into an array element for the handler. With a current entry and three
     * values, index 0 reports (null, true) and index 2 reports (values[1], false).
     */
    private static class RenderingOptionCombo<T> {
        private final T[] values;
        private final boolean hasCurrentOption;

        private final JComboBox<String> combo;

        @SuppressWarnings("unchecked")
        public RenderingOptionCombo(T[] values, Function<T, String> formatValue, String currentOption,
                ComboHandler<T> selectHandler) {
            this.values = values;
            // A null label means no leading entry, so combo indices equal array indices.
            hasCurrentOption = (currentOption != null);

            combo = new JComboBox<>();
            if (hasCurrentOption) {
                combo.addItem(currentOption);
            }
            for (final T value : values) {
                combo.addItem(formatValue.apply(value));
            }

            // Added after the items, so building the combo fires nothing; afterwards JComboBox
            // fires an action for every setSelectedIndex, so selectCurrent and selectValue reach
            // the handler just as user picks do.
            combo.addActionListener(e -> {
                if (!hasCurrentOption) {
                    selectHandler.onSelect(values[combo.getSelectedIndex()], false);
                } else {
                    final int selectedIdx = combo.getSelectedIndex();
                    if (selectedIdx == 0) {
                        selectHandler.onSelect(null, true);
                    } else {
                        final int valueIdx = selectedIdx - 1;
                        // With one entry per value after the leading one, every selectable index
                        // gives a valueIdx from 0 to values.length - 1.
                        if (valueIdx < values.length) {
                            selectHandler.onSelect(values[valueIdx], false);
                        }
                    }
                }
            });
        }

        /**
         * Does nothing without a leading entry; otherwise the handler receives (null, true)
         * through the listener.
         */
        public void selectCurrent() {
            if (!hasCurrentOption) {
                return;
            }

            combo.setSelectedIndex(0);
        }

        /**
         * Matches by equals, so a loaded or copied renderer name matches too. If no element
         * matches, including a null value, the selection stays as it was.
         */
        public RenderingOptionCombo<T> selectValue(T value) {
            for (int i = 0; i < values.length; ++i) {
                if (values[i].equals(value)) {
                    // the "current" entry, if present, comes before the values
                    combo.setSelectedIndex(hasCurrentOption ? i + 1 : i);
                    break;
                }
            }
            return this;
        }
    }

    /**
     * A two-entry combo, current then custom, paired with a number spinner and any extra value
     * components. Choosing current disables the value components and shows the configured value;
     * choosing custom enables them and shows the stored custom value read through getValue. Every
     * spinner change reaches the handler, flagged by which entry is selected.
     */
    private static class CurrentOrCustomOptionSpinner<T extends Number & Comparable<T>> {
        /**
         * Shown while the current entry is selected and used as the model's starting value, so it
         * must lie between min and max or the SpinnerNumberModel constructor throws.
         */
        private final T currentOptionValue;
        private final Supplier<T> getValue;

        private final JComboBox<String> combo;
        private final JSpinner spinner;

        private final ArrayList<JComponent> valueComponents;

        public CurrentOrCustomOptionSpinner(String currentOption, String customOption,
                T currentOptionValue, T min, T max, T step,
                Supplier<T> getValue, ComboHandler<T> selectHandler) {
            this.currentOptionValue = currentOptionValue;
            this.getValue = getValue;

            // Index 0 is the current entry and index 1 the custom entry; setUseCurrent, setValue
            // and isCurrentOptionSelected depend on this order.
            combo = new JComboBox<>(new String[] { currentOption, customOption });
            combo.addActionListener(e -> onComboSelect());

            final SpinnerNumberModel spinnerModel = new SpinnerNumberModel(
                    currentOptionValue, min, max, step);
            spinner = new JSpinner(spinnerModel);
            // While the current entry is selected the flag is true, so handlers leave the custom
            // value alone even though the spinner shows the configured one.
            spinner.addChangeListener(e -> selectHandler.onSelect(
                    (T) ((JSpinner) e.getSource()).getValue(), combo.getSelectedIndex() == 0));
            final JFormattedTextField spinnerTextField =
                    ((JSpinner.NumberEditor) spinner.getEditor()).getTextField();
            spinnerTextField.setColumns(Math.max(4, spinnerTextField.getColumns()));

            // Enabled only in custom mode; the spinner comes first, and addValueComponent appends
            // more.
            valueComponents = new ArrayList<>();
            valueComponents.add(spinner);
        }

        public JComponent[] getAllComponents() {
            // The spinner is the first of valueComponents, so it follows the combo once.
            final JComponent[] allComponents = new JComponent[1 + valueComponents.size()];
            allComponents[0] = combo;
            for (int i = 0; i < valueComponents.size(); ++i) {
                allComponents[i + 1] = valueComponents.get(i);
            }
            return allComponents;
        }

        /**
         * Only components added before getAllComponents is called appear in its array, and so in
         * the layout built from it.
         */
        public void addValueComponent(JComponent component) {
            valueComponents.add(component);
        }

        public void setCurrentOrValue(boolean useCurrent, T value) {
            if (useCurrent) {
                setUseCurrent();
            } else {
                setValue(value);
            }
        }

        /**
         * Selecting index 0 runs onComboSelect, which disables the value components; any spinner
         * change that follows reports fromCurrentOption true.
         */
        public void setUseCurrent() {
            combo.setSelectedIndex(0);
            spinner.setValue(currentOptionValue);
        }

        /**
         * Selecting index 1 runs onComboSelect first, which loads the stored value via getValue;
         * only then does customValue replace it, so the handler ends with customValue.
         * RenderIntervalDialog's result arrives here and switches the combo to custom.
         */
        public void setValue(T customValue) {
            combo.setSelectedIndex(1);
            spinner.setValue(customValue);
        }

        private void onComboSelect() {
            final boolean useCurrent = isCurrentOptionSelected();
            for (final JComponent c : valueComponents) {
                c.setEnabled(!useCurrent);
            }
            // Switching to custom brings back the stored custom value instead of keeping the
            // configured value on display.
            spinner.setValue(useCurrent ? currentOptionValue : getValue.get());
        }

        private boolean isCurrentOptionSelected() {
            if (combo.getSelectedIndex() == 0) return true;
            return false;
        }
    }

    private final MIDIPlayerApp app;
    /**
     * The object being edited; listeners write into whichever object this holds when they fire,
     * and setOptions swaps it.
     */
    private RenderingOptions options;

    private final JComboBox<String> resolutionCombo;
    private final JSpinner widthSpinner;
    private final JSpinner heightSpinner;

    private final JSpinner fpsSpinner;
    private final RenderingOptionCombo<String> rendererCombo;
    private final CurrentOrCustomOptionSpinner<Double> renderIntervalSpinner;
    private final ResourcePackInputPanel packInput;

    private final JSpinner prerollSpinner;
    private final JCheckBox creditCheckbox;

    private final RenderingOptionCombo<OverlayOrigin> infoOverlayOriginCombo;
    private final RenderingOptionCombo<InfoRenderer> infoOverlayTypeCombo;
    private final CurrentOrCustomOptionSpinner<Float> infoOverlayScaleSpinner;

    public RenderingOptionsPanel(MIDIPlayerApp app, RenderingOptions initialOptions) {
        this.app = app;
        options = initialOptions;

        {
            addSubheading(app.lang.get("renderToVideo.rendering"));

            // Index 0 is the current size, 1 to n are COMMON_RESOLUTIONS in order and n + 1 is
            // custom; setResolution and setOptions rely on this layout.
            final Vector<String> resolutionComboItems = new Vector<>();
            resolutionComboItems.add(app.lang.get("renderToVideo.rendering.resolution.current"));
            for (final Resolution resolution : Resolution.COMMON_RESOLUTIONS) {
                resolutionComboItems.add(resolution.name);
            }
            resolutionComboItems.add(app.lang.get("renderToVideo.rendering.resolution.custom"));
            resolutionCombo = new JComboBox<>(resolutionComboItems);
            resolutionCombo.addActionListener(e -> setResolution(resolutionCombo.getSelectedIndex()));

            // Both size spinners accept 4 to 16384 and copy each change into options.width or
            // options.height; setResolution enables them only while the custom entry is selected.
            addOption(app.lang.get("renderToVideo.rendering.resolution"),
                    AppUtils.wrapHorizontally(FlowLayout.LEADING, 4,
                            resolutionCombo,
                            widthSpinner = createNumberSpinner(
                                    options.width, 4, 16384, v -> options.width = v),
                            new JLabel("x"),
                            heightSpinner = createNumberSpinner(
                                    options.height, 4, 16384, v -> options.height = v)));
        }

        {
            addOption(app.lang.get("renderToVideo.rendering.framerate"),
                    AppUtils.wrapHorizontally(FlowLayout.LEADING, 4,
                            fpsSpinner = createNumberSpinner(
                                    options.framerate, 10, 600, v -> options.framerate = v),
                            new JLabel("fps")));
        }

        {
            // Renderers are identified by simple class name. selectValue compares these names to
            // options.renderer by equals.
            rendererCombo = new RenderingOptionCombo<>(AbstractMIDIRenderer.getRenderers().stream()
                    .map(Class::getSimpleName).toArray(String[]::new),
                    value -> value,
                    app.lang.get("renderToVideo.rendering.renderer.current",
                            app.getRendererClass().getSimpleName()),
                    (rendererName, fromCurrentOption) -> {
                        // Picking the current entry sets only the flag, so options.renderer keeps
                        // the last named renderer.
                        options.useCurrentRenderer = fromCurrentOption;
                        if (!fromCurrentOption) {
                            options.renderer = rendererName;
                        }
                    });
            addOption(app.lang.get("renderToVideo.rendering.renderer"), rendererCombo.combo, true);
        }

        {
            // The current entry shows the configured render interval; switching to custom restores
            // options.renderInterval through the supplier.
            renderIntervalSpinner = new CurrentOrCustomOptionSpinner<>(
                    app.lang.get("renderToVideo.rendering.renderInterval.current"),
                    app.lang.get("renderToVideo.rendering.renderInterval.custom"),
                    app.getConfig().render.getRenderInterval(),
                    MIN_RENDER_INTERVAL, MAX_RENDER_INTERVAL, 0.01D,
                    () -> options.renderInterval,
                    (v, fromCurrentOption) -> {
                        options.useCurrentRenderInterval = fromCurrentOption;
                        if (!fromCurrentOption) {
                            options.renderInterval = v;
                        }
                    });

            final JButton renderIntervalConfigureButton = new JButton(
                    app.lang.get("renderToVideo.rendering.renderInterval.configure"));
            // The dialog starts from options.renderInterval, is told the panel's width, height and
            // the renderer looked up by options.renderer's simple name, and passes its result to
            // renderIntervalSpinner::setValue, which selects the custom entry.
            renderIntervalConfigureButton.addActionListener(e -> new RenderIntervalDialog(
                    app, options.renderInterval, renderIntervalSpinner::setValue)
                    .withRendererCanvasSize(options.width, options.height)
                    .withRendererClass(AbstractMIDIRenderer.findRendererBySimpleName(options.renderer))
                    .show());
            // Added before getAllComponents below, so the button is laid out after the spinner and
            // disabled whenever the current interval is selected.
            renderIntervalSpinner.addValueComponent(renderIntervalConfigureButton);

            addOption(app.lang.get("renderToVideo.rendering.renderInterval"),
                    AppUtils.wrapHorizontally(FlowLayout.LEADING, 4,
                            renderIntervalSpinner.getAllComponents()));
        }

        {
            // A null pack selects the current pack; a pack without a file is stored as a null
            // name, which setOptions reads back as DefaultResourcePack.
            packInput = new ResourcePackInputPanel(app, pack -> {
                options.useCurrentResourcePack = (pack == null);
                if (pack != null) {
                    options.resourcePack = (pack.getFile() == null ? null : pack.getFile().getName());
                }
            });
            addOption(app.lang.get("renderToVideo.rendering.resourcePack"), packInput);
        }

        {
            // Start delay in milliseconds, 0 to 10000, passed through setPreroll so edits are
            // ignored while the credit overlay is on.
            addOption(app.lang.get("renderToVideo.rendering.startTime"),
                    AppUtils.wrapHorizontally(FlowLayout.LEADING, 4,
                            AppUtils.labelIfNotEmpty(
                                    app.lang.get("renderToVideo.rendering.startTime.prefix")),
                            prerollSpinner = createNumberSpinner(
                                    options.preroll, 0, 10000, this::setPreroll),
                            AppUtils.labelIfNotEmpty(
                                    "ms" + app.lang.get("renderToVideo.rendering.startTime.suffix"))));

            creditCheckbox = new JCheckBox(
                    app.lang.get("renderToVideo.rendering.overlayCredit"), options.overlayCredit);
            // Locks the spinner from the start when the initial options already have the credit
            // overlay on, since no checkbox action has fired yet.
            prerollSpinner.setEnabled(!options.overlayCredit);
            creditCheckbox.addActionListener(e -> setOverlayCredit(creditCheckbox.isSelected()));

            addOption("", creditCheckbox, true);
        }

        {
            // Built before infoOverlayOriginCombo, yet setInfoOverlayType reads that field; this
            // holds because building the combo fires no action, and the first selection comes from
            // setOptions after both combos exist.
            infoOverlayTypeCombo = new RenderingOptionCombo<>(InfoRenderer.RENDERERS,
                    r -> app.lang.get("menu.view.showInfo." + r.name),
                    app.lang.get("renderToVideo.rendering.infoOverlayType.current",
                            app.lang.get("menu.view.showInfo."
                                    + InfoRenderer.getName(app.getConfig().render.overlay.info.type))),
                    this::setInfoOverlayType);
            addOption(app.lang.get("renderToVideo.rendering.infoOverlayType"),
                    infoOverlayTypeCombo.combo, true);
        }

        {
            // Its label shows the configured position; picking current sets only the flag, so
            // options.infoOverlayOrigin keeps the last chosen origin.
            infoOverlayOriginCombo = new RenderingOptionCombo<>(OverlayOrigin.values(),
                    origin -> app.lang.get("menu.view.showInfo.position." + origin),
                    app.lang.get("renderToVideo.rendering.infoOverlayOrigin.current",
                            app.lang.get("menu.view.showInfo.position."
                                    + app.getConfig().render.overlay.info.position)),
                    (origin, fromCurrentOption) -> {
                        options.useCurrentInfoOverlayOrigin = fromCurrentOption;
                        if (!fromCurrentOption) {
                            options.infoOverlayOrigin = origin;
                        }
                    });
            addOption(app.lang.get("renderToVideo.rendering.infoOverlayOrigin"),
                    infoOverlayOriginCombo.combo, true);
        }

        {
            // Scale runs from 0.25 to 8.0 in steps of 0.1, and the configured scale shown under
            // the current entry must lie in that range.
            infoOverlayScaleSpinner = new CurrentOrCustomOptionSpinner<>(
                    app.lang.get("renderToVideo.rendering.infoOverlayScale.current"),
                    app.lang.get("renderToVideo.rendering.infoOverlayScale.custom"),
                    app.getConfig().render.overlay.info.getScale(),
                    0.25F, 8.0F, 0.1F,
                    () -> options.infoOverlayScale,
                    (v, fromCurrentOption) -> {
                        options.useCurrentInfoOverlayScale = fromCurrentOption;
                        if (!fromCurrentOption) {
                            options.infoOverlayScale = v;
                        }
                    });

            addOption(app.lang.get("renderToVideo.rendering.infoOverlayScale"),
                    AppUtils.wrapHorizontally(FlowLayout.LEADING, 4,
                            infoOverlayScaleSpinner.getAllComponents()));
        }

        // Puts initialOptions into every widget, which also sets enabled states, such as the size
        // spinners' and the origin combo's, through the listeners it fires.
        setOptions(initialOptions);
    }

    public RenderingOptions getOptions() {
        return options;
    }

    /**
     * The field is replaced first, so every listener fired while the widgets are set writes into
     * newOptions rather than the old object.
     */
    public void setOptions(RenderingOptions newOptions) {
        this.options = newOptions;

        if (!options.useCurrentSize) {
            // Looks for a preset with the same width and height; with no match the loop ends at
            // the preset count, and i + 1 lands on the trailing custom entry. With 5 presets and
            // no match, i is 5 and index 6 is custom.
            int i = 0;
            for (; i < Resolution.COMMON_RESOLUTIONS.length; ++i) {
                final Resolution resolution = Resolution.COMMON_RESOLUTIONS[i];
                if (options.width == resolution.width
                        && options.height == resolution.height) {
                    break;
                }
            }
            // This fires setResolution, which sets useCurrentSize and the spinners' enabled state,
            // and for a preset or the current entry also their values.
            resolutionCombo.setSelectedIndex(i + 1);
        } else {
            resolutionCombo.setSelectedIndex(0);
        }
        widthSpinner.setValue(options.width);
        heightSpinner.setValue(options.height);

        fpsSpinner.setValue(options.framerate);

        if (options.useCurrentRenderer) {
            rendererCombo.selectCurrent();
        } else {
            rendererCombo.selectValue(options.renderer);
        }

        renderIntervalSpinner.setCurrentOrValue(
                options.useCurrentRenderInterval, options.renderInterval);

        // A null pack in the input panel stands for the current pack; a null name stands for the
        // default pack, and a named pack is loaded from the app's resource pack folder, falling
        // back to the default when loadPack returns null.
        if (options.useCurrentResourcePack) {
            packInput.setPack(null);
        } else {
            if (options.resourcePack == null) {
                packInput.setPack(DefaultResourcePack.INSTANCE);
            } else {
                final ResourcePack pack = ResourcePack.loadPack(
                        new File(app.getResourcePacksFolder(), options.resourcePack));
                packInput.setPack(pack != null ? pack : DefaultResourcePack.INSTANCE);
            }
        }

        // With the credit overlay on, the spinner shows the forced preroll while setPreroll drops
        // that value, so options.preroll keeps its own number.
        prerollSpinner.setValue(options.overlayCredit ? RenderingOptions.OVERLAY_FORCED_PREROLL : options.preroll);
        creditCheckbox.setSelected(options.overlayCredit);
        // setSelected fires no action, so the spinner's lock follows the new options here.
        prerollSpinner.setEnabled(!options.overlayCredit);

        if (options.useCurrentInfoOverlay) {
            infoOverlayTypeCombo.selectCurrent();
        } else {
            // The stored type name is mapped back to an InfoRenderer, since the combo holds
            // renderers while options holds names.
            infoOverlayTypeCombo.selectValue(InfoRenderer.findByName(options.infoOverlayType));
        }

        if (options.useCurrentInfoOverlayOrigin) {
            infoOverlayOriginCombo.selectCurrent();
        } else {
            infoOverlayOriginCombo.selectValue(options.infoOverlayOrigin);
        }

        infoOverlayScaleSpinner.setCurrentOrValue(
                options.useCurrentInfoOverlayScale, options.infoOverlayScale);
    }

    /**
     * Index 0 copies the app's canvas size into the spinners and sets useCurrentSize, indices 1 to
     * n load COMMON_RESOLUTIONS[index - 1], and the last index only enables the spinners, keeping
     * their values. With 5 presets, index 3 loads preset 2 and index 6 is custom.
     */
    private void setResolution(int selectedIndex) {
        options.useCurrentSize = (selectedIndex == 0);
        final boolean isCustomSelected = (selectedIndex == Resolution.COMMON_RESOLUTIONS.length + 1);
        widthSpinner.setEnabled(isCustomSelected);
        heightSpinner.setEnabled(isCustomSelected);

        if (selectedIndex == 0) {
            // The spinners' listeners copy these values into options.width and options.height.
            widthSpinner.setValue(app.getCanvasWidth());
            heightSpinner.setValue(app.getCanvasHeight());
        } else {
            final int resolutionIdx = selectedIndex - 1;
            // The custom entry, and -1 when nothing is selected, leave the spinners unchanged.
            if (resolutionIdx < 0 || resolutionIdx >= Resolution.COMMON_RESOLUTIONS.length) return;

            final Resolution resolution = Resolution.COMMON_RESOLUTIONS[resolutionIdx];
            widthSpinner.setValue(resolution.width);
            heightSpinner.setValue(resolution.height);
        }
    }

    private void setPreroll(int preroll) {
        // Also drops the forced preroll that setOverlayCredit puts into the spinner, so
        // options.preroll keeps the user's value.
        if (options.overlayCredit) return;
        options.preroll = preroll;
    }

    private void setOverlayCredit(boolean credit) {
        // The flag is set before the spinner changes, so setPreroll ignores the forced value
        // instead of storing it; turning the overlay off shows options.preroll again.
        options.overlayCredit = credit;
        prerollSpinner.setEnabled(!credit);
        prerollSpinner.setValue(credit ? RenderingOptions.OVERLAY_FORCED_PREROLL : options.preroll);
    }

    private void setInfoOverlayType(InfoRenderer value, boolean fromCurrentOption) {
        options.useCurrentInfoOverlay = fromCurrentOption;
        if (!fromCurrentOption) {
            options.infoOverlayType = value.name;
        }

        // The effective type is the configured one when current is chosen; the origin combo is
        // enabled only when that type is neither null nor HIDE.
        final InfoRenderer v = (fromCurrentOption ? app.getConfig().render.overlay.info.type : value);
        infoOverlayOriginCombo.combo.setEnabled(v != null && v != InfoRenderer.HIDE);
    }

    /**
     * Clamps the starting value into [min, max] so the SpinnerNumberModel constructor accepts it,
     * then reports each change as an int. A framerate of 1000 gives the fps spinner a starting
     * value of 600.
     */
    private static JSpinner createNumberSpinner(
            int value, int min, int max, IntConsumer onChange) {
        final SpinnerNumberModel model = new SpinnerNumberModel(
                Utils.clamp(value, min, max), min, max, 1);
        final JSpinner spinner = new JSpinner(model);
        spinner.addChangeListener(e -> onChange.accept(model.getNumber().intValue()));
        return spinner;
    }
}
