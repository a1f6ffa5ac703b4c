/*
 * Implements a bounded ring-buffer pipe between threads. A writer thread pushes bytes in with the
 * package-private writeToBuffer methods, and a reader thread takes them out through the standard
 * InputStream read methods. Every buffer access holds the object's monitor. When the buffer is
 * full the writer waits in 200 ms slices, and when it is empty the reader does the same; each side
 * calls notifyAll before waiting to wake the other. writeToBufferLast marks an orderly end, so
 * reads return -1 once the remaining bytes are drained, while close from the reader makes later
 * writes and reads throw. An optional read timeout is measured from the last successful read.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.shared.util.time.EnhancedTime;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * 
 * description: input stream for the pipe streaming
 * 
 */

public class CommunicationPipedInputStream extends InputStream {
	/**
	 * Copied into writeSide on every write, so the reader checks the liveness of this thread; it
	 * defaults to the thread that built the stream.
	 */
	private Thread onlyOneWritingThread = null; // the active writing thread

	boolean closedByWriter = false;
	boolean closedByReader = false;
	boolean connected = false;
	/**
	 * Each side checks whether the other's thread is still alive, so a dead peer raises an
	 * IOException instead of blocking forever.
	 */
	Thread readSide, writeSide;
	private static final int WAIT_TIME = 200; // millis
	/**
	 * Capacity of the ring buffer; at most this many unread bytes can be held before a writer
	 * blocks.
	 */
	private static final int PIPE_SIZE = 64000; // buffer len in bytes

	private byte pipeBuffer[] = new byte[PIPE_SIZE];
	/**
	 * Needed because in == out occurs both when the buffer is empty and when it is full; this
	 * count tells the two apart and always equals the number of unread bytes.
	 */
	private int usedPipeBufferLen = 0; // used buffer len
	/**
	 * in is the next slot to write and out the next slot to read; both wrap to 0 at the end of
	 * pipeBuffer.
	 */
	private int in = 0; // input stream pointer
	private int out = 0; // output stream pointer

	/**
	 * A timeout of 0 disables the read timeout; m_lastReadTime is the start of the current timeout
	 * window.
	 */
	private int m_timeout = 0;
	private long m_lastReadTime = 0;

	/**
	 * constructor
	 */
	public CommunicationPipedInputStream() {
		onlyOneWritingThread = Thread.currentThread();
	}

	public void setReadSide() {
		readSide = Thread.currentThread();
	}

	public void setActiveWriteThread(Thread th) {
		onlyOneWritingThread = th;
	}

	/**
	 * @param miliSeconds
	 *            time out in milliseconds
	 * 
	 * set timeout for data read: method read will block at most that
	 * time, if there is no data.
	 * 
	 * Setting value 0 means no timeout at all.
	 */
	void setTimeout(int miliSeconds) {
		m_timeout = miliSeconds;
		// Restarts the window so that a new timeout is counted from now, not from an older read.
		resetTimeout();
	}

	void connect(CommunicationPipedOutputStream src) throws IOException {
		src.connect(this);
	}

	private void checksForReceive() throws java.io.IOException {
		if (!connected)
			throw new java.io.IOException("Pipe not connected");
		else if (closedByWriter || closedByReader)
			throw new java.io.IOException("Pipe closed");
		else if ((readSide != null) && !readSide.isAlive())
			throw new java.io.IOException("Read end dead");

		// Recorded before any blocking, so a reader waiting on an empty buffer can detect that
		// this writer has died.
		writeSide = onlyOneWritingThread;
		waitForBufferSpace();
	}

	private void waitForBufferSpace() throws java.io.IOException {
		// The loop re-tests after each wait because wait(200) can return without the reader having
		// freed any space; wait releases the monitor so that the reader can drain the buffer.
		while (this.usedPipeBufferLen >= pipeBuffer.length) {
			if (closedByReader || ((readSide != null) && !readSide.isAlive())) {
				throw new java.io.IOException("Pipe broken");
			}
			/* full: kick any waiting readers */
			notifyAll();
			try {
				wait(WAIT_TIME);
			} catch (InterruptedException ex) {
				throw new java.io.InterruptedIOException(
						"error in waiting for pipe read");
			}
		}
	}

	/**
	 * Callers already hold the monitor; the synchronized lock is re-entrant, so this does not
	 * block them.
	 */
	private synchronized void updateLen(int update) {
		usedPipeBufferLen += update;
	}

	synchronized void writeToBuffer(int b) throws java.io.IOException {
		checksForReceive();

		// Masking keeps the low 8 bits of the int argument, as OutputStream.write(int) requires.
		pipeBuffer[in++] = (byte) (b & 0xFF);

		// update used buffer len
		updateLen(1);

		if (in >= pipeBuffer.length) {
			in = 0;
		}
	}

	/**
	 * Precondition: len is no larger than the free space and the caller holds the monitor; nothing
	 * is checked here.
	 */
	private void easyWriteToBuffer(byte b[], int off, int len) {
		// optimize push of small blocks of bytes
		for (int i = 0; i < len; i++) {
			pipeBuffer[in++] = b[i + off];

			if (in >= pipeBuffer.length) {
				in = 0;
			}
		}

		updateLen(len);
	}

