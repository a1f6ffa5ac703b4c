/*
 * Extends the generic instance installer so that the SQL Server app-tier instance also gets its
 * PeopleSoft extension and SAP inter-point handling. dbAdd lets the base class add the database
 * instance first, then installs or uninstalls the PeopleSoft extension on that instance and calls
 * SapInterPointInstance with the same two parameter names. dbRemove does this in the reverse
 * order, removing PeopleSoft before the base removal, and doEdit runs the handlers after the base
 * edit.
 */
package com.sydalia.sqlserver.setup.components.installers.apptiers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.instance.PeopleSoftInstance;
import com.sydalia.infra.setup.core.instance.SapInterPointInstance;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessAppTierSqlServer;

public class InstallerInstanceSqlServer extends InstallerInstance
{
	public InstallerInstanceSqlServer(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	public void registryAdd() throws PssInternalException
	{
	}

	@Override
	protected void registryEdit() throws PssInternalException
	{
	}

	@Override
	protected void registryRemove() throws PssInternalException
	{
	}

	@Override
	protected DbInstance dbAdd() throws PssInternalException
	{
		DbInstance dbInstance = super.dbAdd();

		handlePeopleSoft(false);
		// SapInterPointInstance is given only the process and two parameter names, so it chooses
		// what to do from those parameters. All three lifecycle methods pass the same names.
		SapInterPointInstance.handleFromInstaller(getSetupProcess(), "install-sap-inter-point", "sqlserver-sap-system-name");

		return dbInstance;
	}

	/**
	 * The remove argument forces an uninstall. Otherwise the "install-psoft-extension" parameter
	 * chooses between install and uninstall.
	 */
	private void handlePeopleSoft(boolean remove) throws PssInternalException
	{
		// This cast needs the running process to be a SetupProcessAppTierSqlServer, or it throws
		// ClassCastException.
		SetupProcessAppTierSqlServer setupProcess = (SetupProcessAppTierSqlServer) getSetupProcess();
		DbInstance dbInstance = setupProcess.getDbInstance();
		SetupParameters parameters = getSetupProcess().getParameters();
		boolean psoftExtension = parameters.getParameterValueAsBoolean("install-psoft-extension", true);
		// Because a false flag also uninstalls, clearing the option during an edit removes an
		// extension that was installed earlier.
		if (remove || !psoftExtension) {
			new PeopleSoftInstance(dbInstance).uninstall();
		}
		else {
			new PeopleSoftInstance(dbInstance).install(true, setupProcess.getCollectorDbServer(), dbInstance.getName());
		}
	}

	@Override
	protected void dbRemove() throws PssInternalException
	{
		// Extension cleanup runs before super.dbRemove(), the reverse of the order in dbAdd.
		handlePeopleSoft(true);
		SapInterPointInstance.handleFromInstaller(getSetupProcess(), "install-sap-inter-point", "sqlserver-sap-system-name");

		super.dbRemove();
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		super.doEdit();

		handlePeopleSoft(false);
		SapInterPointInstance.handleFromInstaller(getSetupProcess(), "install-sap-inter-point", "sqlserver-sap-system-name");
	}
}
