/*
 * Pushes the files in the local listener crypt folder to one remote server through
 * ConfigFilesUpdater. It uses the server name and port, install mode and encryption folder passed
 * to the constructor. Errors are set to be ignored.
 */
package com.sydalia.infra.security.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.ConfigFilesUpdater;

/**
 * This class send crypt file request to server
 */
public class ServerCryptDistributer
{

   private String m_serverFullName;
   private int m_serverPort;
   private boolean m_isInstallMode;
   private String m_serverUsedEncryptionFolder;

   public ServerCryptDistributer( String serverFullName, int serverPort, boolean isInstallMode, String serverUsedEncryptionFolder )
   {
      m_serverFullName = serverFullName;
      m_serverPort = serverPort;
      m_isInstallMode = isInstallMode;
      m_serverUsedEncryptionFolder = serverUsedEncryptionFolder;
   }

   public void distribute()
      throws PssInternalException
   {

      sendServerCryptRequest( true );// send without raising exceptions

   }

   private void sendServerCryptRequest( boolean ignoreErrors )
      throws PssInternalException
   {
      // The relative path resolves against the process working directory, so the crypt files are
      // found only when that directory is the installation root.
      String localCryptFolder = "./infra/listener/etc/crypt";

      ConfigFilesUpdater configFilesUpdater = new ConfigFilesUpdater( localCryptFolder );
      configFilesUpdater.setEncryptionFolder( m_serverUsedEncryptionFolder );
      configFilesUpdater.setInstallMode( m_isInstallMode );
      configFilesUpdater.setIgnoreErrors( ignoreErrors );

      // Set the crypt files to the server
      configFilesUpdater.setTarget( m_serverFullName, m_serverPort );
      // The target and the modes are all configured before this call, because this is the call
      // that acts on the server.
      configFilesUpdater.handleServer( "communication", false );
   }

}
