/*
 * Builds one registry request as a "request" element, to which each add method appends an
 * operation element such as get, set, set-branch, delete or create-dir. It then sends the request
 * and wraps the reply in a RegistryResponseHandler. sendRequestToFocal chooses between running the
 * request in-process through RegistryHandler and sending it as "in-registry" through
 * ClientRequestor. The remote paths save each reply to an optional backup file and replay that
 * file when sending fails. The availability check behind the local choice is cached in static
 * fields shared by every instance.
 */
package com.sydalia.shared.util.registry;

import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.core.RegistryHandler;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;

public class RegistryRequestBuilder {

  /**
   * Root of the request; every add method appends one child element here.
   */
  protected Element root;
  /**
   * Last result of the availability check, where null means never checked; it is shared across
   * instances and guarded by isI3fpUp's class lock.
   */
  private static Boolean m_i3fpUp = null;
  /**
   * Time in milliseconds of the last availability check.
   */
  private static long m_lastCheck = 0;

    /**
     * Sentinel meaning that no timeout is set on the requestor.
     */
    public static int NO_TIMEOUT = -1;

  private Document doc;
  /**
   * Path of the backup file; when it is null, replies are not saved and a failed send cannot be
   * replayed.
   */
  protected String m_backupFile = null;

  public RegistryRequestBuilder(){

    createRequestElement();

  }
  public RegistryRequestBuilder(String _fileURL){

    createRequestElement();
    m_backupFile = _fileURL;

  }
  public RegistryRequestBuilder(String _fileURL,boolean UseLog){
    createRequestElement();
    m_backupFile = _fileURL;
  }

  public RegistryRequestBuilder(int id){

    createRequestElement();

  }

  private void createRequestElement()
  {
      root = new Element("request");
  }

  public void addGet(int id, String path){

          // The id attribute lets RegistryResponseHandler.getResponse(int) find the matching reply
          // element.
          Element e = new Element("get").setAttribute("id", Integer.toString(id));
          e.setAttribute("path", path);

          root.addContent(e);
  }

  public void addGetOldEncryption(int id, String path){

          Element e = new Element("get-branch-old-encryption").setAttribute("id", Integer.toString(id));
          e.setAttribute("path", path);

          root.addContent(e);
  }

  public void addSet(int id, String path, String value){

          Element e = new Element("set").setAttribute("id", Integer.toString(id));
          e.setAttribute("path", path);
          e.setAttribute("value", value);

          root.addContent(e);
  }


  public void addSetBranch(int id, String path, Element _branch){

          Element e = new Element("set-branch").setAttribute("id", Integer.toString(id));
          e.setAttribute("path", path);

          //clone branch before adding
          Element temp = (Element)_branch.clone();

          //detach clone for addition
          temp = (Element)temp.detach();
          //add detached Element
          e.addContent(temp);
          root.addContent(e);

  }

  public void addSetPartialBranch(int id, String path, Element _partialbranch){


      // Unlike addSetBranch, no clone is made: the caller's element is removed from its parent and
      // becomes part of this request.
      Element e = new Element("set-partial-branch").setAttribute("id", Integer.toString(id));
      e.setAttribute("path", path);

      //detach branch for addition
      _partialbranch.detach();
      Element temp = _partialbranch;
      //add detached Element
      e.addContent(temp);
      root.addContent(e);

  }




  public void addDelete(int id, String path){

          Element e = new Element("delete").setAttribute("id", Integer.toString(id));
          e.setAttribute("path", path);

          root.addContent(e);
  }

  public void addCreateDir(int id, String path){

          Element e = new Element("create-dir").setAttribute("id", Integer.toString(id));
          e.setAttribute("path", path);

          root.addContent(e);
  }

  public Document toDocument()
  {
          if ( root == null )
                  return null;

          // The Document is created once and reused, so later calls return the same object with
          // the root attached.
          if ( doc == null )
          {
              doc = new Document(root);
          }
          return doc;
  }

  public RegistryResponseHandler sendRequestToServer(String _serverURL,int port) throws PssInternalException
  {
    try
    {
      ClientData cd = new ClientData( toDocument() );
      ClientRequestor cr = new ClientRequestor( "in-registry" , _serverURL , port );
      cd = cr.sendAndReceive( cd );
      // The reply is saved before it is parsed, so a later failed send can replay it.
      if (m_backupFile != null)
        backupResponse(cd.getReturnedXml());


      return new RegistryResponseHandler( cd.getReturnedXml() );

    }
    catch( Exception e)
    {
      try{

        LogService.loadLogger("com.sydalia.shared.registry").log( Level.FINE , "-1" , "Error sending request to I3FP's registry." , null , e );
        // On any send failure the saved reply is returned instead of a fresh one. Without a backup
        // file this throws, and the original send error is wrapped below.
        return new RegistryResponseHandler( readResponseFromBackup() );

      }
      catch (Exception e2)
      {
        LogService.loadLogger("com.sydalia.shared.registry").log(Level.FINE, "-1", "ERROR unable to read response from backup file %s", null, e2 );

          throw new InfraException( e , "ERROR unable to send request via communication" );

      }
    }

  }

