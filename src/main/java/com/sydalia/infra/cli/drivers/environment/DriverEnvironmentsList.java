package com.sydalia.infra.cli.drivers.environment;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.sitemap.core.Environments;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.PrintStream;

/**
 * The DriverEnvironmentsList generates the environments list and writes it to
 * the file pointed by 'output-file'.
 * Syntax: <br/>
 * <pre>
 * environments.list output-file=&lt;path&gt;
 * </pre>
 <p>
 * Example:
 </p><pre>
 * environments.list output-file=/tmp/1.txt
 * </pre>
 */
public class DriverEnvironmentsList extends DriverRunThroughMainLocally
{

	@Override
	protected void addValidArguments() throws PssInternalException
	{
		getArguments().addValidArgument("output-file");
	}

	@Override
	protected boolean isPermissionsCheckRequired() throws PssInternalException {

		return false;
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException
	{
		// The report is written to the path given by the output-file argument, as the class syntax
		// shows.
		EnhancedFile reportFile = new EnhancedFile(getOutputFile("environments"));
		PrintStream os = reportFile.getUtf8PrintStream(false);
		try
		{
			// Environments is built for the calling user id with MONITOR_VIEW, even though this driver
			// itself skips the permission check.
			Environments environments = new Environments(getUserId(), UiLanguage.DEFAULT, true, UserPermissionsManager.MONITOR_VIEW, true, "", true);
			environments.print(null, os, false, false);
		}
		finally
		{
			// Closing the PrintStream flushes the UTF-8 output to the report file.
			os.close();
		}
	}

}
