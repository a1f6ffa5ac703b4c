package com.sydalia.infra.security.core;

import com.sydalia.infra.security.SecurityLogger;
import com.sydalia.infra.security.core.tomcrypt.TomCryptCommandBlowfishEncryptFile;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;

import org.jdom.Element;

/**
 * This class is responsible for all the private crypt files manipulation that should be done to a remote server (server's local actions)
 */
public class ServerCryptFileEncryption
{
    /**
     * Root element name of the produced crypt element. ServerSecurity removes the child named
     * "crypt" before adding this one, so the two names must match.
     */
    public static final String CRYPT      = "crypt";

   private String               m_clearPassword;
   private I3fpSecurityPath          m_serverFiles;
   private String               m_serverAlias;

   /**
    * Constructor
    * 
    * @param serverAlias
    *           - server alias
    * @param clearPassword
    *           - security password (clear)(can be null)
    */
   public ServerCryptFileEncryption( String serverAlias, String clearPassword )
   {
      m_clearPassword = clearPassword;
      m_serverAlias = serverAlias;
      m_serverFiles = new I3fpSecurityPath( m_serverAlias );
   }

   /**
    * Encrypts the local crypt files into the server's crypt folder and stores the server password in the registry <br />
    * This method creates local encrypted files in order to send them to the server (and they will be extricated later in him)
    * 
    * @return the crypt element holding the encrypted files as hex
    * @throws PssInternalException
    */
   public Element produceCryptParametersToSetupFile()
      throws PssInternalException
   {
      // Must run before any file is encrypted. It sets m_clearPassword, which is the Blowfish key
      // for every file, and it rewrites the registry entry on every call.
      produceKeyFileIfNotExists();// generate new password for server if not exists

      String serversCryptPath = "./infra/listener/etc/crypt";
      File localCryptFolder = new File( serversCryptPath );
      Element root = new Element( CRYPT );

      // listFiles returns null when the folder is missing or unreadable, and the loop then throws
      // NullPointerException.
      File[] fileList = localCryptFolder.listFiles();
      for( int i = 0; i < fileList.length; i++ )
      {
         // Skips directories and names containing a space. Each other file is encrypted into the
         // server crypt folder, then read back as hex into a "file" element named after the source
         // file.
         if( !fileList[i].isDirectory() && !fileList[i].getName().contains( " " ) )
         {
            encryptFile( fileList[i] );

            Element e = new Element( "file" ).setAttribute( "name", fileList[i].getName() ).setText( getEncryptedPrivateHex( fileList[i].getName() ) );
            root.addContent( e );
         }
      }
      return root;
   }

   private void encryptFile( File file )
      throws PssInternalException
   {
      SecurityLogger.getLogger().fine( "Encrypt private file for server:" + m_serverAlias );
      // Appends "_encrypted" to the name, so "a.key" becomes "<server crypt
      // folder>/a.key_encrypted". getEncryptedPrivateHex builds the same path, so both must change
      // together.
      String newFilename = m_serverFiles.getServersCryptFolder() + "/" + file.getName() + "_encrypted";
      new EnhancedFile( newFilename ).createFoldersForFile();
      TomCryptCommandBlowfishEncryptFile blowfish = new TomCryptCommandBlowfishEncryptFile( file.getPath(), newFilename, m_clearPassword );
      blowfish.encrypt();
   }

   private String getEncryptedPrivateHex( String filename )
      throws PssInternalException
   {
      String filenameToUse = m_serverFiles.getServersCryptFolder() + "/" + filename + "_encrypted";
      return loadFileToHex( filenameToUse );
   }

   private String loadFileToHex( String filename )
      throws PssInternalException
   {
      try
      {
         // The whole file is loaded into memory and returned as hex text. An IOException becomes a
         // PssInternalException naming the file.
         FileInputStream fis = new FileInputStream( filename );
         EnhancedInputStream eIn = new EnhancedInputStream( fis );
         byte[] buffer = eIn.loadToBuffer();
         return EnhancedString.fromHexBytes( buffer );
      }
      catch( IOException e )
      {
         throw new PssInternalException( "Failed to load file " + filename, e );
      }
   }

   private void produceKeyFileIfNotExists()
      throws PssInternalException
   {
      // if key is null ,then try to get it from registry and decrypt it ,
      // if there is no value for it in registry , just create a new password
      if( m_clearPassword == null )
      {
         // With no password given, the decrypted registry value is reused. A new random key is
         // made when the value is absent or the registry read throws.
         try
         {
            String encyptedKey = QuickRegistry.getValue( m_serverFiles.getPasswordRegistryPath() );
            if( encyptedKey != null )
            {
               m_clearPassword = new I3Encrypt().decrypt( encyptedKey );
            }
            else
            {
               m_clearPassword = randomizeKey();
            }
         }
         catch( PssInternalException e )
         {
            m_clearPassword = randomizeKey();
         }
      }
      // Whatever the source of the password, it is encrypted and written back, so the registry
      // holds the key used for these files.
      String encryptedPassword = new I3Encrypt().encrypt( m_clearPassword );//encrypt the password

      // The server's registry directory is created before the value is stored under it.
      QuickRegistry.createDir( m_serverFiles.getServerRegistryPath() );//create registry
      QuickRegistry.setValue( m_serverFiles.getPasswordRegistryPath(), encryptedPassword );//save the encrypted password in registry

   }

   /**
    * Creates a random key of 8 alphanumeric characters.
    * 
    * @return the new key
    */
   private String randomizeKey()
   {
      SecureRandom random = new SecureRandom();
      int i = 0;
      char[] key = new char[8];
      while( i < 8 )
      {
         // Draws codes 1 to 127 and keeps only alphanumeric ones. Rejected draws are retried until
         // eight characters are kept.
         int cint = 1 + random.nextInt( 127 );
         if( StringUtil.isAlphaNumeric( cint ) )
         {
            key[i++] = (char)cint;
         }
      }
      return new String( key );
   }

}
