package com.sydalia.infra.cli.drivers.install;

import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Runs the framework setup process (install, update or uninstall by the setup-mode parameter)
 * from the CLI, with the parameters of -parametersfile and -parameter. The action needs no
 * external drivers, so it runs before anything is registered.
 */
public class DriverFramework extends DriverSetup
{
	/**
	 * True while a framework setup runs from the CLI: the roles requests of that run then go to
	 * the main server by its alias instead of to a server name and port.
	 */
	public static boolean m_installFwCli = false;

	@Override
	protected SetupParameters getParameters() throws PssInternalException
	{
		SetupParameters parameters = super.getParameters();
		parameters.setParameter(SetupProcess.PARAMETER_SETUP_PROCESS, SetupProcessFramework.PROCESS_NAME);
		return parameters;
	}

	@Override
	public void doWork() throws PssInternalException
	{
		m_installFwCli = true;
		try
		{
			super.doWork();
		}
		finally
		{
			m_installFwCli = false;
		}
	}
}
