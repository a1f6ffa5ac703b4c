package com.sydalia.shared.util.federation;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jdom.Document;

/**
 * The answer of one proxy to a FederationRequestor: either the error that stopped the request or
 * the returned data. Unless the requestor is in stream mode the data is read at once, so the
 * connection is released before the caller looks at it.
 */
public class ProxyResponse
{
    private Throwable   m_error;
    private int         m_proxyId;
    private InputStream m_stream;
    private byte[]      m_data;

    public ProxyResponse(Throwable error, InputStream response, int proxyId, boolean streamMode) throws PssInternalException
    {
        m_error = error;
        m_proxyId = proxyId;
        if (response == null || streamMode)
        {
            m_stream = response;
            return;
        }
        try
        {
            m_data = response.readAllBytes();
        }
        catch (Exception e)
        {
            throw new InfraException(e, "failed reading the response of node " + proxyId);
        }
        finally
        {
            try
            {
                response.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    public Throwable getError()
    {
        return m_error;
    }

    public int getProxyId()
    {
        return m_proxyId;
    }

    /**
     * In stream mode the stream can be read only once.
     */
    public Document getResponseAsXml() throws PssInternalException
    {
        if (m_data != null)
        {
            return new XmlBuilder(new ByteArrayInputStream(m_data)).getDocument();
        }
        if (m_stream == null)
        {
            throw new InfraException(m_error, "no response from node " + m_proxyId);
        }
        return new XmlBuilder(m_stream).getDocument();
    }
}
