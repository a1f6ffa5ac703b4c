package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaPublicKey;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Wrapper around the executable tomcrypt.
 * With -action=verify.
 *
 */
public class TomCryptCommandVerify extends TomCryptCommandUsingKey {

   private String m_signedFileName;
   private String m_signatureFileName;

   /**
    * c'tor
    * @param publicKey the public key to digitaly verify with.
    * @param signedFileName the name of the signed file to verify, without
    *           the path info.
    * @param signatureFileName the name of the file keeping the signature.
    */
   public TomCryptCommandVerify(
         RsaPublicKey publicKey, String signedFileName, String signatureFileName)
   {
      // The key goes to the base class; only the two file names are kept here for setArgs.
      super(publicKey);

      m_signedFileName = signedFileName;
      m_signatureFileName = signatureFileName;
   }

   /**
    * Run the command.
    * @throws PssInternalException
    */
   public void verify() throws PssInternalException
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
      // Same layout as signing, but the key flag is -publfile, -hashfile names the already signed
      // file and -signhash names the existing signature file.
      m_args = new StringBuilder().
         append("-crypt rsa -action verify").
         append(" -publfile ").append(keyFileName).
         append(" -hashfile ").append(m_signedFileName).
         append(" -signhash ").append(m_signatureFileName).toString();
   }


}