  public RegistryResponseHandler sendRequestToFocal() throws PssInternalException
  {
      return sendRequestToFocal(NO_TIMEOUT);
  }

  public synchronized static boolean isI3fpUp() throws PssInternalException {
      boolean checkSite = false;

      // A true or unknown state is rechecked on every call, and only a false result is cached, for
      // 60000 ms. If the check reports down at t=0, a call at 30 s returns false and a call at 61
      // s checks again.
      if (m_i3fpUp == null || m_i3fpUp == true){
          checkSite = true;
      } else {
          if (System.currentTimeMillis() - m_lastCheck > 60000){
              checkSite = true;
          }
      }

      if (checkSite){
          m_lastCheck = System.currentTimeMillis();
          m_i3fpUp = new CommunicationVerifier().isI3fpUp();
      }
      return m_i3fpUp;
  }

  public RegistryResponseHandler sendRequestToFocal(int timeOut) throws PssInternalException
  {
      boolean runDirect = false;

      // The request runs locally when already inside I3FP. It also runs locally when the I3FP file
      // exists, the site parameters mark this as an I3FP machine and isI3fpUp reports it down;
      // every other case goes remote.
      if ( CommunicationForI3FP.inI3FP)
      {
          runDirect = true;
      }
      else
      {
          try {
              File f = new File(SiteConfiguration.I3FP_FILE);
              if (f.exists()){
                  SiteConfigParms parms = new SiteConfigParms();
                  if (parms.isI3fpMachine()){
                      if(!isI3fpUp()){
                          runDirect = true;
                      }
                  }
              }

          } catch (PssInternalException intExc) {
              throw new InfraException(intExc, "fail getting i3fp");
          }
      }

      if (runDirect){
        // The timeout applies only to the remote path.
        return executeRequestLocally();
      }
      else
      {
          return sendRequestThruCommunication(timeOut);
      }

  }

    private RegistryResponseHandler sendRequestThruCommunication(int timeOut) throws PssInternalException {
        try
        {
            ClientData cd = new ClientData( toDocument() );
            ClientRequestor cr = new ClientRequestor( "in-registry" );
            // With NO_TIMEOUT the requestor keeps its own default.
            if ( timeOut != NO_TIMEOUT )
            {
                cr.setTimeout( timeOut );
            }

            cd = cr.sendAndReceive( cd );

            if (m_backupFile != null)
                backupResponse(cd.getReturnedXml());

            return new RegistryResponseHandler( cd.getReturnedXml() );

        }
        catch( Exception e)
        {
            try{

                LogService.loadLogger("com.sydalia.shared.registry").log( Level.FINE , "-1" , "Error sending request to I3FP's registry." , null , e );
                return new RegistryResponseHandler( readResponseFromBackup() );

            }
            catch (Exception e2)
            {
                LogService.loadLogger("com.sydalia.shared.registry").log(Level.FINE, "-1", "ERROR unable to read response from backup file %s", null, e2 );
                throw new InfraException( e , "unable to send request via communication" );
            }
        }
    }

    private RegistryResponseHandler executeRequestLocally() throws PssInternalException {
        // The main-thread flag is saved and restored in finally, so the caller sees its original
        // value even after an exception.
        boolean main = MainThread.isMainThread();

        try {
            return executeRequestLocallyWorker();
        } finally {
            MainThread.setMainThread(main);
        }

    }

    private RegistryResponseHandler executeRequestLocallyWorker() throws PssInternalException {
        try
        {
            RegistryHandler handeler = new RegistryHandler();

            Document request = toDocument();

            handeler.getRequestList(request);

            //perform the operations
            Document response = handeler.executeRequest(request, "9.5.0");

            return new RegistryResponseHandler(response);

        } catch (Exception e) {
            // Every local failure becomes an InfraException.
            throw new InfraException( e , "ERROR unable to execute request locally" );
        }
    }

  protected void backupResponse(Document _doc)
  {
    // A failed backup is only logged, so the request itself still succeeds.
    try{
      new XmlPrinter(_doc).print(m_backupFile);
    }
    catch (Exception e){
      LogService.loadLogger("com.sydalia.shared.registry").log( Level.FINE , "-1" , "Error sending request to I3FP's registry." , null , e );

    }
  }

  protected Document readResponseFromBackup() throws Exception
  {
    // Without a backup file the replay fails, and the caller then throws the wrapped send error.
    if (m_backupFile != null)
      return new XmlBuilder(m_backupFile).getDocument();
    else
      throw new InfraException(null, "ERROR file to read from was not specified");
  }

  public InputStream sendRequestToFocalGetStream() throws PssInternalException
  {
    // Always goes remote, with no local choice, timeout, backup or fallback, and hands the caller
    // the raw reply stream.
    ClientData cd = new ClientData( toDocument() );
    ClientRequestor cr = new ClientRequestor( "in-registry" );
    cd = cr.sendAndReceive( cd );
    return cd.getReturnedInputStream();
  }
}