	synchronized void writeToBuffer(byte b[], int off, int len)
			throws java.io.IOException {
		validBuffer(b, off, len);
		checksForReceive();

		// A block that fits is copied at once; otherwise it is written in chunks. For example,
		// with 100 bytes free and len 250, 100 bytes are copied, then checksForReceive blocks
		// until the reader frees space, and so on until all 250 are stored.
		if (len > pipeBuffer.length - this.usedPipeBufferLen) {
			while (len > 0) {
				int currAvail = pipeBuffer.length - this.usedPipeBufferLen;
				if (currAvail > 0) {
					if (currAvail > len) {
						currAvail = len;
					}

					easyWriteToBuffer(b, off, currAvail);
					off += currAvail;
					len -= currAvail;
				}

				if (len > 0) {
					// Re-runs the closed and connected checks and waits for free space before the
					// next chunk is copied.
					checksForReceive();
				}
			} // while (len > 0)
		} else
			easyWriteToBuffer(b, off, len);
	}

	/**
	 * Buffered bytes are kept; the reader still receives them and gets -1 only after the buffer is
	 * empty.
	 */
	synchronized void writeToBufferLast() {
		// signify that we closed from this end
		closedByWriter = true;
		notifyAll();
	}

	/**
	 * A dead writer is treated as an error only when nothing is buffered and the writer did not
	 * close in order, so bytes written before that thread ended can still be read.
	 */
	private void readChecks() throws java.io.IOException {
		if (!connected) {
			throw new java.io.IOException("Pipe not connected");
		} else if (closedByReader) {
			throw new java.io.IOException("Pipe closed");
		} else if ((writeSide != null) && !writeSide.isAlive()
				&& !closedByWriter && (usedPipeBufferLen <= 0)) {
			throw new java.io.IOException(
					"Write end dead(" + writeSide.getName() + ")");
		}
	}

	/**
	 * Returns 0 once at least one byte is buffered, or -1 for an orderly end. The timeout is
	 * checked on every 200 ms pass, so it fires up to one slice late.
	 */
	private int waitForBufferData() throws java.io.IOException {
		while (this.usedPipeBufferLen <= 0) {
			checkTimeout();

			if (closedByWriter) {
				/* closed by writer, return EOF */
				return -1;
			} else if ((writeSide != null) && (!writeSide.isAlive())) {
				throw new java.io.IOException(
						"Pipe broken (write end dead)");
			}

			/* might be a writer waiting */
			notifyAll();
			try {
				wait(WAIT_TIME);
			} catch (InterruptedException ex) {
				throw new java.io.InterruptedIOException(
						"error while wating on pipe read");
			}
		}
		return 0;
	}

	private void resetTimeout() {
		if (m_timeout == 0)
			return;

		m_lastReadTime = System.currentTimeMillis();
	}

	private void checkTimeout() throws InterruptedIOException {
		if (m_timeout == 0)
			return;

		long currentTime = System.currentTimeMillis();

		// The first check with no window start opens the window instead of failing.
		if (m_lastReadTime == 0) {
			m_lastReadTime = currentTime;
			return;
		}

		// For example, with a 5000 ms timeout and a last read at time T, the first check after
		// T+5000 throws an InterruptedIOException.
		long diff = currentTime - m_lastReadTime;
		if (diff > m_timeout) {
			InterruptedIOException e = new InterruptedIOException("timeout " +
					+m_timeout + " passed, started at " + new EnhancedTime(
					m_lastReadTime).getTimeForTextMessage(true)
					+ " current time is " + new EnhancedTime(currentTime).getTimeForTextMessage(true));
			throw e;
		}
	}

	public synchronized int read() throws java.io.IOException {
		readChecks();
		// Only the single-byte read records the reader thread; read(byte[], int, int) leaves
		// readSide as it is.
		readSide = Thread.currentThread();

		if (waitForBufferData() == -1) {
			return -1;
		}

		// Masking gives 0..255, which keeps -1 free to mean end of stream.
		int ret = (pipeBuffer[out++] & 0xFF);

		if (out >= pipeBuffer.length)
			out = 0;

		// update used buffer len
		updateLen(-1);
		resetTimeout();

		return ret;
	}

	private void validBuffer(byte b[], int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > b.length) || (len < 0)
				|| ((off + len) > b.length) || ((off + len) < 0)) {
			throw new java.lang.IndexOutOfBoundsException();
		}
	}

	/**
	 * Precondition: len is no larger than usedPipeBufferLen; nothing is checked here.
	 */
	private int easyRead(byte b[], int off, int len) throws IOException {
		for (int i = 0; i < len; i++) {
			b[i + off] = pipeBuffer[out++];

			if (out >= pipeBuffer.length)
				out = 0;
		}

		// update used buffer len
		updateLen(-len);

		return len;
	}

	public synchronized int read(byte b[]) throws java.io.IOException {
		return read(b, 0, b.length);
	}

	public synchronized int read(byte b[], int off, int len)
			throws java.io.IOException {
		validBuffer(b, off, len);
		// A zero-length request returns 0 before any state check, even on a closed or unconnected
		// pipe.
		if (len == 0)
			return 0;

		readChecks();

		if (waitForBufferData() == -1) {
			return -1;
		}

		// min of what we want and what we got
		int retLen = (len > this.usedPipeBufferLen ? this.usedPipeBufferLen
				: len);

		resetTimeout();

		return easyRead(b, off, retLen);
	}

	/**
	 * Does not check whether the pipe is closed or connected; it only reports the count of unread
	 * bytes.
	 */
	public synchronized int available() throws java.io.IOException {
		return this.usedPipeBufferLen;
	}

	public synchronized void close() throws java.io.IOException {
		// Sets the flag and wakes a blocked writer; later reads and writes throw.
		closedByReader = true;
		notifyAll();
	}
}
