package com.sydalia.shared.util.requests;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Runs every request element of a requests document in order. The answers are gathered under a
 * responses element, or printed to the handler's output in streaming mode.
 */
public class Requests
{
    public static final String RESPONSES = "responses";
    private Document m_inDoc;
    private Handler m_handler;
    private InputStream m_in;
    private Element m_responses = new Element(RESPONSES);
    private InputStream m_returnedStream = null;

    public Requests(Document inDoc, Handler handler, InputStream in)
    {
        m_inDoc = inDoc;
        m_handler = handler;
        m_in = in;
    }

    public void invoke() throws PssInternalException
    {
        if (m_inDoc == null)
            throw new InfraException(null, "no requests xml was sent");
        m_handler.printElement(RESPONSES, true, null);
        for (Object child : m_inDoc.getRootElement().getChildren(Request.REQUEST))
        {
            Request request = new Request((Element) child, m_handler, m_in);
            Element response = request.invoke();
            if (!m_handler.isStreamingMode())
                m_responses.addContent(response);
            // Only one stream can follow the answer: the last request that returned one wins.
            if (request.getReturnedStream() != null)
                m_returnedStream = request.getReturnedStream();
        }
        m_handler.printElement(RESPONSES, false, null);
    }

    public Document getReturnedXml()
    {
        return new Document(m_responses);
    }

    public InputStream getReturnedStream()
    {
        return m_returnedStream;
    }
}
