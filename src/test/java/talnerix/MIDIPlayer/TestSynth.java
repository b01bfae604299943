/*
 * Offers one MIDI device under INFO. Each getDevice call returns a new Device, but every Device
 * appends to the one static received list, so a test clears the list, drives the program, then
 * asks got whether a message with given bytes arrived.
 */
package talnerix.MIDIPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

/** The tests' own MIDI device, offered to the program as a synth: it keeps every message it receives. */
public class TestSynth extends MidiDeviceProvider {

	/**
	 * The empty braces make an anonymous subclass, because the Info constructor is protected.
	 */
	public static final MidiDevice.Info INFO = new MidiDevice.Info("Test Synth", "tests", "Keeps what it receives", "1") {};

	/** The bytes of every message received, in order */
	public static final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

	@Override
	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { INFO };
	}

	@Override
	public MidiDevice getDevice(MidiDevice.Info info) {
		return new Device();
	}

	/** Whether a message with these bytes was received */
	public static boolean got(int... bytes) {
		byte[] b = TestData.bytes(bytes);
		// Streaming a synchronized list is not covered by its own lock, so the check holds the
		// list's lock while device threads may still be adding.
		synchronized (received) {
			return received.stream().anyMatch(m -> Arrays.equals(m, b));
		}
	}

	private static class Device implements MidiDevice, Receiver {
		private boolean open;

		public void send(MidiMessage message, long timeStamp) { received.add(message.getMessage()); }
		public Info getDeviceInfo() { return INFO; }
		public void open() { open = true; }
		public void close() { open = false; }
		public boolean isOpen() { return open; }
		/**
		 * Per the MidiDevice rules, -1 here means no timestamp support and an unlimited number of
		 * receivers; no transmitters are offered.
		 */
		public long getMicrosecondPosition() { return -1; }
		public int getMaxReceivers() { return -1; }
		public int getMaxTransmitters() { return 0; }
		public Receiver getReceiver() { return this; }
		public List<Receiver> getReceivers() { return List.of(this); }
		public Transmitter getTransmitter() { throw new UnsupportedOperationException(); }
		public List<Transmitter> getTransmitters() { return List.of(); }
	}
}
