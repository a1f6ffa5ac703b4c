/*
 * Builds a registry request as a JDOM "request" element whose children are get, set, branch,
 * delete and create-dir operations, each tagged with a caller-chosen id, and sends it to be run.
 * The request can go to an explicit server, go through the "in-registry" communication service, or
 * run in-process through RegistryHandler when the local i3fp host is configured but not up.
 * Replies are wrapped in RegistryResponseHandler. When a backup file path is given, each reply
 * received over communication is printed to that file and read back as the reply whenever a later
 * send fails. Callers add all operations first and then call one send method.
 */
package com.sydalia.shared.registry;

import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.regService.RegistryHandler;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

public class RegistryRequestBuilder
{
  /**
   * Sentinel timeout: when a send gets this value, setTimeout is not called and the requestor
   * keeps its own default.
   */
  public static int NO_TIMEOUT = -1;

  /**
   * Shared by every add method; each call appends one child, so operations reach the registry in
   * call order.
   */
  protected Element root;
  private Document doc;
  /**
   * When null, no reply is saved, and the fallback in the send methods ends in an InfraException.
   */
  protected String m_backupFile = null;

  public RegistryRequestBuilder()
  {
    createRequestElement();
  }

  public RegistryRequestBuilder(String _fileURL)
  {
    createRequestElement();
    m_backupFile = _fileURL;
  }

  /**
   * The constructor of the class; _fileURL is the name of the backup file
   * that will be created to store the registry response. The boolean field
   * UseLog is irrelevant.
   * @param _fileURL
   */
  public RegistryRequestBuilder(String _fileURL, boolean UseLog)
  {
    createRequestElement();
    m_backupFile = _fileURL;
  }

  /**
   * The id is not stored; the request is built as by the no-argument constructor.
   */
  public RegistryRequestBuilder(int id) {
    createRequestElement();
  }

  private void createRequestElement() {
    root = new Element("request");
    root.setAttribute("registry-version", "8.5");
  }

  /**
   * The id attribute is what RegistryResponseHandler.getResponse(int) matches. It returns the
   * first reply child with that id, so reusing an id hides the later operation's reply.
   */
  public void addGet( int id, String path )
  {
    Element e = new Element("get").setAttribute("id", Integer.toString(id));
    e.setAttribute("path", path);
    root.addContent(e);
  }

  public void addGetOldEncryption( int id, String path )
  {
    Element e = new Element("get-branch-old-encryption").setAttribute("id", Integer.toString(id));
    e.setAttribute("path", path);
    root.addContent(e);
  }

  public void addSet( int id, String path, String value )
  {
    Element e = new Element("set").setAttribute("id", Integer.toString(id));
    e.setAttribute("path", path);
    e.setAttribute("value", value);
    root.addContent(e);
  }


  public void addSetBranch( int id, String path, Element branch )
  {
    Element e = new Element("set-branch").setAttribute("id", Integer.toString(id));
    e.setAttribute("path", path);
    // A copy is appended, so the caller's branch stays in its own tree unchanged; JDOM will not
    // add an element that still has a parent.
    Element temp = (Element) branch.clone();
    temp = (Element) temp.detach();
    e.addContent(temp);
    root.addContent(e);
  }


//Add External API for set Branch operation which is partial branch copy Operation
    public  void addSetPartialBranch( int id, String path, Element Partialbranch )
    {
        Element e = new Element("set-partial-branch").setAttribute("id", Integer.toString(id));
        e.setAttribute( "path", path);
       
        // Unlike addSetBranch, this moves the caller's own element out of its parent into the
        // request. Later changes to that element also change the request.
        Partialbranch.detach();
        Element temp=Partialbranch;
        e.addContent(temp);
        root.addContent(e);
    }


  public void addDelete( int id, String path )
  {
    Element e = new Element("delete").setAttribute("id", Integer.toString(id));
    e.setAttribute("path", path);
    root.addContent(e);
  }


  public void addCreateDir( int id, String path )
  {
    Element e = new Element("create-dir").setAttribute("id", Integer.toString(id));
    e.setAttribute("path", path);
    root.addContent(e);
  }


  public Document toDocument() 
  {
    // Every constructor sets root, so this is null only if a subclass clears it.
    if (root==null) return null;
    // JDOM makes root this document's root, so operations added after a send still appear in it,
    // and a second send resends everything added so far.
    if (doc==null) doc = new Document(root);
    return doc;
  }


  public RegistryResponseHandler sendRequestToServer(String serverAddress, int serverPort)
  throws PssInternalException
  {
    ClientData data;
    ClientRequestor requestor;
    RegistryResponseHandler rh;

    try
    {
      data = new ClientData(toDocument());
      requestor = new ClientRequestor("in-registry", serverAddress, serverPort);
      data = requestor.sendAndReceive(data);
      // The reply is saved before it is parsed, so if parsing throws, the catch below reads back
      // this same reply.
      if( null != m_backupFile )
      {
        backupResponse( data.getReturnedXml() );
      }
      rh = new RegistryResponseHandler(data.getReturnedXml());
    }
    catch (Exception e)
    {
      // fall back to backup file
      try
      {
        LogService.loadLogger("com.sydalia.shared.registry").log(Level.FINE, "-1", "Error sending request to I3FP's registry.", null, e);
        // Replays the last saved reply in place of a live one; callers cannot tell that it is a
        // stored copy.
        rh = new RegistryResponseHandler( readResponseFromBackup() );
      }
      catch( Exception e2 )
      {
        LogService.loadLogger("com.sydalia.shared.registry").log(Level.FINE, "-1", "ERROR unable to read response from backup file %s", null, e2);
        // Wraps the original send failure e, not the backup read error.
        throw new InfraException(e, "ERROR unable to send request via communication");
      }
    }

    return rh;
  }

