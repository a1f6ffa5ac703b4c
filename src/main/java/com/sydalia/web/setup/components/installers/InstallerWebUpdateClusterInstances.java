/*
 * When one instance of a cluster is edited, copies its component-selection parameters to every
 * other instance in the same cluster and runs a full setup for each of them after commit. Each of
 * those runs is marked as an advanced edit. isRequired returns false for advanced edits, so the
 * runs started here start no further runs. Install and uninstall do nothing.
 */
package com.sydalia.web.setup.components.installers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;

public class InstallerWebUpdateClusterInstances extends InstallerProcessOnce {
	/**
	 * Progress weight given to each instance's edit, also used as that instance's time estimate.
	 */
	private static final int INSTANCE_PROGRESS = 80;

	public InstallerWebUpdateClusterInstances(SetupProcess process) throws PssInternalException {
		super(process);
	}

	@Override
	protected void doEdit() throws PssInternalException {
		if (!isRequired()) {
			return;
		}
		
		for (DbInstance dbInstance : getRelatedInstances()) {
			editInstance(dbInstance);
		}
	}

	private void editInstance(DbInstance dbInstance) throws PssInternalException {
		String userId = getParameters().getParameterValue("login-user-id", true);
		// Each instance gets its own setup process, loaded with full passwords, under the same
		// login user as this edit.
		SetupProcess process = SetupProcessAppTier.produce(dbInstance, userId);
		process.loadParameters(LoadPasswords.FULL, true);

		SetupParameters parameters = process.getParameters();
		updateParameters(parameters);
		
		GuiApiProgressSubComponent sub = new GuiApiProgressSubComponent(getSetupProcess().getGuiApi(), INSTANCE_PROGRESS, "instance edit");
		SetupProcess.produceAndRun(parameters, sub, userId, false);
	}

	private void updateParameters(SetupParameters parameters) throws PssInternalException {
		// Setting is-advanced-edit makes isRequired return false in the instance's own run.
		parameters.setParameter("is-advanced-edit", true);
		
		updateParameter(parameters, "install-dynamic-instrumentation");
		updateParameter(parameters, "install-static-instrumentation");
		updateParameter(parameters, "install-instrumentation");
		updateParameter(parameters, "install-filters");
		updateParameter(parameters, "web-use-client-collector");
		updateParameter(parameters, "install-network");
	}

	private void updateParameter(SetupParameters parameters, String name) throws PssInternalException {
		// Copies the parameter object from the current process, which must exist, over the
		// instance's own value.
		Parameter parameter = this.getSetupProcess().getParameters().getParameter(name, true);
		parameters.setParameter(parameter);
		
	}

	@Override
	protected void doInstall() throws PssInternalException {
	}
	
	@Override
	protected void doUninstall() throws PssInternalException {
	}
	
	@Override
	protected InstallerPriority getPriority() throws PssInternalException {
		return InstallerPriority.POST_COMMIT_INSTALL_NORMAL;
	}
	
	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {
		if (isRequired()) {
			DbInstances dbInstances = getRelatedInstances();
			// Example: a four-instance cluster leaves three other instances, estimated at 3 * 80 =
			// 240.
			return dbInstances.size() * INSTANCE_PROGRESS;
		}
		
		return 0;
		
	}

	private DbInstances getRelatedInstances() throws PssInternalException {
		SetupProcessAppTier process = (SetupProcessAppTier) getSetupProcess();
		DbInstance dbInstance = process.getDbInstance();
		DbInstances instances = dbInstance.getCluster().getInstances(false);
		// The instance being edited is removed so it is not edited a second time.
		instances.remove(dbInstance);
		return instances;
	}
	
	/**
	 * Only a plain edit of a cluster instance qualifies. A non-cluster, an advanced edit or any
	 * server move or rename operation mode makes it false.
	 */
	private boolean isRequired() throws PssInternalException {
		if (!getParameters().getParameterValueAsBoolean("is-cluster", true)) {
			return false;
		}
		
		if (getParameters().getParameterValueAsBooleanWithDefault("is-advanced-edit", false)) {
			return false;
		}

		if (!ServerOperationMode.produce(getParameters()).equals(ServerOperationMode.NONE)) {
			return false;
		}
		
		return true;
	}
	
	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {
		return 0;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {
		return 0;
	}

	
}
