/*
 * Stand-in sound card, for machines without one; not part of the program.
 * A MixerProvider (registered in META-INF/services) with one mixer, whose SourceDataLine takes PCM
 * at the real rate of its format, so Gervill plays at normal speed. When the system property
 * stubs.audio.file names a file, the line appends the raw PCM it receives there.
 * Only the members that Java Sound and Gervill call do anything.
 */
package stubs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SoundCard extends MixerProvider {
	
	private static final Mixer.Info INFO = new Mixer.Info("Stub Sound Card", "stubs", "Stand-in sound card", "1.0") {};
	private static final Line.Info LINE = new Line.Info(SourceDataLine.class);
	private static final Mixer MIXER = new Card();
	
	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}
	
	@Override
	public Mixer getMixer(Mixer.Info info) {
		if(info != null && info != INFO) throw new IllegalArgumentException("Not this provider's mixer: " + info);
		return MIXER;
	}
	
	static class Card implements Mixer {
		public Mixer.Info getMixerInfo() { return INFO; }
		public boolean isLineSupported(Line.Info info) { return LINE.matches(info); }
		public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
		public Line getLine(Line.Info info) throws LineUnavailableException {
			if(!isLineSupported(info)) throw new IllegalArgumentException("Not supported: " + info);
			return new Output();
		}
		/**
		 * Empty, whereas a Mixer lists here the source lines it supports; getLine below still
		 * hands out an Output for a SourceDataLine info.
		 */
		public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) {}
		public void unsynchronize(Line[] lines) {}
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public void open() {}
		public void close() {}
		/**
		 * Open from the start, and open and close change nothing, unlike a real mixer.
		 */
		public boolean isOpen() { return true; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
		public void addLineListener(LineListener listener) {}
		public void removeLineListener(LineListener listener) {}
	}
	
	static class Output implements SourceDataLine {
		private AudioFormat format;
		private int bufferSize;
		private boolean open, running;
		private long startNanos, written;
		private OutputStream file;
		
		public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
			this.format = format;
			// Without a size, half a second of sound
			this.bufferSize = bufferSize > 0 ? bufferSize : (int)format.getFrameRate() / 2 * format.getFrameSize();
			String name = System.getProperty("stubs.audio.file");
			try {
				file = name == null ? null : new FileOutputStream(name, true);
			} catch(IOException ex) {
				throw new LineUnavailableException(ex.toString());
			}
			open = true;
		}
		
		public void open(AudioFormat format) throws LineUnavailableException {
			open(format, AudioSystem.NOT_SPECIFIED);
		}
		
		public void open() throws LineUnavailableException {
			open(new AudioFormat(44100, 16, 2, true, false));
		}
		
		public void start() {
			startNanos = System.nanoTime();
			written = 0;
			running = true;
		}
		
		public void stop() {
			running = false;
		}
		
		/**
		 * Returns once all but one buffer of what was written since start has played, at
		 * bytes / frame size / sample rate seconds.
		 */
		public int write(byte[] b, int off, int len) {
			try {
				if(file != null) file.write(b, off, len);
			} catch(IOException ex) {
				throw new UncheckedIOException(ex);
			}
			written += len;
			long due = startNanos + (long)((written - bufferSize) * 1e9 / format.getFrameSize() / format.getFrameRate());
			long wait = due - System.nanoTime();
			if(wait > 0) LockSupport.parkNanos(wait);
			return len;
		}
		
		public void close() {
			running = open = false;
			try {
				if(file != null) file.close();
			} catch(IOException ex) {
				throw new UncheckedIOException(ex);
			}
		}
		
		public boolean isOpen() { return open; }
		public boolean isRunning() { return running; }
		public boolean isActive() { return running; }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return bufferSize; }
		public Line.Info getLineInfo() { return LINE; }
		/**
		 * Returns at once, whereas SourceDataLine.drain blocks until queued data has played; flush
		 * likewise discards nothing here.
		 */
		public void drain() {}
		public void flush() {}
		public int available() { return 0; }
		/**
		 * Stays 0, unlike a real line, whose frame and microsecond positions count what has
		 * played.
		 */
		public int getFramePosition() { return 0; }
		public long getLongFramePosition() { return 0; }
		public long getMicrosecondPosition() { return 0; }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
		public void addLineListener(LineListener listener) {}
		public void removeLineListener(LineListener listener) {}
	}
}