  /**
   * Returns the raw reply stream, with no backup and no fallback.
   */
  public InputStream sendRequestToServerGetStream(String serverAddress, int serverPort)
  throws PssInternalException
  {
    ClientData data;
    ClientRequestor requestor;
    InputStream is;

    try
    {
      data = new ClientData(toDocument());
      requestor = new ClientRequestor("in-registry", serverAddress, serverPort);

      data = requestor.sendAndReceive(data);
      is = data.getReturnedInputStream();
    }
    catch (Exception e)
    {
      throw new InfraException( e, "error sending request to " + serverAddress + ":" + serverPort);
    }

    return is;
  }

  public RegistryResponseHandler sendRequestToFocal() throws PssInternalException
  {
    return sendRequestToFocal( NO_TIMEOUT );
  }

  /**
   * Runs locally when already inside i3fp, or when the i3fp file exists, this machine is
   * configured as i3fp and the verifier reports it down. Otherwise the request goes through
   * communication.
   */
  public RegistryResponseHandler sendRequestToFocal(int timeOut) throws PssInternalException
  {
    boolean runDirect = false;

    if (CommunicationForI3FP.inI3FP)
    {
      runDirect = true;
    }
    else
    {
      // case where i3fp local machine is down but still configured
      try
      {
        // The && short-circuits, so SiteConfigParms and Verifier are built only when the file
        // exists.
        if (new File(SiteConfiguration.I3FP_FILE).exists() && 
            new SiteConfigParms().isI3fpMachine() &&
            !(new Verifier()).isI3fpUp())
        {
          runDirect = true;
        }
      }
      catch( PssInternalException e )
      {
        throw new InfraException( e, "fail getting i3fp" );
      }
    }

    if (runDirect) return executeRequestLocally();
    else return sendRequestThruCommunication( timeOut );
  }

  /**
   * use with caution
   */
  @Deprecated
  public void setV6Compatability( boolean enable ) throws PssInternalException
  {
    // this is not used anymore
  }


  //////////////
  // PRIVATES //
  //////////////


  private RegistryResponseHandler sendRequestThruCommunication(int timeOut)
  throws PssInternalException
  {
    ClientData data;
    ClientRequestor requestor;
    RegistryResponseHandler rh;

    try
    {
      data = new ClientData(toDocument());
      // No address or port is given here, unlike sendRequestToServer.
      requestor = new ClientRequestor("in-registry");
      if( timeOut != NO_TIMEOUT ){
         requestor.setTimeout( timeOut );
      }
      data = requestor.sendAndReceive(data);
      if( null != m_backupFile )
      {
        backupResponse( data.getReturnedXml() );
      }
      rh = new RegistryResponseHandler(data.getReturnedXml());
    }
    catch (Exception e)
    {
      // fall back to backup file
      try
      {
        LogService.loadLogger("com.sydalia.shared.registry").log(Level.FINE, "-1", "Error sending request to I3FP's registry.", null, e);
        rh = new RegistryResponseHandler( readResponseFromBackup() );
      }
      catch( Exception e2 )
      {
        LogService.loadLogger("com.sydalia.shared.registry").log(Level.FINE, "-1", "ERROR unable to read response from backup file %s", null, e2);
        throw new InfraException(e, "unable to send request via communication");
      }
    }

    return rh;
  }


  private RegistryResponseHandler executeRequestLocally()
  throws PssInternalException
  {
    // Saved so the finally block can restore the main-thread flag whether the local run returns or
    // throws.
    boolean main = MainThread.isMainThread();
    try{
      return executeRequestLocallyWorker();
    }finally{
      // sometimes, the executeRequest makes the thread main.
      MainThread.setMainThread( main );
    }
  }

  private RegistryResponseHandler executeRequestLocallyWorker()
  throws PssInternalException
  {
    try
    {
      RegistryHandler registryHandler;
      Document requestDocument, responseDocument;
      RegistryResponseHandler responseHandler;
      registryHandler = new RegistryHandler();
      requestDocument = toDocument();
      // getRequestList is called on the same document before executeRequest runs it.
      registryHandler.getRequestList(requestDocument);
      responseDocument = registryHandler.executeRequest( requestDocument );
      responseHandler = new RegistryResponseHandler( responseDocument );
      return responseHandler;
    }
    catch (Exception exception)
    {
      // Every failure, including a PssInternalException, is rewrapped with this message.
      throw new InfraException(exception, "ERROR unable to execute request locally");
    }
  }

  protected void backupResponse( Document _doc )
  {
    try
    {
      // Errors are only logged, so a failed backup write never fails the request it belongs to.
      new XmlPrinter( _doc ).print( m_backupFile );
    }
    catch( Exception e )
    {
      LogService.loadLogger("com.sydalia.shared.registry").log(Level.FINE, "-1", "Error sending request to I3FP's registry.", null, e);
    }
  }

  protected Document readResponseFromBackup() throws Exception
  {
    if( null != m_backupFile )
    {
      return new XmlBuilder( m_backupFile ).getDocument();
    }
    // The send methods catch this in their fallback, so without a backup path a send failure is
    // rethrown wrapped.
    throw new InfraException( null, "ERROR file to read from was not specified" );
  }

  /**
   * Nothing here catches or wraps errors: whatever sendAndReceive throws reaches the caller as it
   * is, and no backup is written.
   */
  public InputStream sendRequestToFocalGetStream() throws PssInternalException
  {
    ClientData data;
    ClientRequestor requestor;

    Document d = toDocument();
    data = new ClientData(d);
    requestor = new ClientRequestor("in-registry");
    data = requestor.sendAndReceive(data);
    return data.getReturnedInputStream();
  }
}
