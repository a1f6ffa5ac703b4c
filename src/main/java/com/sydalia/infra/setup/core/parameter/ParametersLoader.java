package com.sydalia.infra.setup.core.parameter;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeUnique;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.shared.exception.PssInternalException;

/**
 * This class implements set of methods which get current DB status and publish it to the process parameters.
 */
public class ParametersLoader {
	
	public ParametersLoader(SetupProcess currentProcess) {
		m_process = currentProcess;
	}

	/**
	 * Publishes whether the unique installation exists and, only when it does, its server name and
	 * port. A null existParameter skips the exist flag; the server values are still published when
	 * found.
	 */
	public boolean loadServerAndExistParameter(ComponentInstallationTypeUnique typeUnique, String existParameter, String serverParameter) throws PssInternalException {
		// get parameters to put the data
		SetupParameters parameters = m_process.getParameters();
		
		// load the installation
		DbInstallation installation = DbInstallation.loadByComponentInstallationType(m_process.getProxy(), typeUnique, false, false);
		// When no installation is found, nothing is written to serverParameter or to any port
		// parameter, so earlier values stay as they were.
		if (installation == null) {
			if (existParameter != null) {
				parameters.setParameter(existParameter, false);
			}
			return false;
		}
		if (existParameter != null) {
			parameters.setParameter(existParameter, true);
		}
		
		// publish the installation server
		String serverName = installation.getServer().getName();
		parameters.setParameter(serverParameter, serverName);
		// The port key is built from the server name, e.g. server "db1" gives
		// "server-machine-port-db1". Installations on the same server therefore share one port
		// entry.
		parameters.setParameter("server-machine-port-" + serverName, installation.getServer().getPort());
		
		return true;
	}

	/**
	 * Requires the process to be a SetupProcessAppTier, or the cast throws. The result is true
	 * only when the installation exists on the given collector server and is also linked to this
	 * process's DB instance.
	 */
	public boolean loadExistParameter(ComponentInstallationTypeCollector type, String existParameter, DbServer coolectorDbServer) throws PssInternalException {
		SetupProcessAppTier process = (SetupProcessAppTier) m_process;
		// get parameters to put the data
		SetupParameters parameters = m_process.getParameters();
		boolean exists = false;
		
		// load the installation
		DbInstallation dbInstallation = DbInstallation.loadByServerProductAndType(coolectorDbServer, type.getProductCode(), type.getInstallationCode(), true, false);
		if (dbInstallation != null) {
			// load the instance installation
			DbInstance dbInstance = process.getDbInstance();
			DbInstanceInstallation dbInstanceInstallation = DbInstanceInstallation.load(dbInstance, dbInstallation, false);
			if (dbInstanceInstallation != null) {
				exists = true;
			}
		}
		
		// publish the installation exist status
		parameters.setParameter(existParameter, exists);
		return exists;
	
	}
	/**
	 * Requires the process to be a SetupProcessAppTierWithCollector; the server always comes from
	 * the process.
	 */
	public boolean loadExistParameter(ComponentInstallationTypeCollector type, String existParameter) throws PssInternalException {
		//NOTE: this implementation uses the collector server defined in this process, it does not use a given server
		SetupProcessAppTierWithCollector process = (SetupProcessAppTierWithCollector) m_process;
		return loadExistParameter(type, existParameter, process.getCollectorDbServer());
	}
	/**
	 * Sets no exist flag. Nothing is published when the installation is missing.
	 */
	public void loadServerParameter(ComponentInstallationTypeUnique typeUnique, String serverParameter) throws PssInternalException {
		loadServerAndExistParameter(typeUnique, null, serverParameter);
	}
    
	private SetupProcess m_process;
}
