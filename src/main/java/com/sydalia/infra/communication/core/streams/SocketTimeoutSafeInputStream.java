/*
 * Wraps a socket's input stream so that each read call gets one overall time budget instead of a
 * fresh socket timeout per attempt. When the socket timeout fires early, the read is retried with
 * the socket timeout set to the time left, and it throws only once the whole budget has passed;
 * both read methods share this loop through handleTimeout.
 */
package com.sydalia.infra.communication.core.streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;

/**
 * Timeout sensitive input stream. This class takes care of timeout which would not re-set between iterations.
 */
public class SocketTimeoutSafeInputStream extends InputStream {
  private InputStream m_input;
  private int m_timeout;
  private Socket m_socket;

  public SocketTimeoutSafeInputStream(InputStream input, Socket socket, int timeout) {
    m_input = input;
    m_timeout = timeout;
    m_socket = socket;
  }

  public int read() throws IOException {
    long startTime = System.currentTimeMillis();

    int remainingTimeout = m_timeout;

    while (true) {
      try {
        // Set before every attempt, so each new read call starts again from the full m_timeout.
        m_socket.setSoTimeout(remainingTimeout);
        return m_input.read();
      }
      catch (InterruptedIOException e) {
        remainingTimeout = handleTimeout(startTime, e);
      }
    }
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  public int read(byte[] b, int off, int len) throws IOException {
    long startTime = System.currentTimeMillis();

    int remainingTimeout = m_timeout;

    while (true) {
      try {
        m_socket.setSoTimeout(remainingTimeout);
        return m_input.read(b, off, len);
      }
      catch (InterruptedIOException e) {
        remainingTimeout = handleTimeout(startTime, e);
      }
    }
  }

  private int handleTimeout(long startTime, InterruptedIOException e) throws InterruptedIOException {
    long now = System.currentTimeMillis();

    long passed = now - startTime;

    // For example, with m_timeout 5000 and 3200 ms passed, this returns 1800 for the next attempt;
    // at 5000 ms or more it throws.
    if (passed >= m_timeout) {
      throw new InterruptedIOException(e.getMessage() + " (timeout was " + m_timeout + ")");
    }
    else {
      return m_timeout - (int)passed;
    }
  }

  public void close() throws IOException {
    m_input.close();
  }
}
