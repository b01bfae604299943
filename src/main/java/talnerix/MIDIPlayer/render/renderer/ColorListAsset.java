/*
 * Loads the colors for one renderer. onLoad takes PFA colors when the render config asks for them,
 * and otherwise loads the renderer's resource pack. getColors fills colorsGenerated from the
 * renderer's sequence and pack.
 */
package talnerix.MIDIPlayer.render.renderer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

import talnerix.MIDIPlayer.ColorAsset;
import talnerix.MIDIPlayer.app.MIDIPlayerApp;

public class ColorListAsset<T extends AbstractMIDIRenderer> extends ColorAsset {
    public final T renderer;
    public final ArrayList<Color> colorsGenerated = new ArrayList<Color>();

    public ColorListAsset(MIDIPlayerApp app, T renderer) {
        super(app);
        this.renderer = renderer;
    }

    public void onLoad() {
        if (app.getConfig().render.getUsePFAColors()) {
            loadPFAColors();
        } else {
            loadColors(renderer.resourcePack);
        }
    }

    /**
     * Clearing first makes each call replace the list rather than append to it; init passes the
     * sequence's note track count.
     */
    public void getColors(int colors) {
        colorsGenerated.clear();
        colorsGenerated.addAll(Arrays.asList(generateColors(renderer.seq, renderer.resourcePack, colors)));
    }
}
