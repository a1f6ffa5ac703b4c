/*
 * Stops the local infrastructure agent and waits for the FocalPoint port to be released. The port
 * is read once from site configuration. The agent is then stopped with errors ignored, and the
 * port is polled through netstat output. If the port never frees up, a warning naming the port and
 * the manual upgrade script is logged rather than an exception thrown.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors;

import com.sydalia.infra.setup.core.LocalInfraAgent;
import com.sydalia.infra.upgrade.UpgradeLogger;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.time.EnhancedTime;

public class I3fpAgentStop extends UpgradeTask 
{
	@Override
	protected void doWork() throws PssInternalException 
	{
		int i3fpPort = new SiteConfigParms().getI3FPServerPort();

		LocalInfraAgent infraAgent = new LocalInfraAgent();
		// Errors from stopping are ignored; whether the port is released is checked by the loop
		// instead.
		infraAgent.setIgnoreErrors(true);
		infraAgent.stop();
		// Polls up to 100 times, pausing 3000 between checks, and returns as soon as the port is
		// free.
		for (int i=0; i<100; i++) {
			if (!isPortBusy(i3fpPort))
				return;
			EnhancedTime.sleep(3000);
		}

		LocalOsDetails os = new LocalOsDetails();
		String script = "." + os.getPathSeparator()
						+ "products" + os.getPathSeparator()
						+ "i3fp" + os.getPathSeparator()
						+ "bin" + os.getPathSeparator()
						+ "psin_upgrade_to_v90." + os.getScriptExtension();

		// Reached only after all 100 checks found the port busy. The warning carries the port and
		// the script path as its arguments.
		UpgradeLogger.getLogger().warning("1002601", "Unable to release Precise FocalPoint port.", new String[] { String.valueOf(i3fpPort), script });
	}

	private boolean isPortBusy(int i3fpPort) throws PssInternalException
	{	
		LocalOsDetails os = new LocalOsDetails();
		String commandLine = "netstat -na | grep " + i3fpPort;
		// Windows gets the unfiltered netstat output; elsewhere grep narrows it to lines
		// containing the port.
		if (os.isWindowsMachine())
			commandLine = "netstat -na";
		Command command  = new Command(commandLine);
		command.run();
		String result = command.getAllResult();

		if (result.indexOf(":" + String.valueOf(i3fpPort) + " ") != -1)
			return true;
		else
			return false;
	}

}
