/*
 * Stops an install onto an IIS site that is already registered as a web instance on the target
 * server. It runs only in install mode, at dependency priority. It is skipped when the server
 * operation mode allows rerun or when the web type is not IIS. For each IIS-vendor instance of the
 * process technology on that server, it reads the stored real name and instance number from the
 * registry and throws error 17647 on a match.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.processes.SetupProcessAppTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebIisInstanceAlreadyInstalled extends CollectionEntryNoResponse {

	public EntryWebIisInstanceAlreadyInstalled(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("web-type");
		addScope("web-iis-instance-number");
		addScope("web-real-name");
		addScope("detected-proxy-id");

	}

	@Override
	protected void execute() throws PssInternalException {
		// When rerun is allowed, an existing instance is not treated as an error, so the duplicate
		// check is skipped.
		if (ServerOperationMode.produce(getParameters()).isAllowRerun()) {
			return;
		}

		SetupProcessAppTierWeb process = (SetupProcessAppTierWeb) getSetupProcess();
		if (!WebServerTypeCode.IIS.equals(getParameters().getParameterValue("web-type", true))) {
			return;
		}
		String serverName = process.getInstanceServerName();
		DbServer instanceServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), serverName, false, true);
		// A server that is not found has no recorded instances, so nothing can collide.
		if (instanceServer == null) {
			return;
		}
		DbInstances webInstancesOnServer = DbInstances.loadByServer(instanceServer, false).filterByTechnology(process.getInstanceTechnology());

		String realName = getParameters().getParameterValue("web-real-name", true);
		String iisInstanceNumber = getParameters().getParameterValue("web-iis-instance-number", true);

		for (DbInstance instance : webInstancesOnServer) {
			if (!WebServerTypeCode.IIS.equals(instance.getVendor())) {
				continue;
			}
			String registryPath = "/registry/instances/www/" + serverName + "/" + instance.getName() + "/settings/general/";
			// An instance is skipped only if both the real name and the instance number differ. A
			// match on either one counts as a duplicate: for example, the same number 1 with
			// another real name still throws.
			if (!realName.equals(RegistryWrapper.getValue(registryPath + "real-name", getSetupProcess()))
					&& !iisInstanceNumber.equals(RegistryWrapper.getValue(registryPath + "iis-instance-number", getSetupProcess()))) {
				continue;
			}
			// The error number identifies this condition. The first matching instance ends the
			// loop by throwing.
			InfraException e = new InfraException(null, "already installed");
			e.setErrorNumber(17647);
			throw e;

		}
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.DEPENDENCIES;
	}

	@Override
	protected boolean runInMode(SetupMode mode) throws PssInternalException {
		// instanceof is false for null, so a null mode returns false, and only install mode runs
		// this entry.
		if ((mode != null) && (mode instanceof SetupModeInstall)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		return super.isMandatory() && WebServerTypeCode.IIS.equals(getParameters().getParameterValue("web-type", true));
	}
}
