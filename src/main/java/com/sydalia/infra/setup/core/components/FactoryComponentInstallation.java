/*
 * Builds the components a setup process needs from its parameters, its mode and what is already
 * recorded as installed. Mandatory producers always return a component and leave its mode for
 * prepare to derive. Optional producers choose among install, keep, uninstall and nothing: an
 * uninstall run forces the install flag off, an installed component whose flag is off comes back
 * preset to UNINSTALL, and a component neither installed nor wanted comes back as null, which
 * ComponentsInstallations ignores when adding. Collector and inter-point producers cast the
 * process to an app-tier process.
 */
package com.sydalia.infra.setup.core.components;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeUnique;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;

public class FactoryComponentInstallation {

	public ComponentInstallationPerInstance produceMandatoryCollector(SetupProcess setupProcess, ComponentInstallationTypeCollector componentInstallationType)
			throws PssInternalException {
		// The cast requires an app-tier process with a collector; the collector server and the
		// instance identity both come from it.
		SetupProcessAppTierWithCollector appTierProcess = (SetupProcessAppTierWithCollector) setupProcess;
		ComponentInstallationPerInstance componentInstallationPerInstance = new ComponentInstallationPerInstance(
				componentInstallationType, appTierProcess.getCollectorDbServer(),
				appTierProcess.getInstanceTechnology(), appTierProcess.getInstanceServerName(),
				appTierProcess.getInstanceName());
		return componentInstallationPerInstance;
	}

	public ComponentInstallationPerInstance produceOptionalCollector(SetupProcess setupProcess, ComponentInstallationTypeCollector componentInstallationType,
			String installParameterName) throws PssInternalException {
		SetupProcessAppTierWithCollector appTierProcess = (SetupProcessAppTierWithCollector) setupProcess;
		return produceOptionalCollector(setupProcess, componentInstallationType, installParameterName, appTierProcess.getCollectorDbServer());
	}

	public ComponentInstallationPerInstance produceOptionalCollector(SetupProcess setupProcess,
			ComponentInstallationTypeCollector componentInstallationType, String installParameterName, DbServer collectorDbServer)
			throws PssInternalException {

		// The named parameter sets the flag, which the uninstall check below can still override.
		boolean install = setupProcess.getParameters().getParameterValueAsBoolean(installParameterName, true);
		return produceOptionalCollector(setupProcess, componentInstallationType, install, collectorDbServer);
	}

	public ComponentInstallationPerInstance produceOptionalCollector(SetupProcess setupProcess,
			ComponentInstallationTypeCollector componentInstallationType, boolean install) throws PssInternalException {

		SetupProcessAppTierWithCollector appTierProcess = (SetupProcessAppTierWithCollector) setupProcess;
		return produceOptionalCollector(setupProcess, componentInstallationType, install, appTierProcess.getCollectorDbServer());
	}

	public ComponentInstallationPerInstance produceOptionalCollector(SetupProcess setupProcess,
			ComponentInstallationTypeCollector componentInstallationType, boolean install, DbServer collectorDbServer)
			throws PssInternalException {

		SetupMode mode = setupProcess.getMode();
		if (mode instanceof SetupModeUninstall) {
			// An uninstall run overrides the caller's flag, so the result is either an UNINSTALL
			// component or null.
			install = false;
		}

		// Only SetupProcessAppTier is needed here because the collector server is passed in.
		SetupProcessAppTier appTierProcess = (SetupProcessAppTier) setupProcess;
		ComponentInstallationPerInstance componentInstallationPerInstance = new ComponentInstallationPerInstance(componentInstallationType,
				collectorDbServer, appTierProcess.getInstanceTechnology(), appTierProcess.getInstanceServerName(), appTierProcess.getInstanceName());
		// A wanted collector is returned with no mode set, so prepare picks EDIT or INSTALL from
		// the records.
		if (install) {
			return componentInstallationPerInstance;
		}
		// Unmonitored records count here, so an unmonitored collector whose flag is off is still
		// returned for uninstall rather than dropped.
		if (componentInstallationPerInstance.isComponentInstalled(true)) {
			if (!install) {
				componentInstallationPerInstance.setMode(FactorySetupMode.UNINSTALL);
			}
			return componentInstallationPerInstance;
		}
		return null;
	}

