/*
 * Refreshes cached focal point data after install, uninstall or edit. Each mode shows a progress
 * message and updates the main cache. Then, unless a framework process is uninstalling, it sends
 * one alias cache update for each focal installation on the process's proxy, except the one
 * registered as the main infrastructure's. On uninstall it runs with the UNINSTALL_LAST priority;
 * otherwise it runs as a post-commit install.
 */
package com.sydalia.infra.setup.components.installers.general;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.sts.StsLogger;
import com.sydalia.shared.util.ui.UiMessage;

public class InstallerUpdateI3FocalPoint extends InstallerProcessOnce {

	/**
	 * The same estimate is reported for all three modes.
	 */
	private static final int TIME_FOR_UPDATE = 20;

	public InstallerUpdateI3FocalPoint(SetupProcess setupProcess) throws PssInternalException {

		super(setupProcess);

	}

	@Override
	protected void doInstall() throws PssInternalException {

		update();
	}

	@Override
	protected void doUninstall() throws PssInternalException {

		update();
	}

	@Override
	protected void doEdit() throws PssInternalException {

		update();
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException {

		if (getSetupProcess().getMode() instanceof SetupModeUninstall)
			return InstallerPriority.UNINSTALL_LAST;

		return InstallerPriority.POST_COMMIT_INSTALL_NORMAL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {

		return TIME_FOR_UPDATE;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {

		return TIME_FOR_UPDATE;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {

		return TIME_FOR_UPDATE;

	}

	private void update() throws PssInternalException {

		UiMessage msg = new UiMessage(17536, "updating i3fp");
		GuiApiProgress.updateProgressMessage(getSetupProcess().getGuiApi(), msg);

		// The main cache is updated even when isRequired later stops the per-product updates.
		CacheUpdate.updateMain(false);

		if (isRequired() == false)
			return;

		updateProducts(getSetupProcess().getProxy());
	}

	/**
	 * Public and static, so it can run without a setup process. Example: for proxy id 3 and a
	 * focal installation with product code ABC, it updates the alias
	 * "/proxy/3/product_n_code/ABC/FP".
	 */
	public static void updateProducts(DbProxy dbProxy) throws PssInternalException {

		DbInstallation fpInMainProxy = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation();

		StsLogger.getLoader().finer("1001346", "Sending request for Updating STS task pools.", null);

		for (DbInstallation dbInstallation : DbInstallations.loadByProxyAndType(dbProxy, InstallationCode.FOCAL, false)) {
			// Skips the focal installation that is registered as the main infrastructure's
			// installed one.
			if (!dbInstallation.equals(fpInMainProxy)) {
				CacheUpdate.updateAlias("/proxy/" + dbProxy.getId() + "/product_n_code/" + dbInstallation.getProduct().getCode() + "/FP");

			}
		}

	}

	/**
	 * Returns false only for a framework process whose mode equals FactorySetupMode.UNINSTALL.
	 * Every other process or mode returns true.
	 */
	private boolean isRequired() throws PssInternalException {

		if (getSetupProcess() instanceof SetupProcessFramework) {
			if (getSetupProcess().getMode().equals(FactorySetupMode.UNINSTALL))
				return false;
		}

		return true;

	}

}
