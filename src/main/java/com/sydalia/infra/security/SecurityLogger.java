/*
 * Lazily creates one Logger for the security package on the first getLogger call, then returns
 * that same instance on later calls.
 */
package com.sydalia.infra.security;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class SecurityLogger
{
   private static Logger m_log = null;
   
   public static Logger getLogger()
   {
      if( m_log == null )
      {
         m_log = LogService.loadLogger( "com.sydalia.infra.security", null, "IN", "FP", null, null, false, null );
      }
      return m_log;
   }

}
