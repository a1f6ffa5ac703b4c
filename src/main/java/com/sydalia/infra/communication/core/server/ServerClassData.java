package com.sydalia.infra.communication.core.server;

import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.output.Format;

/**
 * Data handling for server objects.
 */
class ServerClassData implements ServerClassDataInterface {
  /**
   * Thrown by putXml once the separator has been written, because the length header has to come
   * before the separator on the response stream.
   */
  private static final String ACCESS_ERROR = "putXml method must be called before any access to the output stream. " +
  "it can be called only once.";
  /**
   * Largest read buffer used for the request xml. A 20000-byte xml is read in pieces of at most
   * 8192 bytes: 8192, 8192, then 3616.
   */
  private static final int READ_CHUNK_SIZE = 8192;

  private InputStream m_inputStream;
  private OutputStream m_responseOutputStream;
  private OutputStream m_responseWrappedOutputStream;
  private Document m_returnedDocument = null;
  private int m_inputXmlLength = 0;
  private int m_outputXmlLength = 0;
  private String m_messageCode;
  private int m_version;
  private boolean m_gotXml = false;
  private boolean m_gotStream = false;
  private boolean m_seperatorPlaced;
  /**
   * Monitor that guards m_seperatorPlaced. getXmlLen waits on it until putXml or getOutputStream
   * places the separator.
   */
  private Object m_mutex;

  /**
   * Data handling for server objects.During the server object, the infra must ask all
   * the data during the service method. before the worder run the service the method,
   * it must get all the data it might use. this class ensure that no data is already
   * used.
   *
   * @param input  socket's input stream.
   * @param xmlLen xml length which should be extracted from the input steam.
   * @param version version of requesting client
   * @param resp   socket's output stream.
   * @param output socket's wrapped (secured) output stream.
   * @param msgCode unique code which describe this request.
   * @throws JDOMException if the <code>SAXBuilder</code> encounters a validation error.
   * @throws IOException   when it encounters an input/output error while reading.
   */
  ServerClassData(InputStream input, int xmlLen, int version, OutputStream resp, OutputStream output, String msgCode)
          throws JDOMException, IOException {
    // Created first, so that waitForMutex and releaseMutex always find a monitor and a cleared
    // flag.
    createMutex();

    m_inputStream = input;
    m_responseOutputStream = resp;
    m_responseWrappedOutputStream = output;
    m_messageCode = msgCode;
    m_version = version;
    m_inputXmlLength = xmlLen;
  }

  /**
   * This Method is for getting the messageCode
   *
   * @see com.sydalia.shared.communication.ServerClassDataInterface#getServiceId()
   *
   */
  public String getServiceId() {
    return m_messageCode;
  }

  /**
   * Returns the output stream, which can be used to write data to.
   * <br>This method must be called after the methods {@link #getXml} and {@link #putXml} are executed.
   *
   * @see com.sydalia.shared.communication.ServerClassDataInterface#getOutputStream()
   *
   */
  public OutputStream getOutputStream() throws CommunicationException {
    // Once the stream has been handed out, a getXml call that has not run before throws instead of
    // reading.
    m_gotStream = true;
    // Ends the headers before any body bytes can be written. Only the first call writes the CRLF.
    seperator();
    return m_responseWrappedOutputStream;
  }

  /**
   * Returns the input stream, which can be used to read binary data to.
   *
   * @see com.sydalia.shared.communication.ServerClassDataInterface#getInputStream()
   *
   */
  public InputStream getInputStream() throws CommunicationException {
    return m_inputStream;
  }

  /**
   * Returns the xml that should be extracted from the incoming stream.
   * This method must be called before calling <code>getOutputStream()</code>, whether you want to use the
   * xml sent by client or not. Failing to do so will cause the infra to fail to access the input
   * stream in read access.
   *
   * @see com.sydalia.shared.communication.ServerClassDataInterface#getXml()
   *
   */
  public Document getXml() throws CommunicationException {
    // Later calls return the cached result without reading again. This is null if the length was
    // not positive or if parsing failed.
    if (m_gotXml) {
      return m_returnedDocument;
    }

    if (m_gotStream) {
      throw new CommunicationException("wrong usage of communication package. method getXml must be " +
              "called before method getOutputStream");
    }

    m_gotXml = true;

    // A zero or negative length reads nothing. Because m_gotXml is already set, every later call
    // also returns null.
    if (m_inputXmlLength <= 0) {
      return null;
    }

    ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(m_inputXmlLength, READ_CHUNK_SIZE));
    // Sized to the xml when it is small, for example 100 bytes for a 100-byte xml, so nothing past
    // it is buffered.
    byte[] chunk = new byte[Math.min(m_inputXmlLength, READ_CHUNK_SIZE)];
    int gotSoFar = 0;
    int curr = 0;

    while (gotSoFar < m_inputXmlLength) {
      try {
        // The read never asks for more than the bytes still missing, so binary data after the xml
        // stays in the stream for getInputStream.
        curr = m_inputStream.read(chunk, 0, Math.min(chunk.length, m_inputXmlLength - gotSoFar));
      }
      catch (IOException e) {
        throw new CommunicationException("error in reading xml from input stream", e);
      }

      // The stream ended before xmlLen bytes arrived.
      if (curr == -1) {
        throw new CommunicationException("got end of data before end of xml. got so far:" + gotSoFar + " xml len:" +
                m_inputXmlLength);
      }

      buffer.write(chunk, 0, curr);
      gotSoFar += curr;
    }