	public ComponentInstallation produceMandatoryUnique(SetupProcess setupProcess, ComponentInstallationType componentInstallationType, String serverParameterName)
			throws PssInternalException {

		// The server comes from the named server parameter, and the mode is left unset for
		// prepare.
		DbServer dbServer = setupProcess.getServers().getServerByParameter(serverParameterName, true).getDbServer();
		return new ComponentInstallation(componentInstallationType, dbServer);
	}

	public ComponentInstallation produceOptionalUnique(SetupProcess setupProcess, ComponentInstallationTypeUnique type, String serverParameterName,
			String installParameterName) throws PssInternalException {

		boolean install;
		SetupMode mode = setupProcess.getMode();
		if (mode instanceof SetupModeUninstall) {
			install = false;
		} else {
			install = setupProcess.getParameters().getParameterValueAsBoolean(installParameterName, true);
		}
		DbProxy dbProxy = setupProcess.getProxy();
		// Installation is looked up across the whole proxy, so an installed component is bound to
		// the server it is already on, not to the server parameter.
		boolean installed = type.isInstalled(dbProxy);
		ComponentInstallation componentInstallation = null;
		if (installed) {
			componentInstallation = new ComponentInstallation(type, type.getInstalledDbServer(dbProxy));
			// Example: installed with the flag false gives UNINSTALL; installed with the flag true
			// leaves the mode for prepare; not installed with the flag true uses the server
			// parameter; not installed with the flag false returns null.
			if (!install) {
				componentInstallation.setMode(new SetupModeUninstall());
			}
		} else if (install) {
			DbServer dbServer = setupProcess.getServers().getServerByParameter(serverParameterName, true).getDbServer();
			componentInstallation = new ComponentInstallation(type, dbServer);
		}

		return componentInstallation;
	}

	public ComponentInstallation produceOptionalInterPoint(SetupProcess setupProcess, ComponentInstallationType type, String installParameterName,
			DbServer dbServer) throws PssInternalException {
		boolean install;
		SetupMode mode = setupProcess.getMode();
		if (mode instanceof SetupModeUninstall) {
			install = false;
		} else {
			install = setupProcess.getParameters().getParameterValueAsBoolean(installParameterName, true);
		}

		ComponentInstallation componentInstallation = null;
		// Inter-point modes are always set here, so prepare keeps them and never consults
		// isComponentInstalled.
		if (isInterPointInstalled(setupProcess, type, dbServer)) {
			componentInstallation = new ComponentInstallation(type, dbServer);
			if (install) {
				componentInstallation.setMode(FactorySetupMode.EDIT);
			} else {
				componentInstallation.setMode(FactorySetupMode.UNINSTALL);
			}
		} else if (install) {
			componentInstallation = new ComponentInstallation(type, dbServer);
			componentInstallation.setMode(FactorySetupMode.INSTALL);
		}
		return componentInstallation;
	}

	private boolean isInterPointInstalled(SetupProcess setupProcess, ComponentInstallationType type, DbServer dbServer) throws PssInternalException {

		// An install run always treats the inter-point as absent, so it yields INSTALL or null.
		if (setupProcess.getMode() instanceof SetupModeInstall) {
			return false;
		}

		// Without an installation record of this type on the server there is nothing to link, so
		// the answer is false.
		DbInstallation dbInstallationIP = type.getDbInstallation(dbServer, true, false);
		if (dbInstallationIP == null) {
			return false;
		}

		SetupProcessAppTier appTierProcess = (SetupProcessAppTier) setupProcess;
		DbInstance dbInstance = appTierProcess.getDbInstance();
		// The inter-point counts as installed when any minor instance depending on the process's
		// instance is linked to that installation; the first link found ends the search.
		for (DbInstanceDependency instanceDependency : dbInstance.getDependentMinorInstances()) {
			DbInstance minorInstance = instanceDependency.getMinorInstance();
			DbInstanceInstallation dbInstanceInstallationIP = DbInstanceInstallation.load(minorInstance,
					dbInstallationIP, false);
			if (dbInstanceInstallationIP != null) {
				return true;
			}
		}
		return false;
	}
}
