package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.message.JaxbContext;
import com.sydalia.infra.message.MessageObjectInterface;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

import java.io.Serializable;

import org.jdom.Document;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.JDOMResult;

/**
 * Serializable pairing of a message with its routing parameters. The message is either a JAXB
 * MessageObjectInterface or a JDOM Document, and m_isJaxbMessage records which one it is.
 */
public class ProxyRequestMessage implements Serializable
{
    private static final long serialVersionUID = 4670932082686392301L;

    private Object m_message;
    private ClientRequestorParameters m_clientRequestorParameters;
    private boolean m_isJaxbMessage = true;

    /**
     * 
     * Constructor for JAXB based messages
     * 
     * @param requestorParameters
     * @param message
     */
    public ProxyRequestMessage(ClientRequestorParameters requestorParameters, MessageObjectInterface message)
    {
        this(requestorParameters, message, true);
    }

    /**
     * * private constructor containing common constructor elements *
     * 
     * @param requestorParameters
     * @param message
     * @param isJaxbMessage
     */
    private ProxyRequestMessage(ClientRequestorParameters requestorParameters, Object message, boolean isJaxbMessage)
    {
        m_message = message;
        m_clientRequestorParameters = requestorParameters;
        m_isJaxbMessage = isJaxbMessage;
    }

    /**
     * * constructor for JAXB based messages *
     * 
     * @param messageCode
     * @param productCode
     * @param installationCode
     * @param message
     */
    public ProxyRequestMessage(String messageCode, ProductCode productCode, InstallationCode installationCode,
            MessageObjectInterface message)
    {
        this(new ClientRequestorParameters(messageCode, productCode, installationCode), message);
    }

    /**
     * 
     * Constructor for constructing an XML based dispatcher message
     * 
     * @param requestorParameters
     * @param message
     *            - The XMl message to send
     */
    public ProxyRequestMessage(ClientRequestorParameters requestorParameters, Document message)
    {
        this(requestorParameters, message, false);
    }

    /**
     * Constructor for constructing an XML based dispatcher message
     * 
     * @param messageCode
     * @param productCode
     * @param installationCode
     * @param message
     */
    public ProxyRequestMessage(String messageCode, ProductCode productCode, InstallationCode installationCode,
            Document message)
    {
        this(new ClientRequestorParameters(messageCode, productCode, installationCode), message);
    }

    /**
     * @return the m_clientRequestorParameters
     */
    public ClientRequestorParameters getClientRequestorParameters()
    {
        return this.m_clientRequestorParameters;
    }

    /**
     * Returns a MessageObjectInterface when isJaxbMessage() is true and a Document otherwise;
     * callers must cast to match.
     */
    public Object getMessage()
    {
        return this.m_message;
    }

    public boolean isJaxbMessage()
    {
        return m_isJaxbMessage;

    }

    /**
     * Renders both kinds as XML text. A JAXB message that cannot be marshalled yields an
     * explanatory string instead of an exception, so logging a message never throws here.
     */
    public String toString()
    {
        if (isJaxbMessage())
        {
            JDOMResult result = new JDOMResult();
            try
            {
                JaxbContext.getInstance().marshal((MessageObjectInterface) this.getMessage(), result);
            }
            catch (PssInternalException e)
            {
                return "Message could not be printed: " + e.getMessage();
            }
            return new XMLOutputter().outputString(result.getDocument());
        }
        else
        {
            return new XMLOutputter().outputString((Document) this.getMessage());
        }
    }
}
