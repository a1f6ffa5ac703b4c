package com.sydalia.infra.eventviewer;

import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Checks whether PW is installed.
 * 
 */
public class EventsRefresh
{
	/**
	 * Returns whether PW is installed anywhere in the database.
	 * @return true if PW is installed
	 */
	public synchronized static boolean isPWInstalled()
	throws PssInternalException
	{	
		// Synchronized on the class, so concurrent callers run this check one at a time.
		return RegisteredProductPw.TYPE_FOCAL.isInstalledAnywhereInDb();  
	}
}
