/*
 * Offers static entry points for logging a user in against the configured server and for deciding
 * whether a user may activate a request.
 */
package com.sydalia.shared.util.roles;

import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.login.ExternalLogin;

import org.jdom.Element;

public  class RolesManager
{
   public static ExternalLogin login (String userName, String password, boolean passwordIsEncrypted) throws PssInternalException
   {
      // Address and port are read from two separate SiteConfigParms instances, and the
      // password-encrypted flag is passed through unchanged.
      return new ExternalLogin (userName, password, passwordIsEncrypted, null, new SiteConfigParms().getI3FPServerAddress (),new SiteConfigParms().getI3FPServerPort ());
   }


   // Every user may activate any request.
   public static boolean canUserActivateRquest (String userId, Element request)
   {
      return true;
   }
   
}
