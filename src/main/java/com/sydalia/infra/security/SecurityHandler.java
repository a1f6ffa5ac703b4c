package com.sydalia.infra.security;

import com.sydalia.infra.security.requests.RequestCreateRsaKey;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * This class represents the handle service of the security component
 */
public class SecurityHandler extends Handler
{
   // PUBLIC //

   /** Service ID for this handler service */
   public static final String SERVICE_ID = "in-security-handler";

   // --- Constructor --- //
   /**
    * Constructor.
    * 
    * @throws PssInternalException
    */
   public SecurityHandler()
      throws PssInternalException
   {

   }

   // PROTECTED //

   /**
    * This method fills the requests table.
    */
   protected void fillRequestsTable()
      throws PssInternalException
   {
      // Registers RequestCreateRsaKey under the request type "create-rsa-key". This is the only
      // request type this handler service adds.
      addRequestType( "create-rsa-key", RequestCreateRsaKey.class );
   }// End method

}// End class
