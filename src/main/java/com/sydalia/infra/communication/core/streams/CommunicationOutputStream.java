package com.sydalia.infra.communication.core.streams;

import com.sydalia.infra.communication.core.server.MessageRunnerWorker;
import com.sydalia.infra.communication.core.server.QueryStringParms;
import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.shared.communication.CommunicationException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream wrapper for communication.
 */
public class CommunicationOutputStream extends OutputStream {
  /**
   * Innermost to outermost: socket, 64000-byte buffer, optional encryption, then an optional trace
   * layer.
   */
  private OutputStream m_stream;
  private MessageRunnerWorker m_runner;
  private boolean m_useSdk;

  /**
   * Output stream wrapper for communication.
   *
   * @param socket  traget socket.
   * @param parms query string.
   * @param runner worker instance.
   * @throws CommunicationException when encountering input/output error.
   */
  public CommunicationOutputStream(OutputStream socket, QueryStringParms parms, MessageRunnerWorker runner)
      throws CommunicationException {
    m_stream = socket;
    m_runner = runner;
    // In this constructor, runner must not be null.
    m_useSdk = m_runner.getSdkHandler().use();

    // Bytes reach the socket only when the buffer fills or flush is called.
    m_stream = new BufferedOutputStream(m_stream, 64000);

    if (parms.isEncryptionOn()) {
      m_stream = CryptStreamFactory.getInstance().produceOutputStream(m_stream, parms.getMsgCode());
    }
  }

  /**
   * Output stream wrapper for communication.
   *
   * @param socket target socket.
   * @param msgCode unique code which describe this request.
   * @param installModeKey use in <code>http</code> when need to check install mode.
   * @param encrypt determines whether to encrypt the data.
   * @param cryptPath path to the signature folelr.
   * @throws CommunicationException when encountering input/output error.
   */
  public CommunicationOutputStream(OutputStream socket, String msgCode, boolean installModeKey, boolean encrypt,
          String cryptPath) throws CommunicationException {
    m_stream = socket;
    m_runner = null;
    m_useSdk = false;

    m_stream = new BufferedOutputStream(m_stream, 64000);

    if (encrypt) {
      m_stream = CryptStreamFactory.getInstance(cryptPath, installModeKey).produceOutputStream(m_stream, msgCode);
    }
  }

  public void setTrace(OutputStream traceFile, String traceHeader) {
    // The trace layer wraps the encrypting stream, so it sees data before encryption.
    m_stream = new TraceOutputStream(m_stream, traceFile, traceHeader);
  }

  public void flush() throws IOException {
    m_stream.flush();
  }

  public void write(int val) throws IOException {
    m_stream.write(val);
    // Counted only after the write returns, so a failed write is never counted.
    if (m_useSdk) {
      m_runner.getSdkRecord().addBytesWrite(1L);
    }
  }

  public void write(byte[] buffer) throws IOException {
    write(buffer, 0, buffer.length);
  }

  public synchronized void write(byte[] buffer, int off, int len) throws IOException {
    m_stream.write(buffer, off, len);
    if (m_useSdk) {
      // Counts the len requested, since write reports no partial count.
      m_runner.getSdkRecord().addBytesWrite(len);
    }

  }

  public void close() throws IOException {
    m_stream.close();
  }
}
