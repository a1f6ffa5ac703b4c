/*
 * Carries the outcome of one dispatch: a JAXB message object, an XML document, or the exception
 * raised while sending, each set by its own constructor. getResponse rethrows a stored exception
 * wrapped in InfraException. Otherwise it returns the object, or else the document. The typed
 * getters cast that result.
 */
package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.message.MessageObjectInterface;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Document;

public class ProxyResponseMessage
{
    /**
     * Package-private so ProxyRequestQueueThread can log the failure directly, without calling
     * getResponse, which would throw.
     */
    Throwable m_exception;
    private MessageObjectInterface m_response;
    private Document m_responseDoc;

    protected ProxyResponseMessage(MessageObjectInterface response)
    {
        m_response = response;
    }

    protected ProxyResponseMessage(Document response)
    {
        m_responseDoc = response;
    }

    protected ProxyResponseMessage(Throwable exception)
    {
        this.m_exception = exception;

    }

    /**
     * @return the m_response
     * @throws PssInternalException
     */
    public Object getResponse() throws PssInternalException
    {
        if (m_exception != null)
        {
            throw new InfraException(m_exception, "Error in dispatcher worker");
        }

        // The object form is preferred; if neither form was set, this returns null.
        if (m_response != null)
            return m_response;

        return m_responseDoc;
    }

    public MessageObjectInterface getResponseObject() throws PssInternalException
    {
        // A response built from a Document makes this cast throw ClassCastException.
        return (MessageObjectInterface) getResponse();
    }

    public Document getResponseDocument() throws PssInternalException
    {
        return (Document) getResponse();
    }

    public boolean hasError()
    {
        return m_exception != null;
    }
}
