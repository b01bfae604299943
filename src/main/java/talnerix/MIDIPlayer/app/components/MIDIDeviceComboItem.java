/*
 * Combo box entry that holds a MIDI device info and a fallback name. `toString` supplies the shown
 * text: the device's name when `info` is present, otherwise the given name.
 */
package talnerix.MIDIPlayer.app.components;

import javax.sound.midi.MidiDevice;

/**
 * Represent an item in device selection combo box.
 */
public class MIDIDeviceComboItem {
    public final MidiDevice.Info info;
    public final String name;
    public MIDIDeviceComboItem(MidiDevice.Info info, String name) {
        this.info = info;
        this.name = name;
    }

    @Override
    public String toString() {
        return info == null ? name : info.getName();
    }
}
