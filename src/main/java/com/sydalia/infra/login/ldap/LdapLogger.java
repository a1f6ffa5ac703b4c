/*
 * Loads the LDAP package logger on the first getLogger call, caches it in a static field, and
 * returns the cached instance afterwards.
 */
package com.sydalia.infra.login.ldap;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class LdapLogger {

	private static Logger m_logger = null;
	
	public static Logger getLogger()
	{
		if (m_logger == null)
		{
			m_logger = LogService.loadLogger(
        		"com.sydalia.infra.login.ldap", null, 
				"IN", "FP", 
				null, null, false, "infra.ldap");
		}
		return m_logger;
	}

}
