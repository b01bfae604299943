package talnerix.MIDIPlayer.midi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that has position, size and progress percentage
 */
public class ProgressInputStream extends FilterInputStream {
	
	/* The number of bytes read (a.k.a. current byte position) */
	protected long read;
	/* The number of bytes in the stream/file */
	protected long size;
	/* Whether this stream has not been closed yet */
	protected boolean opened;
	/* If true, then the stream has been tried to read after end of stream. */
	private boolean eos;
	/* If mark() was used, this value will be set to the point it was marked. */
	private long mark = -1;
	
	/** Opens a new stream from file. */
	public ProgressInputStream(final File f) throws IOException {
		super(new BufferedInputStream(new FileInputStream(f)));
		this.size = f.length();
		this.opened = true;
	}

	/** Wraps an existing InputStream, with size queried using {@link InputStream#available()} */
	public ProgressInputStream(final InputStream in) {
		super(in);
		try {
			this.size = in.available();
		} catch(IOException ex) {
			this.size = 1;
		}
		this.opened = true;
	}

	/** Wraps an existing InputStream, with pre-known size */
	public ProgressInputStream(final InputStream in, final long size) {
		super(in);
		this.size = size;
		this.opened = true;
	}

	@Override
	public int read() throws IOException {
		final int c = this.in.read();
		if(c == -1) throwEos();
		this.read++;
		return c;
	}

	@Override
	public int read(final byte[] b) throws IOException {
		final int c = this.in.read(b);
		if(c != b.length) throwEos();
		this.read += c;
		return c;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		final int c = this.in.read(b, off, len);
		if(c != len) throwEos();
		this.read += c;
		return c;
	}

	@Override
	public synchronized void mark(int readlimit) {
		super.mark(readlimit);
		this.mark = this.read;
	}

	@Override
	public synchronized void reset() throws IOException {
		super.reset();
		this.read = this.mark;
	}

	@Override
	public long skip(final long n) throws IOException {
		for(long remaining = n, s; remaining > 0; remaining -= s) {
			if((s = super.skip(remaining)) <= 0) return n - remaining;
			this.read += s;
		}
		return n;
	}

	@Override
	public void close() throws IOException {
		super.close();
		this.opened = false;
	}

	/** @return how many bytes already used by this stream (current byte position) */
	public long getPosition() {
		return this.read;
	}

	/** @return this stream's total size */
	public long getSize() {
		return this.size;
	}

	/** @return this stream progress as 0 to 1 value */
	public double getProgress() {
		return this.read / (double)this.size;
	}

	/** @return true if the stream tried to read after end of stream */
	public boolean didReadAfterEos() {
		return this.eos;
	}

	private void throwEos() throws IOException {
		this.eos = true;
		throw new IOException("End of Stream reached (make sure the file isn't corrupt)");
	}

}
