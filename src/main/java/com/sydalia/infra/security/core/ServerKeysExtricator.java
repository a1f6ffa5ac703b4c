/*
 * Asks a remote server to decrypt its private RSA files with a per-server key that is kept
 * encrypted in the local registry. The clear key is fetched first. A request is then sent through
 * ServerSecurity by one of three routes: the communication channel, an AD Windows session or an AD
 * Unix session. When the registry lookup fails, a new crypt setup is produced and pushed to the
 * server, and the registry is read again.
 */
package com.sydalia.infra.security.core;

import com.sydalia.infra.security.SecurityLogger;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

public class ServerKeysExtricator
{
   private Integer m_serverId;
   private String  m_serverAlias;
   private String  m_serverFullName;
   private int     m_serverPort;
   private boolean m_isInstallMode;

   public ServerKeysExtricator( Integer serverId, String serverAlias, String serverFullName, int serverPort, boolean isInstallMode )
   {
      m_serverId = serverId;
      // Alias and full name are lower-cased here, so the registry paths and helper objects built
      // below all come from the same lowered alias.
      m_serverAlias = EnhancedString.lower( serverAlias );
      m_serverFullName = EnhancedString.lower( serverFullName );
      m_serverPort = serverPort;
      m_isInstallMode = isInstallMode;
   }

   public void extricateRsaFilesOnServer( String telnetUser, String telnetPassword, String workingFolder, boolean isUcmdbTypeSecured, OsFlavor osFlavor )
      throws PssInternalException
   {
      SecurityLogger.getLogger().fine( "Extricate key files on server:" + m_serverAlias + "\n secured: " + isUcmdbTypeSecured + "\n flavor: " + osFlavor +
                                       "\n port: " + m_serverPort + "\n install mode: " + m_isInstallMode + "\n working folder: " + workingFolder );

      // Prepare request
      Element request = new Element( "root" );
      request.addContent( new Element( "operation" ).setText( "decrypt-private-rsa-with-key" ) );
      // The key is resolved before a route is chosen, so a failed registry lookup triggers the
      // setup push on every route.
      String keyDecrypted = getSecurityPasswordDecrypted();
      request.addContent( new Element( "key" ).setText( keyDecrypted ) );// send the decrypted key

      // Send the request to the server

      ServerSecurity serverSecurity = new ServerSecurity( m_serverId, m_serverAlias, m_serverFullName, m_serverPort, m_isInstallMode );
      if( !isUcmdbTypeSecured )// run by communication request if not secured.
      {
         serverSecurity.sendRequestViaCommunication( request );
      }
      else if( osFlavor instanceof OsFlavorWindows )
      {
         // On Windows the clear key is passed as a command-line argument and the request element
         // is not sent; ServerSecurity judges success by looking for Done in the output.
         String command = "infra\\bin\\psin_infra" + " " + "-manual-extricate-crypt" + " " + keyDecrypted;
         serverSecurity.sendRequestViaAdWindows( telnetUser, telnetPassword, workingFolder, command );
      }
      else// unix
      {
         String command = "./infra/bin/psin_infra" + " " + "-cryptupdate";
         // On Unix the key travels inside the request XML, which ServerSecurity passes as the
         // command's input stream.
         serverSecurity.sendRequestViaAdUnix( telnetUser, telnetPassword, workingFolder, command, request );
      }
   }

   /**
    * Tries the registry first. On a PssInternalException it calls ServerCryptFileEncryption, which
    * reuses the registry value or stores a new random key, and sends the resulting crypt element
    * in the server's setup file. It then reads the registry again. A second failure propagates to
    * the caller.
    */
   private String getSecurityPasswordDecrypted()
      throws PssInternalException
   {
      String encryptedKey = null;
      try
      {
         // try to get password from registry
         return getSecurityPasswordDecryptedFromRegistry();
      }
      catch( PssInternalException e )
      {
         // if exception thrown,create a new Password for server , write it to local file
         Element setup = new ServerCryptFileEncryption( m_serverAlias, null ).produceCryptParametersToSetupFile();

         // send setup file to server
         ServerSecurity serverSecurity = new ServerSecurity( m_serverId, m_serverAlias, m_serverFullName, m_serverPort, m_isInstallMode );
         serverSecurity.updateServerSetupFile( setup, m_isInstallMode );

         // after that , try to get password from registry,and this time no exception should be thrown
         encryptedKey = getSecurityPasswordDecryptedFromRegistry();
      }
      return encryptedKey;
   }

   private String getSecurityPasswordDecryptedFromRegistry()
      throws PssInternalException
   {
      // The fallback in the caller catches only PssInternalException raised by this lookup and
      // decryption.
      String encryptedKey = QuickRegistry.getValue( new I3fpSecurityPath( m_serverAlias ).getPasswordRegistryPath() );
      return new I3Encrypt().decrypt( encryptedKey );
   }
}
