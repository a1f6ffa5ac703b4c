package com.sydalia.infra.communication.core.streams;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.server.MessageRunnerWorker;
import com.sydalia.infra.communication.core.server.QueryStringParms;
import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.setup.components.types.ProductCodeInfrastructure;
import com.sydalia.shared.communication.CommunicationException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Input stream wrapper for communication.
 */
public class CommunicationInputStream extends InputStream {
  /**
   * Innermost to outermost: socket, 64000-byte buffer, optional decryption, then optional
   * exception and trace layers.
   */
  private InputStream m_stream;
  private MessageRunnerWorker m_runner;
  private boolean m_useSdk;

  /**
   * Input stream wrapper for communication.
   *
   * @param socket traget socket.
   * @param msgCode unique code which describe this request.
   * @param installModeKey use in <code>http</code> when need to check install mode.
   * @param encrypt determines whether the data is encrypted.
   * @param cryptPath path to the signature folelr.
   * @throws CommunicationException when encountering input/output error.
   */
  public CommunicationInputStream(InputStream socket, String msgCode, boolean installModeKey, boolean encrypt,
                                  String cryptPath) throws CommunicationException {
    m_stream = socket;
    m_runner = null;
    m_useSdk = false;

    // The buffer sits beneath decryption, so decryption reads from the buffered stream.
    m_stream = new BufferedInputStream(m_stream, 64000);

    if (encrypt) {
      m_stream = CryptStreamFactory.getInstance(cryptPath, installModeKey).produceInputStream(m_stream, msgCode);
    }
  }

  /**
   * Input stream wrapper for communication.
   *
   * @param socket  traget socket.
   * @param parms query string.
   * @param runner worker instance.
   * @throws CommunicationException when encountering input/output error.
   */
  public CommunicationInputStream(InputStream socket, QueryStringParms parms,
                                  MessageRunnerWorker runner) throws CommunicationException {
    m_stream = socket;
    m_runner = runner;
    // In this constructor, runner must not be null.
    m_useSdk = m_runner.getSdkHandler().use();

    m_stream = new BufferedInputStream(m_stream, 64000);

    if (parms.isEncryptionOn()) {
      m_stream = CryptStreamFactory.getInstance().produceInputStream(m_stream, parms.getMsgCode());
    }
  }

  /**
   * Each call wraps the current stream, so calling it again or in a different order changes the
   * layering.
   */
  public void setExceptionHandler(String msg) {
    m_stream = new ExceptionHandlingInputStream(m_stream, msg);
  }

  public void setTrace(OutputStream traceFile, String traceHeader) {
    m_stream = new TraceInputStream(m_stream, traceFile, traceHeader);
  }

  public int read() throws IOException {
    try {
      int result = m_stream.read();
      // End of stream (-1) is not counted as a byte read.
      if (m_useSdk && result != -1) {
        m_runner.getSdkRecord().addBytesRead(1L);
      }
      return result;
    }
    catch (Exception e) {
      // A non-IO exception is rethrown as an IOException carrying only its message, so its cause
      // is lost.
      new CommunicationLogger(new ProductCodeInfrastructure().getCode()).logFine("Communication error occurred.", e);
      if (e instanceof IOException) {
        throw (IOException)e;
      }
      else {
        throw new IOException(e.getMessage());
      }
    }
  }

  public int read(byte[] buffer) throws IOException {
    try {
      // The three-argument read already logs, so a failure here is logged twice.
      return read(buffer, 0, buffer.length);
    }
    catch (Exception e) {
      new CommunicationLogger(new ProductCodeInfrastructure().getCode()).logFine("Communication error occurred.", e);
      if (e instanceof IOException) {
        throw (IOException)e;
      }
      else {
        throw new IOException(e.getMessage());
      }
    }
  }

  public int read(byte[] buffer, int off, int len) throws IOException {
    try {
      int result = m_stream.read(buffer, off, len);
      if (m_useSdk && result != -1) {
        // Counts the bytes actually returned, not the bytes requested.
        m_runner.getSdkRecord().addBytesRead(result);
      }
      return result;
    }
    catch (Exception e) {
      new CommunicationLogger(new ProductCodeInfrastructure().getCode()).logFine("Communication error occurred.", e);
      if (e instanceof IOException) {
        throw (IOException)e;
      }
      else {
        throw new IOException(e.getMessage());
      }
    }
  }

  public void close() throws IOException {
    m_stream.close();
  }
}
