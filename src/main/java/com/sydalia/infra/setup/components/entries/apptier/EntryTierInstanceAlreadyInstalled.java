/*
 * Stops an install when the process's instance server, on the process's proxy, already holds an
 * instance with the same technology and name. It runs only in install mode at DEPENDENCIES
 * priority, a rerun-allowing server operation mode skips it, and each lookup that finds nothing
 * ends it without error.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryTierInstanceAlreadyInstalled extends CollectionEntryNoResponse {
	public EntryTierInstanceAlreadyInstalled(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		SetupProcessTier processAppTier = (SetupProcessTier) setupProcess;
		addScope("instance-name");
		// The server parameter's name is taken from the tier process rather than fixed.
		addScope(processAppTier.getInstanceServerNameParameterName());
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.DEPENDENCIES;
	}

	@Override
	protected boolean runInMode(SetupMode mode) throws PssInternalException {
		if (mode != null && mode instanceof SetupModeInstall)
			return true;
		return false;
	}

	@Override
	protected void execute() throws PssInternalException {
		// Rerun skips every check, so an install may repeat over an existing instance.
		ServerOperationMode operationMode = ServerOperationMode.produce(getParameters());
		if (operationMode.isAllowRerun())
			return;
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
		// verifyFound is false: a missing server yields null, and with no server no instance can
		// exist on it.
		DbServer instanceServer = DbServer.loadByProxyAndName(process.getProxy(), process.getInstanceServerName(), true, false);
		if (instanceServer == null)
			return;
		// A match needs technology and name together; a same-named instance of another technology
		// does not block.
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(instanceServer, process.getInstanceTechnology(),
				process.getInstanceName(), false, false);
		if (dbInstance == null)
			return;
		InfraException e = new InfraException(null, "instance already installed");
		e.setErrorNumber(11350);
		throw e;
	}
}
