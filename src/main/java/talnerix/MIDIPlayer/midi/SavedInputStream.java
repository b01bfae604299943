/*
 * Keeps the 64 most recently read bytes in a ring on top of ProgressInputStream's position
 * counting. dataPos points at the newest byte and is -1 before any read. mark copies the ring and
 * its position, and reset restores them, so the ring matches the rewound position.
 */
package talnerix.MIDIPlayer.midi;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that remembers its last read bytes.
 */
public class SavedInputStream extends ProgressInputStream {
	
	private Byte[] data;
	private Byte[] lastMarkedData;
	private int dataPos, lastMarkedPos;
	
	public SavedInputStream(final InputStream is, final long length) {
		super(is, length);
		this.data = new Byte[64];
		this.lastMarkedData = new Byte[64];
		this.dataPos = -1;
	}
	
	@Override
	public int read() throws IOException {
		final int c = super.read();
		this.data[(this.dataPos = (this.dataPos+1) % this.data.length)] = (byte)c;
		return c;
	}
	
	@Override
	public int read(final byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		final int c = super.read(b, off, len);
		// Shorter reads append with wrap-around; reads of 64 or more bytes store only their last
		// 64 in order from index 0, e.g. 100 bytes put bytes 36–99 at 0–63 and set dataPos to 63.
		if(c < this.data.length) for(int i=0; i<c; i++)
		this.data[(this.dataPos = (this.dataPos+1) % this.data.length)] = b[off + i];
		else {
			for(int i=c-this.data.length, o=0; i<c; i++,o++)
			this.data[o] = b[off + i];
			this.dataPos = this.data.length - 1;
		}
		return c;
	}

	@Override
	public synchronized void mark(final int readlimit) {
		super.mark(readlimit);
		System.arraycopy(this.data, 0, this.lastMarkedData, 0, this.data.length);
		this.lastMarkedPos = this.dataPos;
	}

	@Override
	public synchronized void reset() throws IOException {
		super.reset();
		System.arraycopy(this.lastMarkedData, 0, this.data, 0, this.data.length);
		this.dataPos = this.lastMarkedPos;
	}
			
	@Override
	public void close() throws IOException {
		super.close();
		this.opened = false;
	}

	public Byte[] getData() {
		return data;
	}

	public int getDataPos() {
		return dataPos;
	}
	
}
