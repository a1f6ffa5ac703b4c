/*
 * Runs one support script on a remote server and saves what comes back to a file. The constructor
 * builds the text sent as the script's standard input from the server name, an optional instance
 * name and the mode. invoke reports progress, calls runScript, and writes either the returned
 * stream or, when the call failed, the stack trace of the stored error into a file in the output
 * folder named after the script.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Element;

/**
 * <p>
 * holds a single script data.<br>
 * invoke the script
 * </p>
 */
public class DataScript
{
   // members ////////////////////////////////////////////////////////////////////////////////////
   private String m_scriptName;
   private String m_scriptStdin;
   private Server m_server;
   private Exception m_sendError;

   // construction ///////////////////////////////////////////////////////////////////////////////
   public DataScript( Element p_settings , Server p_server, String p_instanceName, Mode p_relaMode )
      throws PssInternalException
   {
      m_server = p_server;

      m_scriptName = p_settings.getText();
      // Example: server "srv1" and instance "inst" give "srv1\ninst\n" followed by the mode's
      // string form; without an instance the mode follows the server line directly.
      m_scriptStdin = p_server.getDbServer().getName() + "\n";
      if ( p_instanceName != null )
            {
         m_scriptStdin += p_instanceName + "\n";
      }
      m_scriptStdin += p_relaMode;
   }

   // public methods /////////////////////////////////////////////////////////////////////////////

   public String getId()
   {
      return m_scriptName;
   }

   // private methods ////////////////////////////////////////////////////////////////////////////

   //------------------------------------------------------------------------------
   private void updateFileContent( InputStream p_in, OutputStream p_out )
   throws PssInternalException
   {
      // A null stream stands for a failed runScript; the exception it kept in m_sendError is
      // printed as UTF-8 text into the output instead of script output.
      if ( p_in == null )
      {
        m_sendError.printStackTrace( new EnhancedOutputStream( p_out ).getUtf8PrintStream() );
        return;
      }
      try
      {
         SupportUtil.copyStream( p_out, p_in, true, true );
      }
      catch ( Exception e )
      {
         // Copy errors are written into the same output as a stack trace rather than thrown.
         e.printStackTrace( new EnhancedOutputStream( p_out ).getUtf8PrintStream() );
      }
   }

   //------------------------------------------------------------------------------
   private void updateProgress( String p_scriptName, ServerHandler p_handler )
   throws PssInternalException
   {
      UiMessage desc = new UiMessage(12108);
      desc.setParameter( "script", p_scriptName );
      desc.setParameter( "server", m_server.getDbServer().getName());
      p_handler.getManager().updateProgress( desc, 0 );
   }

   //------------------------------------------------------------------------------
   public void invoke( String p_outputFolder ) throws PssInternalException
   {
      long scriptStartTime = System.currentTimeMillis();
      SupportLogger.fine("running script("+m_scriptName+") with stdin(" + m_scriptStdin + ")" );

      //
      // update the progress
      //
      updateProgress( m_scriptName, m_server.getServerHandler() );

      //
      // Run the script
      //
      InputStream in = runScript();

      //
      // Prepare the output file name
      //
      String suffix = "_out.txt";
      if ( in == null )
      {
         // A failed call is saved as <script>_failure.txt, a successful one as <script>_out.txt.
         suffix = "_failure.txt";
      }
      String fileName = p_outputFolder + "/" + m_scriptName + suffix;

      //
      // Update the file
      //
      try
      {
         // An IOException from creating or closing the file is rethrown as InfraException naming
         // the file.
         FileOutputStream out = new FileOutputStream( fileName );
         updateFileContent( in, out );
         out.close();
      }
      catch ( IOException e )
      {
         throw new InfraException(e, "error handling file (" + fileName + ")" );
      }

      SupportLogger.fine("script("+m_scriptName+") with stdin(" + m_scriptStdin + ") done in "+(System.currentTimeMillis() - scriptStartTime));
   }

   //------------------------------------------------------------------------------
   private InputStream runScript() throws PssInternalException
   {
      try
      {
         ClientData data = new ClientData( new ByteArrayInputStream( m_scriptStdin.getBytes("UTF-8") ) );
         // The script name is the request name, and the target path carries the server id, e.g.
         // "/server_id/42".
         ClientRequestor req = new ClientRequestor( m_scriptName, "/server_id/" + m_server.getDbServer().getId() );
         // 15*60000 ms is a 15-minute limit on the request.
         req.setTimeout( 15*60000 );
         data = req.sendAndReceive( data );
         return data.getReturnedInputStream();
      }
      catch ( Exception e )
      {
         SupportLogger.warning(e,  "error running support script (" + m_scriptName + ") on server (" + m_server.getDbServer().getName() + ")");
         // The exception is logged at warning level and kept here so that updateFileContent can
         // print it when it receives the null returned below.
         m_sendError = e;
         return null;
      }
   }
}
