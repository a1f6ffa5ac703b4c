/*
 * Routes each request in an incoming XML batch to a class chosen by its type attribute. A subclass
 * registers type names through fillRequestsTable and addRequestType, and the finished table is
 * stored in a static map under the concrete class name. serverClassFunction hands the XML and
 * input stream to Requests. In streaming mode it then flushes the UTF-8 print stream the request
 * classes wrote to; otherwise it writes the returned XML followed by any returned stream.
 */
package com.sydalia.shared.util.requests;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.requests.progress.session.RequestSessionEnd;
import com.sydalia.shared.util.requests.progress.session.RequestSessionStart;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import org.jdom.Document;
import org.jdom.Element;

public abstract class Handler implements ServerClassInterface
  {
    /**
     * Shared by all instances: maps a concrete handler class name to its table of request type
     * names to request classes.
     */
    private static volatile Hashtable<String,Hashtable<String,Class<? extends InterfaceRequestBinaryStream>>> m_handlers=new Hashtable<String,Hashtable<String,Class<? extends InterfaceRequestBinaryStream>>>();
    /**
     * Null until serverClassFunction runs in streaming mode; request classes and printElement
     * write the streamed response here.
     */
    private PrintStream m_outputStream=null;
    /**
     * Defaults to 86400000 ms, that is 24 hours.
     */
    private long m_sessionTtlMillis=86400000L;
    /**
     * Filled only by the instance that builds the table; later instances of the same class leave
     * it null.
     */
    private Hashtable<String,Class<? extends InterfaceRequestBinaryStream>> m_requestsTypes;

    public Handler() throws PssInternalException
      {
        Hashtable<String,Class<? extends InterfaceRequestBinaryStream>> requestsTypes=getMyRequestsTypes();
        // With no stored table for this class name, one is built: subclass entries first, then the
        // two session types, then it is published. If a subclass already registered a session
        // name, addRequestType throws and nothing is stored.
        if (requestsTypes==null)
          {
            m_requestsTypes=new Hashtable<String,Class<? extends InterfaceRequestBinaryStream>>();
            fillRequestsTable();
            updateRequestsExit();
            updateMyRequestsTypes();
          }
      }

    protected abstract void fillRequestsTable() throws PssInternalException;

    protected void setSessionTtlMillis(long sessionTtlMillis)
      {
        m_sessionTtlMillis=sessionTtlMillis;
      }

    public long getSessionTtlMillis()
      {
        return(m_sessionTtlMillis);
      }

    /**
     * Returns if current instance supports streaming
     * @return if supports streaming
     */
    public boolean isStreamingMode()
      {
        return(false);
      }

    protected void updateRequestsExit() throws PssInternalException
      {
        addRequestType("__session_start",RequestSessionStart.class);
        addRequestType("__session_end",RequestSessionEnd.class);
      }

    protected void addRequestType(String name, Class<? extends InterfaceRequestBinaryStream> handler) throws PssInternalException
      {
        // A name maps to one class only; registering it twice throws InfraException instead of
        // replacing the class.
        if (m_requestsTypes.get(name)!=null)
          throw new InfraException(null,"same request added twice ("+name+")");
        m_requestsTypes.put(name,handler);
      }

    @Override
    public void serverClassFunction
    (
        ServerClassDataInterface data
    ) throws PssInternalException, IOException
      {
        Document inDoc=data.getXml();
        InputStream inStream=data.getInputStream();
        if (isStreamingMode())
          m_outputStream=new EnhancedOutputStream(data.getOutputStream()).getUtf8PrintStream();
        Requests requests=new Requests(inDoc,this,inStream);
        requests.invoke();
        if (isStreamingMode())
          m_outputStream.flush();
        else
          {
            Document docOut=requests.getReturnedXml();
            // The XML is put before the stream is copied, so the client receives the XML first and
            // then the raw bytes.
            data.putXml(docOut);
            InputStream in=requests.getReturnedStream();
            if (in!=null)
              {
                OutputStream out=data.getOutputStream();
                EnhancedInputStream ein=new EnhancedInputStream(in);
                // Copies the returned stream into the response output without asking the copy to
                // close that output when it ends.
                ein.setCloseOutputOnEnd(false);
                ein.copyTo(out);
              }
          }
      }

    private void updateMyRequestsTypes()
      {
        String myClass=getClass().getName();
        m_handlers.put(myClass,m_requestsTypes);
      }

    private Hashtable<String,Class<? extends InterfaceRequestBinaryStream>> getMyRequestsTypes()
      {
        String myClass=getClass().getName();
        Hashtable<String,Class<? extends InterfaceRequestBinaryStream>> requestsTypes=m_handlers.get(myClass);
        return(requestsTypes);
      }

    public Class<? extends InterfaceRequestBinaryStream> getClassNameForType
    (
        String type
    ) throws PssInternalException
      {
        Hashtable<String,Class<? extends InterfaceRequestBinaryStream>> requestsTypes=getMyRequestsTypes();
        // Reads the static table, so the lookup works on instances whose own m_requestsTypes is
        // null.
        Class<? extends InterfaceRequestBinaryStream> myClass=requestsTypes.get(type);
        // An unregistered type fails with a message listing every valid type name.
        if (myClass==null)
          throw new InfraException(null,"invalid request type ("+type+"). valid types are "+new EnhancedSet(requestsTypes.keySet()).toNiceString());
        return(myClass);
      }

    public void printElement(Element element)
      {
        String output=new XmlPrinter(element).toString();
        m_outputStream.println(output);
      }

    public void printElement(String name, boolean startNode, Hashtable<String,String> attributes)
      {
        // Outside streaming mode no tags are printed; the response goes back as XML instead.
        if (!isStreamingMode())
          return;
        if (startNode)
          XmlStreamWriter.printXmlTagStart(m_outputStream,name,attributes);
        else
          XmlStreamWriter.printXmlTagEnd(m_outputStream,name);
      }

    public PrintStream getStreamingOutput()
      {
		return(m_outputStream);
      }
  }
