package com.sydalia.infra.communication.core.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Body of the request sent by a Connector. With a known data length the header goes out before
 * the first byte and the body is streamed; otherwise the body is kept until close, which sends
 * the header with the real length and then the body. Closing leaves the socket open for the
 * response.
 */
class ConnectorOutputStream extends OutputStream
{
    private Connector m_connector;
    private OutputStream m_toServer;
    private Integer m_dataLength;
    private ByteArrayOutputStream m_buffer = null;
    private boolean m_headerSent = false;
    private boolean m_closed = false;

    ConnectorOutputStream(Connector connector, OutputStream toServer, Integer dataLength)
    {
        m_connector = connector;
        m_toServer = toServer;
        m_dataLength = dataLength;
        if (dataLength == null)
            m_buffer = new ByteArrayOutputStream();
    }

    private OutputStream getTarget() throws IOException
    {
        if (m_closed)
            throw new IOException("connector output stream is closed");
        if (m_buffer != null)
            return m_buffer;
        sendHeader(m_dataLength.intValue());
        return m_toServer;
    }

    private void sendHeader(int length) throws IOException
    {
        if (m_headerSent)
            return;
        m_connector.setContentLength(length);
        m_connector.sendHeader();
        m_headerSent = true;
    }

    public void write(int b) throws IOException
    {
        getTarget().write(b);
    }

    public void write(byte[] buffer, int off, int len) throws IOException
    {
        getTarget().write(buffer, off, len);
    }

    @Override
    public void flush() throws IOException
    {
        if (m_headerSent)
            m_toServer.flush();
    }

    @Override
    public void close() throws IOException
    {
        if (m_closed)
            return;
        try
        {
            if (m_buffer != null)
            {
                sendHeader(m_buffer.size());
                m_buffer.writeTo(m_toServer);
                m_buffer = null;
            }
            else
            {
                sendHeader(m_dataLength.intValue());
            }
            m_toServer.flush();
        }
        catch (IOException e)
        {
            m_connector.close();
            throw e;
        }
        finally
        {
            m_closed = true;
        }
    }
}
