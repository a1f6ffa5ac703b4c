/*
 * Runs the Oracle instance action-items script on the component server. It sends the instance's
 * registry key, its Oracle home, and the current and previous values of the
 * "install-psoft-extension" flag. Edit reruns the same install step. Uninstall is skipped when the
 * manual-schema flag read by InstallerOracleCollector.isManualSchema is set. Otherwise it runs a
 * focal-server script with the instance server's installation folder.
 */
package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerOracleCollectorActionItems extends InstallerComponent {
	public InstallerOracleCollectorActionItems(SetupProcess setupProcess, ComponentInstallation componentInstallation)
		throws PssInternalException {
		super(setupProcess, componentInstallation);
	}

	@Override
	protected void doEdit() throws PssInternalException {
		// Edit re-sends the full input; the previous psoft value comes from the pre-edit
		// parameters in that mode.
		doInstall();
	}

	@Override
	protected void doInstall() throws PssInternalException {
		SetupParameters parameters_ = getSetupProcess().getParameters();

		String key_ = RegisteredProductOracle.getRegistryInstance(getSetupProcess());
		ScriptInput scriptInput_ = new ScriptInput();

		// Registry Parameters
		scriptInput_.setAutoInput(false);
		scriptInput_.addLineWithoutValue(key_);
		// The home line's key is the instance registry key with "home" appended directly.
		scriptInput_.addLine(key_ + "home", parameters_.getParameterValue("oracle-home", true));

		// Special parameters
		scriptInput_.addLine("is-action-upgrade", 0);
		scriptInput_.addLineDirect("install-psoft-extension", getParameters());

		boolean psoftPrevious_;
		// In EDIT mode the previous value comes from the parameters before the change, so the
		// script gets both old and new values. In any other mode previous equals current; for
		// example, an install with the flag true sends true for both.
		if (getSetupProcess().getMode().equals(FactorySetupMode.EDIT)) {
			SetupParameters beforeEdit = getSetupProcess().getParametersBeforeEditChange();
			psoftPrevious_ = beforeEdit.getParameterValueAsBoolean("install-psoft-extension", true);
		}
		else {
			psoftPrevious_ = getSetupProcess().getParameters().getParameterValueAsBoolean("install-psoft-extension", true);
		}

		scriptInput_.addLine("install-psoft-extension-prev", psoftPrevious_);

		runScriptOnComponentServer("or-actions-instance", scriptInput_, true, true);
	}

	@Override
	protected void doUninstall() throws PssInternalException {
		if (InstallerOracleCollector.isManualSchema(getSetupProcess())) {
			return;
		}

		SetupProcessAppTier process_ = (SetupProcessAppTier) getSetupProcess();

		// 1. uninstall registry on focal machine
		DbServer dbServer_ = process_.getInstanceDbServer();
		ScriptInput scriptInput_ = new ScriptInput();
		scriptInput_.setAutoInput(false);
		scriptInput_.addLineWithoutValue(dbServer_.getInstallationFolder());
		// This uninstall runs on the focal server, while install runs on the component server.
		runScriptOnComponentFocalServer("or-orcol-uninstall-action-items", scriptInput_, true, true);

	}

	@Override
	protected InstallerPriority getPriority() {
		return InstallerPriority.INSTALL_BELOW_NORMAL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {
		// Edit costs the same as install because it runs the same steps.
		return getTimeEstimationInstall();
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {
		return 5;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {
		return 5;
	}

}
