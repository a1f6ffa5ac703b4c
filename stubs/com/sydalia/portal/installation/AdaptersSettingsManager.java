/*
 * Stand-in for the web GUI's adapters settings manager (a host program, not part of this code):
 * the main server's in-ui-handle-asd and in-ui-update-pw-adapter call handleAsd() and
 * updatePwAdapter(), which here only say that they ran.
 */
package com.sydalia.portal.installation;

public class AdaptersSettingsManager
{
	public static void handleAsd()
	{
		System.out.println("AdaptersSettingsManager.handleAsd: the web GUI's adapters settings (stand-in, nothing done)");
	}

	public static void updatePwAdapter()
	{
		System.out.println("AdaptersSettingsManager.updatePwAdapter: the web GUI's PW adapter (stand-in, nothing done)");
	}
}
