/*
 * Forwards each write to the paired input stream's synchronized buffer methods, which block while
 * the buffer is full. connect marks the sink as connected, a flag both read and write checks on
 * the sink require; close marks the writer's end so readers drain what is buffered and then get
 * -1.
 */
package com.sydalia.shared.communication;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The writing end of a CommunicationPipedInputStream. Closing it marks the end of data; the reader
 * still gets what is buffered.
 */
public class CommunicationPipedOutputStream extends OutputStream {
	private CommunicationPipedInputStream m_sink;

	public CommunicationPipedOutputStream(CommunicationPipedInputStream sink) throws IOException {
		connect(sink);
	}

	synchronized void connect(CommunicationPipedInputStream sink) throws IOException {
		if (sink == null)
			throw new NullPointerException();
		// A sink pairs with only one output stream, since connected is never cleared.
		if (m_sink != null || sink.connected)
			throw new IOException("Already connected");
		m_sink = sink;
		sink.connected = true;
	}

	private CommunicationPipedInputStream getSink() throws IOException {
		if (m_sink == null)
			throw new IOException("Pipe not connected");
		return m_sink;
	}

	public void write(int b) throws IOException {
		getSink().writeToBuffer(b);
	}

	public void write(byte[] buffer, int off, int len) throws IOException {
		if (len == 0)
			return;
		getSink().writeToBuffer(buffer, off, len);
	}

	@Override
	public void flush() throws IOException {
		CommunicationPipedInputStream sink = getSink();
		// notifyAll needs the sink's monitor; without it, an IllegalMonitorStateException is
		// thrown.
		synchronized (sink) {
			sink.notifyAll();
		}
	}

	@Override
	public void close() throws IOException {
		// Closing before any connect does nothing.
		if (m_sink != null)
			m_sink.writeToBufferLast();
	}
}
