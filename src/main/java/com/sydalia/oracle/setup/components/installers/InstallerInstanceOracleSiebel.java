package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.siebel.setup.components.installers.InstallerInstanceSiebel;
import com.sydalia.siebel.setup.components.processes.SetupProcessAppTierSiebel;

/**
 * Siebel instance installer whose database is an Oracle instance. It also stores the Siebel
 * database server name under this instance's "database-server" registry path.
 */
public class InstallerInstanceOracleSiebel extends InstallerInstanceSiebel {

	public InstallerInstanceOracleSiebel(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addRegistryParameter(new RegistryParameter(
				SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_SERVER_NAME,
				getInstanceRegistryPath("database-server")));
	}

	/**
	 * Both the instance and server name parameters are required. The instance is looked up only
	 * under the loaded server and only for the Oracle technology.
	 */
	@Override
	protected DbInstance getDatabaseInstance() throws PssInternalException {
		SetupParameters parameters = getSetupProcess().getParameters();
		String oracleInstanceName_ =
			parameters.getParameterValue(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME, true);
		String oracleInstanceServerName_ =
			parameters.getParameterValue(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_SERVER_NAME, true);
		
		// Load Server
		DbServer server_ =
			DbServer.loadByProxyAndName(getSetupProcess().getProxy(), oracleInstanceServerName_, true, true);

		// Fix cases that the server name is concatenated to the database instance/subinstance name
		oracleInstanceName_= removeConcatenatedServer(oracleInstanceName_, oracleInstanceServerName_);

		// Load Instance
		DbInstance oracleInstance_ =
			DbInstance.loadByServerTechnologyAndName(server_, RegisteredProductOracle.TECHNOLOGY_ORACLE, oracleInstanceName_, true, true);
		
		return oracleInstance_;
	}

	/**
	 * Strips a "(server)" suffix from the instance name and trims the result. For example, "ORCL
	 * (db1)" with server "db1" becomes "ORCL". Everything from the first match onward is dropped,
	 * and a name without the exact "(server)" text is returned unchanged.
	 */
	private String removeConcatenatedServer(String oracleInstanceName_, String oracleInstanceServerName_) {
		int serverIndex = oracleInstanceName_.indexOf("("+oracleInstanceServerName_+")");
		if(!(serverIndex > -1)) {
			return oracleInstanceName_;
		}
		
		/*
		 *  This "instance-name" parameter includes concatenated server which looks something like: "//xxx-xx-xxx/ORR1EVI (xxx-xx-xxx)"
		 *  So in case that we have this type of structure, we should remove the server from the instance name (and do a trim).
		 */
		return oracleInstanceName_.substring(0, serverIndex).trim();
	}

}
