/*
 * Siebel instance installer for a SQL Server database. It changes only how the database instance
 * is found: it reads the Siebel database instance name parameter and loads the matching DbInstance
 * through the setup process proxy. The lookup uses the SQL technology code.
 */
package com.sydalia.sqlserver.setup.components.installers.apptiers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.siebel.setup.components.installers.InstallerInstanceSiebel;
import com.sydalia.siebel.setup.components.processes.SetupProcessAppTierSiebel;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class InstallerInstanceSqlServerSiebel extends InstallerInstanceSiebel
{
	public InstallerInstanceSqlServerSiebel(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected DbInstance getDatabaseInstance() throws PssInternalException
	{
		SetupParameters parameters = getSetupProcess().getParameters();

		// SQL Server instance:
		String instanceSource = parameters.getParameterValue(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME, true);
		// The lookup is keyed by proxy, the SQL Server technology code and the instance name taken
		// from the parameter. The result is returned as it is.
		DbInstance instanceDbSiebel = DbInstance.loadByProxyAndName(getSetupProcess().getProxy(), RegisteredProductSqlServer.TECHNOLOGY_SQL, instanceSource, false, true);

		return instanceDbSiebel;
	}
}
