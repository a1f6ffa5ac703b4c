package com.sydalia.shared.util.requests;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.io.InputStream;
import java.util.LinkedList;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Utility class to send a list of multiple requests to a server.
 * Will return an answer XML.
 */
public class Requestor
{
    private String m_serverFullName=null;
    private int m_port;
    private String m_alias=null;
    private String m_serviceCode;
    private LinkedList<RequestorRequest> m_requests=new LinkedList<RequestorRequest>();
    private Element m_responseXml=null;
    private InputStream m_responseStream=null;
    /**
     * Default timeout 0 is passed unchanged to ClientRequestor.
     */
    private int m_timeout=0;
    /**
     * Encryption and error checking are both on unless switched off.
     */
    private boolean m_encrypt=true;
    private String m_encryptionFolder=null;
    private boolean m_checkForErrors=true;

    /**
     * Constructor
     * @param serviceCode the service code
     * @param serverFullName the full name of service
     * @param port port to connect to
     */
    public Requestor
    (
        String serviceCode,
        String serverFullName,
        int port
    )
    {
        m_serviceCode=serviceCode;
        m_serverFullName=serverFullName;
        m_port=port;
    }

    /**
     * Constructor
     * @param serviceCode the service code
     * @param alias the server alias
     */
    public Requestor
    (
        String serviceCode,
        String alias
    )
    {
        m_serviceCode=serviceCode;
        m_alias=alias;
    }

    /**
     * Constructor
     * @param serviceCode the service code
     * @param dbServer the server whose full name and port are used
     * @throws PssInternalException in case of error
     */
    public Requestor
    (
        String serviceCode,
        DbServer dbServer
    ) throws PssInternalException
      {
        // dbServer must not be null; its full name and port pick the target.
        this(serviceCode,dbServer.getFullName(),dbServer.getPort());
      }

    /**
     * Constructor, connect to local JVM or self, depending on implementation
     * <code>ClientRequestor</code>
     * @param serviceCode the service code
     */
    public Requestor
    (
        String serviceCode
    )
    {
        m_serviceCode=serviceCode;
    }

    /**
     * Tell requestor to throw exception on any XML response containing PssInternalException
     * @param checkForErrors if requestor will throw exception on error
     */
    public void setCheckForErrors(boolean checkForErrors)
    {
		m_checkForErrors=checkForErrors;
    }

    /**
     * If false, encryption will not be done
     * @param encrypt if should use encryption
     */
    public void setEncryption(boolean encrypt)
    {
        m_encrypt=encrypt;
    }

    /**
     * The folder to search for keys to encryption (only if in use)
     * @param folder the folder
     */
    public void setEncryptionFolder(String folder)
    {
        m_encryptionFolder=folder;
    }

    /**
     * Set the timeout
     * @param timeout the timeout passed to the client requestor
     */
    public void setTimeout(int timeout)
    {
        m_timeout=timeout;
    }

    /**
     * Add a request to this list
     * @param type the type of request
     */
    public void addRequest(String type) 
    {
        // The cast selects the Element overload; a bare null would be ambiguous with the
        // Parameters overload.
        addRequest(type,(Element)null);
    }

    /**
     * Add a request to this list
     * @param type the type of request
     * @param data its data
     */
    public void addRequest(String type, Element data) 
    {
        RequestorRequest request=new RequestorRequest(type,data);
        m_requests.add(request);
    }

    /**
     * Add a request to this list
     * @param type the type of request
     * @param parameters its data
     */
    public void addRequest(String type, Parameters parameters) 
    {
        // parameters must not be null; its XML becomes the request data.
        RequestorRequest request=new RequestorRequest(type,parameters.toXml());
        m_requests.add(request);
    }
    
    /**
     * Return an XML list of all requests
     * @return the requests element
     */
    public Element getRequests()
    {
        Element requests=new Element("requests");
        // Requests appear in the order added. The list is never cleared, so a later send repeats
        // all earlier ones.
        for (RequestorRequest request : m_requests)
        {
            requests.addContent(request.toXml());
        }
        return(requests);
    }

    /**
     * Send this list of requests. Server code should add a single answer as a sub element
     * to this XML for every request.
     * @return answer XML
     * @throws PssInternalException if unable to parse the XML
     */
    public Element sendRequests() throws PssInternalException
    {
        return(sendRequests(null));
    }

    /**
     * Send this list of requests. Server code should add a single answer as a sub element
     * to this XML for every request. The in stream is a single input stream sent after
     * the XML, if null is sent, would not send a stream. The server end must know.
     * @param in the input stream to send after sending XML
     * @param dataLength the length of the sent data, or null if not set
     * @return answer XML
     * @throws PssInternalException if unable to parse the XML
     */
    public Element sendRequests
    (
        InputStream in,
        Integer dataLength
    ) throws PssInternalException
    {
        ClientRequestor requestor;
        // Target precedence: alias first, then full name and port, else the default
        // ClientRequestor.
        if (m_alias!=null)
            requestor=new ClientRequestor(m_serviceCode,m_alias);
        else if (m_serverFullName!=null)
            requestor=new ClientRequestor(m_serviceCode,m_serverFullName,m_port);
        else
            requestor=new ClientRequestor(m_serviceCode);
        requestor.setEncrypt(m_encrypt);
        requestor.setEncryptionFolder(m_encryptionFolder);
        requestor.setTimeout(m_timeout);
        // The data length is set only when given; null leaves the requestor's own behaviour.
        if (dataLength!=null)
            requestor.setDataLength(dataLength);
        ClientData data=new ClientData(new Document(getRequests()),in);
        data=requestor.sendAndReceive(data);
        Document returnedXml=data.getReturnedXml();
        // The response stream is stored before the XML null check, so it is available even when no
        // XML came back.
        m_responseStream=data.getReturnedInputStream();
        // With no XML, m_responseXml is cleared so no earlier response is reported.
        if (returnedXml==null)
        {
          m_responseXml=null;
          return(null);
        }
        Element result=returnedXml.getRootElement();
        // If the error check throws, m_responseXml is not updated for this send.
        if (m_checkForErrors)
          XmlAnswer.checkNoErrorAllLevels(result);
        // getChild returns the first "response" child only, the answer to the first request.
        m_responseXml=result.getChild(Request.RESPONSE);
        return(result);
    }

    /**
     * Send this list of requests. Server code should add a single answer as a sub element
     * to this XML for every request. The in stream is a single input stream sent after
     * the XML, if null is sent, would not send a stream. The server end must know.
     * @param in the input stream to send after sending XML
     * @return answer XML
     * @throws PssInternalException if unable to parse the XML
     */
    public Element sendRequests
    (
        InputStream in
    ) throws PssInternalException
    {
        return(sendRequests(in,null));
    }
    
    /**
     * After sending the requests using <code>sendRequests</code> you can get first
     * response using this function. It is the first response from the list of requests
     * sent.
     * @return null if no response came.
     */
    public Element getFirstResponse()
    {
        return(m_responseXml);
    }
    
    /**
     * After sending the requests using <code>sendRequests</code> you can get the 
     * stream returned with the answer. 
     * @return input stream, null if a stream was not returned
     */
    public InputStream getResponseStream()
    {
      return(m_responseStream);
    }
}
