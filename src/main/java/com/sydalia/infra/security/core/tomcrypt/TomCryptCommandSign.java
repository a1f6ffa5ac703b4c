package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaPrivateKey;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Wrapper around the executable tomcrypt.
 * With -action=sign.
 *
 */
public class TomCryptCommandSign extends TomCryptCommandUsingKey {

   private String m_dataFileName;
   private String m_signatureFileName;

   /**
    * c'tor
    * @param privateKey the private key to digitaly sign with.
    * @param dataFileName the name of the data file to digitaly sign, without
    *           the path info.
    * @param signatureFileName the name of the file to keep the signature in.
    */
   public TomCryptCommandSign(
         RsaPrivateKey privateKey, String dataFileName, String signatureFileName)
   {
      // The key goes to the base class; only the two file names are kept here for setArgs.
      super(privateKey);

      // Both names are stored as given and joined into the command line unchanged.
      m_dataFileName = dataFileName;
      m_signatureFileName = signatureFileName;
   }

   /**
    * Run the command.
    * @throws PssInternalException
    */
   public void sign() throws PssInternalException
   {
      run();
   }

   /**
    * Set the command arguments.
    * @param keyFileName the path to the key file.
    */
   @Override
   protected void setArgs(String keyFileName)
   {
      // Arguments are joined with single spaces and never quoted, so the key path and both file
      // names must not contain spaces.
      m_args = new StringBuilder().
         append("-crypt rsa -action sign").
         append(" -privfile ").append(keyFileName).
         append(" -hashfile ").append(m_dataFileName).
         append(" -signhash ").append(m_signatureFileName).toString();
   }


}
