/*
 * Installs the Oracle collector's schema. It first runs a schema script on the component server
 * with input built by the process. Unless the manual-schema registry flag is set, it then runs a
 * PW schema script against the server where the PW focal is installed. Uninstall does nothing at
 * all when that flag is set. Otherwise it removes the instance's registry entries on the collector
 * server and then runs the PW uninstall-schema script. Edit does nothing. The static helpers are
 * public so other installers can share the flag check and the PW schema script.
 */
package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOracle;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerOracleCollector extends InstallerComponent {
	public InstallerOracleCollector(SetupProcess setupProcess, ComponentInstallation componentInstallation)
		throws PssInternalException {
		super(setupProcess, componentInstallation);
	}

	public static boolean isManualSchema(SetupProcess setupProcess_) throws PssInternalException {
		// The flag is read from the registry on every call, so install and uninstall see whatever
		// value is current at that moment.
		return RegistryWrapper.getValueBoolean("/registry/products/infrastructure/setup/manual-schema-settings/manual-oracle", setupProcess_);
	}

	@Override
	protected void doEdit() throws PssInternalException {
		// nothing to do
	}

	@Override
	protected void doInstall() throws PssInternalException {

		runScriptOnComponentServer(
			"or-install-schema-from-prod",
			SetupProcessAppTierOracle.getSchemaScriptInput(getSetupProcess()),
			true,
			false);

		// The schema script above runs even in manual mode; only the PW schema step is skipped.
		if (!isManualSchema(getSetupProcess())) {
			// Create Schema
			runPwSchemaScript("pw-install-schema");
		}
	}

	private void runPwSchemaScript(String messageCode_) throws PssInternalException {
		// Passes null for both DDML folders, which are handed to
		// SchemaInstallScript.updateScriptInput unchanged.
		runPwSchemaScript(messageCode_, getSetupProcess(), null, null);
	}

	/**
	 * The script input has three parts: Oracle connection lines from the setup parameters, PW
	 * database connection lines from DbmsParameters, and the DDML folder lines. The script then
	 * runs on the PW focal's installed server, not on the collector server.
	 */
	public static void runPwSchemaScript(
		String messageCode_,
		SetupProcess setupProcess_,
		String oldDdmlsFolder_,
		String newDdmlsFolder_)
		throws PssInternalException {

		SetupParameters parameters_ = setupProcess_.getParameters();
		DbProxy proxy_ = setupProcess_.getProxy();

		String serverName_ = parameters_.getParameterValue("collector-server-machine-name", true);
		// The host and OS flavor lines come from the server named by
		// "collector-server-machine-name".
		DbServer instanceServer_ = DbServer.loadByProxyAndName(proxy_, serverName_, false, true);

		ScriptInput scriptInput_ = new ScriptInput();

		scriptInput_.setAutoInput(false);

		// /////////////////////////////////////
		// Product
		// /////////////////////////////////////

		scriptInput_.addLine("product", "ORTUN");

		// /////////////////////////////////////
		// Oracle Instance Parameters
		// /////////////////////////////////////

		scriptInput_.addLine("dbms", "oracle");
		scriptInput_.addLine("userid", parameters_.getParameterValue("oracle-i3-user", true));
		scriptInput_.addPasswordLine(
			"password",
			parameters_.getParameterValue("oracle-i3-encrypted-password", true));
		scriptInput_.addLine("host", instanceServer_.getFullName());
		scriptInput_.addLine("port", parameters_.getParameterValue("oracle-port", true));
		// The SID is taken from the "instance-name" parameter.
		scriptInput_.addLine("sid", parameters_.getParameterValue("instance-name", true));
		scriptInput_.addLine("use_partitioned", "0");
		scriptInput_.addLine("os_flavor", instanceServer_.getOsFlavor());

		// /////////////////////////////////////
		// PW Database Parameters
		// /////////////////////////////////////

		DbmsParameters dbms_ = new DbmsParameters(setupProcess_);
		scriptInput_.addLine("pwuserid", dbms_.getPwUser());
		scriptInput_.addPasswordLine("pwpassword", dbms_.getPwEncryptedPassword());
		scriptInput_.addLine("pwhost", dbms_.getDbmsServer());
		scriptInput_.addLine("pwport", dbms_.getDbmsPort());
		scriptInput_.addLine("pwsid", dbms_.getDbmsInstance());

		// The DDML folder lines are appended after all the connection lines.
		SchemaInstallScript.updateScriptInput(scriptInput_, oldDdmlsFolder_, newDdmlsFolder_);

		DbServer server_ = RegisteredProductPw.TYPE_FOCAL.getInstalledDbServer(setupProcess_.getProxy());
		ScriptInstallation script_ = new ScriptInstallation(setupProcess_, messageCode_, scriptInput_, server_);

		script_.setOldStdoutFormat(true, false);
		script_.invoke();
	}

	@Override
	protected void doUninstall() throws PssInternalException {
		// Manual mode skips both the registry removal and the schema removal.
		if (isManualSchema(getSetupProcess())) {
			return;
		}

		SetupProcessAppTier process_ = (SetupProcessAppTier) getSetupProcess();

		// 1. uninstall registry on collector server
		DbServer dbServer_ = process_.getInstanceDbServer();
		ScriptInput scriptInput_ = new ScriptInput();
		scriptInput_.setAutoInput(false);
		// Two bare lines are sent: the server's installation folder, then the instance registry
		// path. For server db1 and instance ORCL that path is
		// "/registry/instances/oracle/db1/ORCL/".
		scriptInput_.addLineWithoutValue(dbServer_.getInstallationFolder());
		scriptInput_.addLineWithoutValue("/registry/instances/oracle/" + dbServer_.getName() + "/"
			+ process_.getDbInstance().getName() + "/");
		runScriptOnComponentServer("or-orcol-uninstall", scriptInput_, true, false);

		// 2. uninstall schema on dbms from collector
		runPwSchemaScript("pw-uninstall-schema");
	}

	@Override
	protected InstallerPriority getPriority() {
		return InstallerPriority.INSTALL_ABOVE_NORMAL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {
		// Zero matches the empty doEdit.
		return 0;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {
		return 10;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {
		return 10;
	}

}
