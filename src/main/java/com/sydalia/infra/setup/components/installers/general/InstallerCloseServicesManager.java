/*
 * On Windows servers, sends a kill-services script request to the component's server at most once
 * per server name within a setup process. Other OSes are skipped. Servers already handled are
 * tracked in a bar-delimited string kept in the process's shared setup parameters. Installers of
 * other components on the same server therefore see the mark and skip. Edit and uninstall both
 * delegate to install. The installer runs first in uninstall and at high priority otherwise.
 */
package com.sydalia.infra.setup.components.installers.general;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerCloseServicesManager extends InstallerComponent
{
	public static final String KILL_SERVICES_REQUEST = "in-kill-services-manager";

	// '|' delimited servers names.
	private static final String SERVICES_MANAGER_CLOSED_SERVERS_PARAMETER = "services-manager-closed-servers";

	public InstallerCloseServicesManager(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(setupProcess, componentInstallation);
	}

	private void sendKillServices() throws PssInternalException
	{
		// The address path is built from the server's full name and port. Full name "host.example"
		// and port 8080 give "/server_n_port/host.example/8080".
		Script script = new Script(getSetupProcess(), KILL_SERVICES_REQUEST, null, "/server_n_port/" + getComponentInstallation().getServer().getFullName() + "/" + getComponentInstallation().getServer().getPort(), false);

		script.setOldStdoutFormat(false, false);
		script.invoke();
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		if (getSetupProcess().getMode() instanceof SetupModeUninstall)
			return InstallerPriority.UNINSTALL_FIRST;
		else
			return InstallerPriority.INSTALL_HIGH;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 5;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 5;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		// Uninstall estimates 0 even though doUninstall may send the request; nothing is reported
		// for it either.
		return 0;
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		doInstall();
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		if (getComponentInstallation().getServer().getOsFlavor() instanceof OsFlavorWindows == false)
			return;

		SetupParameters setupParameters = getSetupProcess().getParameters();

		// Passed false, so it may come back null before any server has been recorded; that case is
		// handled below.
		String closedServers = setupParameters.getParameterValue(SERVICES_MANAGER_CLOSED_SERVERS_PARAMETER, false);

		if (closedServers != null)
		{
			// Each name is stored wrapped in bars, so looking up "|B|" in "|A||AB|" finds nothing.
			// A name that is a substring of another can't match by mistake.
			if (closedServers.indexOf("|" + getComponentInstallation().getServer().getName() + "|") != -1)
				return;
		}
		else
			closedServers = "";

		sendKillServices();

		// Appended only after sendKillServices returns. If the request throws, the server is not
		// marked and a later call will send it again. After A then B the value is "|A||B|".
		closedServers += "|" + getComponentInstallation().getServer().getName() + "|";

		// Written back to the process parameters so later installers in the same process see the
		// updated list.
		setupParameters.setParameter(SERVICES_MANAGER_CLOSED_SERVERS_PARAMETER, closedServers);
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		doInstall();
	}
}
