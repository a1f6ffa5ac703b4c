/*
 * Handles one request element: it copies the id and type onto a response element and resolves the
 * type to a class through the handler. It then creates an instance and runs it in streaming or XML
 * mode. An exception from that work becomes an error element added to the response, and in
 * streaming mode it is also printed. As a result, invoke still returns the response and prints its
 * closing tag. A stream returned by the request class is kept for getReturnedStream.
 */
package com.sydalia.shared.util.requests;

import com.sydalia.infra.performance.Timer;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.InputStream;
import java.util.Hashtable;

import org.jdom.Element;

/**
 * This class represents a single request in the system
 */
public class Request
  {
    /**
	 * const
	 */
    public static final String REQUEST="request";
    /**
	 * const
	 */
    public static final String RESPONSE="response";
    private Element m_inXml;
    private InputStream m_inStream;
    private Handler m_handler;
    /**
     * Null unless the request class ran without throwing and returned a stream.
     */
    private InputStream m_resultInputStream;

    /**
     * Constructor
     * @param inXml the request to handle
     * @param handler the server handler
     * @param in raw input stream as part of request
     */
    public Request
    (
        Element inXml,
        Handler handler,
        InputStream in
    )
      {
        m_handler=handler;
        m_inXml=inXml;
        m_inStream=in;
      }

    /**
     * Handle this request, printing the response to the streaming output when in streaming mode
     * @return the xml response
     */
    public Element invoke()
      {
        // The same id and type go both onto the response element and into the attributes of the
        // streamed start tag.
        Hashtable<String,String> attributes=new Hashtable<String,String>();
        Element response=new Element(RESPONSE);
        String id=m_inXml.getAttributeValue("id");
        if (id!=null)
          {
            attributes.put("id",id);
            response.setAttribute("id",id);
          }
        String type=m_inXml.getAttributeValue("type");
        if (type!=null)
          {
            attributes.put("type",type);
            response.setAttribute("type",type);
          }
        // The start tag comes first so anything the request class streams lands inside the
        // response. The end tag is printed even after an exception, since handleRequest catches
        // it.
        m_handler.printElement(RESPONSE,true,attributes);
        handleRequest(id,type,response);
        m_handler.printElement(RESPONSE,false,null);
        return(response);
      }

    /*
     * handle a single request
     */
    private void handleRequest
    (
        String id,
        String type,
        Element response
    )
      {
        try
          {
            // A request without a type is reported as an error element and never dispatched.
            if (type==null)
              throw new InfraException(null,"type attribute must be set in request");
            // Session handling runs before the work; if it throws, doWork is skipped and the error
            // goes into the response.
            handleSession();
            doWork(id,type,response);
          }
        catch (Exception e)
          {
            Exception reportedException=handleExceptionErrorCode(e);
            Element error=ExceptionHandler.logAndReturnXmlError(reportedException,RequestsLogger.getLogger());
            response.addContent(error);
            // Printing the error is best effort: a failure while printing is dropped so the
            // response can still be closed.
            if (m_handler.isStreamingMode())
              {
                try
                  {
                    new XmlPrinter(error).print(m_handler.getStreamingOutput());
                  }
                catch (Exception io)
                  {
                  }
              }
          }
      }

    private void handleSession() throws PssInternalException
      {
        GuiApi.handleSession(m_inXml);
      }

    private boolean needToChangeErrorCode(Exception e)
      {
        // Exceptions that are not PssInternalException, and those with error number -1, get a new
        // code; others keep theirs.
        if (!(e instanceof PssInternalException))
          return(true);
        PssInternalException pssException=(PssInternalException)e;
        if (pssException.getErrorNumber()==-1)
          return(true);
        return(false);
      }

    private Exception handleExceptionErrorCode(Exception e)
      {
        if (!needToChangeErrorCode(e))
          return(e);
        // For example, a NullPointerException with a null message becomes an InfraException
        // wrapping it, with error number 23000 and parameter internal set to (null).
        InfraException requestsException=new InfraException(e,"error in request");

        requestsException.setErrorNumber(23000);

        String error=e.getMessage();
        if (error==null)
          error="(null)";
        requestsException.setParameter("internal",error);
        return(requestsException);
      }

    private void doWork(String id, String type, Element response) throws PssInternalException
      {
        Class<? extends InterfaceRequestBinaryStream> neededClass=m_handler.getClassNameForType(type);
        Object neededInstance;
        try
          {
            // Needs a no-argument constructor the caller can reach; any failure, including errors,
            // is wrapped with the class name.
            neededInstance=neededClass.newInstance();
          }
        catch (Throwable e)
          {
            throw new InfraException(e,"unable to create instance of ("+neededClass.getName()+")");
          }
        // Only classes that accept extended data receive the handler, type and id before running.
        if (neededInstance instanceof RequestExtendedDataInterface)
          {
            RequestExtendedDataInterface rh=(RequestExtendedDataInterface)neededInstance;
            RequestExtendedData extended=new RequestExtendedData(m_handler,type,id);
            rh.setExtendedData(extended);
          }
        // logTime is reached only when the work finishes; an exception skips it and goes to
        // handleRequest.
        Timer timer=new Timer(neededClass.getSimpleName());
        if (m_handler.isStreamingMode())
          handleStreamingRequest(neededInstance,neededClass);
        else
          handleXmlRequest(neededInstance,neededClass,response);
        timer.logTime();
      }

    private void handleStreamingRequest(Object neededInstance, Class<? extends InterfaceRequestBinaryStream> neededClass) throws PssInternalException
      {
        InterfaceRequestStreaming requestInstance;
        try
          {
            // A class that does not implement the streaming interface fails here, with its name in
            // the message.
            requestInstance=(InterfaceRequestStreaming)neededInstance;
          }
        catch (Throwable e)
          {
            throw new InfraException(e,"error in casting for class ("+neededClass.getName()+")");
          }
        try
          {
            // The request writes straight to the handler's print stream, not to the response
            // element.
            requestInstance.writeStreamingResult(m_inXml,m_handler.getStreamingOutput());
            m_resultInputStream=requestInstance.getReturnedStream();
          }
        catch (Throwable e)
          {
            throw new InfraException(e,"exception in class ("+neededClass.getName()+") error ("+e.getMessage()+")");
          }
      }

    private void handleXmlRequest(Object neededInstance, Class<? extends InterfaceRequestBinaryStream> neededClass, Element response) throws PssInternalException
      {
        InterfaceRequestXml requestInstance;
        try
          {
            requestInstance=(InterfaceRequestXml)neededInstance;
          }
        catch (Throwable e)
          {
            throw new InfraException(e,"error in casting for class ("+neededClass.getName()+")");
          }
        try
          {
            // Only the XML-and-stream variant receives the raw input stream sent after the XML.
            if (requestInstance instanceof InterfaceRequestXmlAndStream)
              {
                InterfaceRequestXmlAndStream requestInstanceAndStream=(InterfaceRequestXmlAndStream)requestInstance;
                requestInstanceAndStream.doWork(m_inXml,m_inStream,response);
              }
            else
              requestInstance.doWork(m_inXml,response);
            m_resultInputStream=requestInstance.getReturnedStream();
          }
        catch (Throwable e)
          {
            // Catches Throwable, so both runtime exceptions and errors from the request class are
            // reported with its class name.
            throw new InfraException(e,"exception in class ("+neededClass.getName()+") error ("+e.getMessage()+")");
          }
      }

    /**
     * Return the result input stream after this request has returned its XML output.
     * First output the xml and then this stream
     * @return stream
     */
    public InputStream getReturnedStream()
      {
        return(m_resultInputStream);
      }
  }