    try {
      // If parsing fails here, m_gotXml stays true, so the failure is not retried and later calls
      // return null.
      m_returnedDocument = new XmlBuilder(new ByteArrayInputStream(buffer.toByteArray())).getDocument();
    }
    catch (Exception e) {
      throw new CommunicationException("error in building xml from input stream", e);
    }

    return m_returnedDocument;
  }

  /**
   * Notifies the infra how much data to extract from the outgoing packet.
   * <br>If this method is called, it must be called only once, and it must be called before
   * calling <code>getOutputStream()</code>
   *
   * @see com.sydalia.shared.communication.ServerClassDataInterface#putXml(org.jdom.Document)
   *
   */
  public void putXml(Document doc) throws CommunicationException {
    if (doc == null) {
      throw new CommunicationException("wrong usage of communication package. cannot put null document");
    }

    // The flag is set after the first putXml or getOutputStream. A second putXml, or one after
    // getOutputStream, is rejected.
    if (m_seperatorPlaced) {
      throw new CommunicationException(ACCESS_ERROR);
    }

    byte[] xmlBuf;

    try {
      XmlPrinter xmlPrinter = new XmlPrinter(doc);
      xmlPrinter.setFormat(Format.getRawFormat());
      // Raw format and UTF-8 bytes. The header below counts these exact bytes, so the same array
      // must be the one written.
      xmlBuf = xmlPrinter.toString().getBytes("UTF-8");
    }
    catch (IOException e) {
      throw new CommunicationException("error while creating buffer from xml", e);
    }

    m_outputXmlLength = xmlBuf.length;

    try {
      // The length header goes on the raw response stream and must precede the separator.
      HeadersHandler.addHeader(m_responseOutputStream, "RETURNED_XML_LEN",
              Integer.toString(m_outputXmlLength));
    }
    catch (IOException e) {
      throw new CommunicationException("error while writing xml length header", e);
    }

    // The separator comes between the header and the xml body. The body goes to the wrapped
    // stream.
    seperator();

    try {
      m_responseWrappedOutputStream.write(xmlBuf);
    }
    catch (IOException e) {
      throw new CommunicationException("error while writing xml buffer", e);
    }
  }

  /**
   * Gets the length of the outgoing Xml. It will return the correct length only if the programmer
   * used the <code>putXml()</code> method and gave it a valid xml doc.
   *
   * @return xml length. if the programmer didn't call <code>putXml()</code>, this will
   *         return <code>0</code>
   */
  int getXmlLen(int timeout) throws CommunicationException {
    // Blocks until the separator is placed. Returns 0 if only getOutputStream was used, because
    // putXml never set the length.
    waitForMutex(timeout);

    return m_outputXmlLength;
  }

  /**
   * Writes the header separator once and releases whoever waits in <code>getXmlLen()</code>.
   */
  private void seperator() throws CommunicationException {
    if (!m_seperatorPlaced) {

      // The flag is set before the CRLF is written. A waiter may therefore return while the write
      // is still in progress, and a failed write is never retried.
      releaseMutex();

      try {
        // The length of "\r\n" in chars equals its UTF-8 byte count, which is 2.
        m_responseOutputStream.write("\r\n".getBytes("UTF-8"), 0,
                "\r\n".length());
        m_responseOutputStream.flush();
      }
      catch (IOException e) {
        throw new CommunicationException("error while writing separator", e);
      }
    }
  }

  /**
   * Returns the version of the requesting client.
   *
   */
  public int getVersion() {
    return m_version;
  }

  /**
   * Creates the mutex used to wait until the separator has been placed.
   */
  private void createMutex() {
    m_mutex = new Object();
    m_seperatorPlaced = false;
  }

  /**
   * Ensures thread safety. waits whenever the ServerClass is
   * not ready to give or take data from the infra.
   *
   * @throws CommunicationException when Timeout has occured or system interrupt has occurred.
   */
  private void waitForMutex(int timeout) throws CommunicationException {
    try {
      synchronized (m_mutex) {
        // Any wake-up that leaves the flag clear, whether from the time running out or a spurious
        // wake-up, is reported as a timeout. A timeout of 0 waits with no limit.
        while (!m_seperatorPlaced) {
          m_mutex.wait(timeout);

          if (!m_seperatorPlaced) {
            CommunicationException e = new CommunicationException("timeout of " + timeout + " expired");
            e.setInterrupted();
            throw e;
          }
        }
      }
    }
    catch (InterruptedException e) {
      throw new CommunicationException("error in waiting for mutex", e);
    }
  }

  /**
   * Marks the separator as placed and wakes up all threads waiting on the mutex.
   */
  void releaseMutex() {
    // Package-visible, so other classes here can wake getXmlLen waiters without a separator being
    // written.
    synchronized (m_mutex) {
      m_seperatorPlaced = true;
      m_mutex.notifyAll();
    }
  }

}
