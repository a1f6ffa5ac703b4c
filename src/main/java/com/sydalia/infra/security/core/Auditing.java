package com.sydalia.infra.security.core;

import com.sydalia.infra.security.SecurityLogger;

/**
 * Audit trail of user actions on the main server, written through the security logger.
 */
public class Auditing
{
   public static void log( int userId, String action )
   {
      SecurityLogger.getLogger().info( "Audit: user " + userId + ": " + action, (Throwable) null );
   }
}
