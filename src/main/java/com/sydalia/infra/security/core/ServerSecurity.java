/*
 * Carries security requests to one remote server identified by id, full name and port. For a
 * setup-file update it reads the server's infra/setup.xml over FilesHandler, or starts from an
 * empty setup element. It swaps in the given crypt child and then either sends the result as an
 * update-setup-file-crypt request or prints it to a local per-server file. Requests reach the
 * server over the communication channel, with a timeout and an XML error check. They can also go
 * through an AD session on Unix or Windows, which changes to a working folder, runs a command and
 * looks for a marker word in the output.
 */
package com.sydalia.infra.security.core;

import com.sydalia.infra.security.SecurityLogger;
import com.sydalia.infra.transport.ServerConnection;
import com.sydalia.infra.transport.ServerConnectionUnix;
import com.sydalia.infra.transport.ServerConnectionWindows;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLAnswerException;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class ServerSecurity
{
   private Integer         m_serverId;
   private String          m_serverFullName;
   private int             m_serverPort;
   private boolean         m_isInstallMode;
   private I3fpSecurityPath m_serverFiles;

   public ServerSecurity( Integer serverId, String serverAlias, String serverFullName, int serverPort, boolean isInstallMode )
   {
      m_serverId = serverId;
      m_serverFullName = EnhancedString.lower( serverFullName );
      m_serverPort = serverPort;
      m_isInstallMode = isInstallMode;
      // Only getServerLocalSetupFilePath uses these per-server paths, which are keyed on the
      // lowered alias.
      m_serverFiles = new I3fpSecurityPath( EnhancedString.lower( serverAlias ) );
   }

   public void updateServerSetupFile( Element crypt, boolean isInstallMode )
      throws PssInternalException
   {
      SecurityLogger.getLogger().fine( "Update setup file for server: " + m_serverFullName );

      Element request = new Element( "root" );
      request.addContent( new Element( "operation" ).setText( "update-setup-file-crypt" ) );

      // get setup file from server if exists
      Element setup = getSetupFileFromServer( crypt, isInstallMode );
      // JDOM refuses to add an element that already has a parent, so the setup root is detached
      // from the document XmlBuilder built before it goes into the request.
      setup.detach();
      request.addContent( setup );

      //send request to server via communication
      SecurityLogger.getLogger().fine( "send Update setup file for server: " + m_serverFullName );
      sendRequestViaCommunication( request );
   }

   /**
    * Writes the merged setup to the local per-server setup.xml instead of sending it to the
    * server.
    */
   public void updateServerSetupFileLocalFolder( Element crypt, boolean isInstallMode )
      throws PssInternalException
   {
      // get setup file from server if exists
      Element setup = getSetupFileFromServer( crypt, isInstallMode );

      // update local setup file
      new XmlPrinter( setup ).print( getServerLocalSetupFilePath() );
   }

   public String getServerLocalSetupFilePath()
   {
      return m_serverFiles.getServersFolder() + "/" + "setup.xml";
   }

   /**
    * Starts from the remote infra/setup.xml when FilesHandler reports that it exists, and from an
    * empty setup element otherwise. The first existing crypt child is removed before the given
    * crypt element is appended, so a setup that held one crypt ends with only the new one.
    */
   private Element getSetupFileFromServer( Element crypt, boolean isInstallMode )
      throws PssInternalException
   {
      FilesHandler filesHandler = new FilesHandler( m_serverFullName, m_serverPort );
      // The install-key mode passed by the caller applies to both the existence check and the file
      // read.
      filesHandler.setInstallKeyMode( isInstallMode );
      Element setup = new Element( "setup" );
      if( filesHandler.fileExists( "infra/setup.xml" ) )
      {
         setup = new XmlBuilder( filesHandler.getFileInputStream( "infra/setup.xml" ) ).getRoot();
      }

      setup.removeChild( "crypt" );
      setup.addContent( crypt );
      return setup;
   }

   public void sendRequestViaAdUnix( String telnetUser, String telnetPassword, String workingFolder, String command, Element request )
      throws PssInternalException
   {
      SecurityLogger.getLogger().fine( "Running via AD" );
      ServerConnection serverConnection = null;
      serverConnection = new ServerConnectionUnix( m_serverId, m_serverFullName, telnetUser, telnetPassword, true );
      try
      {
         String result;
         // runCommand takes an input stream here, so the cd step is fed the placeholder text none.
         String inputString = "none";
         InputStream in = new EnhancedString( inputString ).toInputStream();
         result = serverConnection.runCommand( "cd " + workingFolder, in, 30000L );
         // The request XML is serialized and given as the input stream of the real command.
         inputString = new XMLOutputter().outputString( request );
         in = new EnhancedString( inputString ).toInputStream();
         result = serverConnection.runCommand( command, in, 30000L );
         // The only success test is the word success appearing anywhere in the output. Otherwise
         // the whole output goes into the InfraException message.
         if( result.indexOf( "success" ) == -1 )
         {
            throw new InfraException( null, "Unable to execute command. Error details:" + result );
         }
      }
      finally
      {
         // free runs in finally, so the connection is released whether the command succeeds or
         // throws.
         serverConnection.free();
      }
   }

   public void sendRequestViaAdWindows( String telnetUser, String telnetPassword, String workingFolder, String command )
      throws PssInternalException
   {
      SecurityLogger.getLogger().fine( "Running via AD" );
      ServerConnection serverConnection = null;
      serverConnection = new ServerConnectionWindows( m_serverId, m_serverFullName, telnetUser, telnetPassword, false );
      try
      {
         String result;
         // The /D switch lets cd change the drive as well as the folder.
         result = serverConnection.runCommand( "cd /D " + workingFolder, 30000L );
         result = serverConnection.runCommand( command, 30000L );
         result = formatResult( result, command );
         // The cleaned output must contain Done. Otherwise error 18010 is thrown, with the output
         // in its details parameter.
         if( result.indexOf( "Done" ) == -1 )
         {
            InfraException infraException = new InfraException( null, "done missing" );
            infraException.setErrorNumber( 18010 );
            infraException.setParameter( "details", result );
            throw infraException;
         }
      }
      finally
      {
         serverConnection.free();
      }
   }

   /**
    * Strips the echoed command, backspace characters and the session prompt text, leaving the
    * command's own output for the Done check. The backspace-CRLF pair is removed before lone
    * backspaces because the reverse order would strip the backspace and leave its CRLF behind.
    */
   private String formatResult( String result, String command )
   {
      result = new EnhancedString( result ).replaceAll( command, "" );//remove command and extra line added on ad session
      result = new EnhancedString( result ).replaceAll( "\b\r\n", "" );
      result = new EnhancedString( result ).replaceAll( "\b", "" );
      result = new EnhancedString( result ).replaceAll( "autodiscoverysession>", "" );
      return result;
   }

   public void sendRequestViaCommunication( Element request )
      throws PssInternalException
   {
      SecurityLogger.getLogger().fine( "Running via Communication" );

      // Get client requester
      ClientRequestor requestor = new ClientRequestor( "in-crypt-update", m_serverFullName, m_serverPort );
      // Install-key mode comes from the constructor, not from a per-call argument.
      requestor.setInstallKeyMode( m_isInstallMode );

      //Execute request on server
      ClientData cd = new ClientData( new Document( request ) );
      int timeout = 300000;
      // The timeout is set before sendAndReceive so that it applies to this exchange.
      requestor.setTimeout( timeout );
      // The returned ClientData replaces the sent one, and its stream holds the server's XML
      // answer.
      cd = requestor.sendAndReceive( cd );

      // Handle the answer
      String result = new EnhancedInputStream( cd.getReturnedInputStream() ).loadToString();

      // Convert the answer to xml
      XmlBuilder builder = XmlBuilder.loadString( result );
      // Check if there are errors in the answer
      try
      {
         // An error at any level of the answer becomes an InfraException that includes the raw
         // answer text.
         XmlAnswer.checkNoErrorAllLevels( builder.getRoot() );
      }
      catch( XMLAnswerException e )
      {
         throw new InfraException( e, "error returned from update on server " + m_serverFullName + " (" + result + ")" );
      }
   }

}
