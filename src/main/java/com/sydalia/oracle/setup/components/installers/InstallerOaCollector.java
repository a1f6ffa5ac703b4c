/*
 * Installs, edits and uninstalls an OA collector across Oracle instances by running one script per
 * Oracle instance on that instance's server. Install first handles the instance named on the first
 * dialog ("oracle-instance-name" on the component's own server), then every entry of the
 * "oa-rac-instances" complex parameter. Edit fills a set of instances to keep, installing on
 * listed instances that have no dependency on the OA instance yet. It then uninstalls from every
 * Oracle-technology dependent instance of the OA instance that is not in that set. Time estimates
 * are five units per instance.
 */
package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOa;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerOaCollector extends InstallerComponent {
	public InstallerOaCollector(SetupProcess setupProcess, ComponentInstallation componentInstallation)
		throws PssInternalException {
		super(setupProcess, componentInstallation);
	}

	@Override
	protected void doInstall() throws PssInternalException {

		// Install for Main Instance installed from First Dialog of OA installation.
		DbInstance instanceOnFirstDialog_ = getOracleInstanceOnFirstDialog();
		// The first-dialog instance goes through the same per-instance install script as the RAC
		// entries, and this path does not check for an existing dependency.
		installPerRacInstance(instanceOnFirstDialog_);

		// Install Rac instances
		installRacComponents();
	}

	@Override
	protected void doEdit() throws PssInternalException {
		DbInstances installedInstances_ = new DbInstances();
		DbInstance instanceOnFirstDialog_ = getOracleInstanceOnFirstDialog();
		// Seeding the keep-set with the first-dialog instance stops the removal step below from
		// uninstalling it, even though it is not one of the "oa-rac-instances" entries.
		installedInstances_.add(instanceOnFirstDialog_);
		// This must run before the removal step, because it adds every listed RAC instance to the
		// keep-set that the removal step reads.
		installOnAddedRacInstances(installedInstances_);
		uninstallOnRemovedRacInstances(installedInstances_);
	}

	@Override
	protected void doUninstall() throws PssInternalException {

		// Uninstall from instance on first dialog
		ScriptInput scriptInput_ = new ScriptInput();
		// The whole-component uninstall script on the collector server only needs the installation
		// folder; the per-instance cleanup follows separately.
		scriptInput_.addLine("i3-home", getComponentInstallation().getServer().getInstallationFolder());

		runScriptOnComponentServer("or-oa-uninstall", scriptInput_, true, false);

		// Uninstall RAC instances
		uninstallAllRacInstances();
	}

	/**
	 * Walks the OA instance's dependent major instances of Oracle technology, so it covers
	 * whatever dependencies exist, whatever the current parameters list.
	 */
	private void uninstallAllRacInstances() throws PssInternalException {
		SetupProcessAppTierOa process_ = (SetupProcessAppTierOa) getSetupProcess();
		DbInstance instance_ = process_.getDbInstance();

		// Uninstall per instance
		for (DbInstance oracleInstance_ : instance_
			.getDependentMajorInstances()
			.filterByMajorTechnology(RegisteredProductOracle.TECHNOLOGY_ORACLE)
			.getMajorInstances()) {
			uninstallPerRacInstance(oracleInstance_);
		}
	}

	private void uninstallOnRemovedRacInstances(DbInstances installedRacInstances_) throws PssInternalException {
		SetupProcessAppTierOa process_ = (SetupProcessAppTierOa) getSetupProcess();
		DbInstance instance_ = process_.getDbInstance();

		// Uninstall per instance, except those that appear in installedRacInstances_
		for (DbInstance oracleInstance_ : instance_
			.getDependentMajorInstances()
			.filterByMajorTechnology(RegisteredProductOracle.TECHNOLOGY_ORACLE)
			.getMajorInstances()) {
			// Any dependent Oracle instance that is not in the keep-set is treated as removed by
			// the edit.
			if (!installedRacInstances_.contains(oracleInstance_)) {
				uninstallPerRacInstance(oracleInstance_);
			}
		}
	}

	/**
	 * Each listed instance is added to the keep-set whether or not it needs installing, so
	 * instances that were already present are also protected from the removal step.
	 */
	private void installOnAddedRacInstances(DbInstances installedRacInstances_) throws PssInternalException {
		// Load parameter of RAC Instances
		ComplexParameter rac_ = (ComplexParameter) getParameters().getParameter("oa-rac-instances", true);

		for (ComplexSubParameter instanceParam_ : rac_.getSubParameters()) {
			String oracleServerName_ = instanceParam_.getAttribute("server").getValue();
			String oracleInstanceName_ = instanceParam_.getAttribute("name").getValue();

			// Load Server
			DbServer dbServer_ = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), oracleServerName_, false, true);
			DbInstance dbInstance_ =
				DbInstance.loadByServerTechnologyAndName(
						dbServer_,
						RegisteredProductOracle.TECHNOLOGY_ORACLE,
						oracleInstanceName_,
						false,
						true);

			// Add to installedRacInstances (Will be used in edit option to avoid uninstall of old instances).
			installedRacInstances_.add(dbInstance_);

			// Install to RAC instances that were added.
			if (!isAlreadyInstalled(dbInstance_)) { // this check is because we might want to install on the Main Instance (like on first dialog) and we don't want to install it again...
				// The install runs only when no dependency to the OA instance exists yet. This
				// lets the first-dialog instance be listed again without being installed twice.
				installPerRacInstance(dbInstance_);
			}
		}
	}

	/**
	 * Returns true only when a dependency record links this Oracle instance to the process's OA
	 * instance. A null load result means "not installed".
	 */
	private boolean isAlreadyInstalled(DbInstance oracleInstance_) throws PssInternalException {
		SetupProcessAppTierOa process_ = (SetupProcessAppTierOa) getSetupProcess();
		DbInstance oaInstance_ = process_.getDbInstance();

		DbInstanceDependency oracleDependency_ = DbInstanceDependency.load(oracleInstance_, oaInstance_, false);
		if (oracleDependency_ == null) {
			return false;
		}

		return true;
	}

	/**
	 * Unlike the edit path, this installs on every listed entry without checking for an existing
	 * dependency.
	 */
	private void installRacComponents() throws PssInternalException {
		// Load parameter of RAC Instances
		ComplexParameter rac_ = (ComplexParameter) getParameters().getParameter("oa-rac-instances", true);

		for (ComplexSubParameter instanceParam_ : rac_.getSubParameters()) {
			String oracleServerName_ = instanceParam_.getAttribute("server").getValue();
			String oracleInstanceName_ = instanceParam_.getAttribute("name").getValue();

			// Load Server
			DbServer dbServer_ = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), oracleServerName_, false, true);
			DbInstance dbInstance_ =
				DbInstance.loadByServerTechnologyAndName(
					dbServer_,
					RegisteredProductOracle.TECHNOLOGY_ORACLE,
					oracleInstanceName_,
					false,
					true);

			// Install per RAC Instance
			installPerRacInstance(dbInstance_);
		}
	}

	/**
	 * The script receives the OA instance's server and name from the process, plus the Oracle
	 * instance's name as SID. It runs in UNINSTALL mode on the Oracle instance's server.
	 */
	private void uninstallPerRacInstance(DbInstance oracleInstance_) throws PssInternalException {
		SetupProcessAppTierOa process_ = (SetupProcessAppTierOa) getSetupProcess();

		ScriptInput scriptInput_ = new ScriptInput();
		scriptInput_.addLine("i3-home", getComponentInstallation().getServer().getInstallationFolder());
		scriptInput_.addLine("server", process_.getInstanceServerName());
		scriptInput_.addLine("instance", process_.getInstanceName());
		scriptInput_.addLine("SID", oracleInstance_.getName());

		runScriptForOracleInstance("or-oa-uninstall-action-items", scriptInput_, FactorySetupMode.UNINSTALL, oracleInstance_);
	}

	/**
	 * Builds a separate collector-type ComponentInstallation on the Oracle instance's server in
	 * the given mode and attaches it to the script. The script is therefore tied to that server
	 * rather than to this component's installation. It then invokes the script and returns it.
	 */
	protected ScriptInstallation runScriptForOracleInstance(
		String messageCode_,
		ScriptInput scriptInput_,
		SetupMode setupMode_,
		DbInstance oracelInstance_)
		throws PssInternalException {

		// Make sure we create the script with the componentInstallation of Oracle MASTER
		ComponentInstallation comp_ = new ComponentInstallation(RegisteredProductOracle.TYPE_COLLECTOR, oracelInstance_.getServer());
		comp_.setMode(setupMode_);

		ScriptInstallation script_ = new ScriptInstallation(getSetupProcess(), messageCode_, scriptInput_, oracelInstance_.getServer());
		script_.setOldStdoutFormat(true, true);
		script_.setComponentInstallation(comp_);
		script_.invoke();

		return script_;
	}

	/**
	 * Copies the Oracle instance's registry settings into the script input under its path. For
	 * server db1 and instance ORCL the path is "/registry/instances/oracle/db1/ORCL/", and the
	 * user key becomes "/registry/instances/oracle/db1/ORCL/connection/user". Auto input is turned
	 * off, so the lines are all set by hand here.
	 */
	private void installPerRacInstance(DbInstance oracleInstance_) throws PssInternalException {
		ScriptInput scriptInput_ = new ScriptInput();
		scriptInput_.setAutoInput(false);

		// Get Registry Path
		String racInstancePath = "/registry/instances/oracle/" + oracleInstance_.getServer().getName() + "/" + oracleInstance_.getName() + "/";

		// Common registry parameters
		scriptInput_.addLineWithoutValue(racInstancePath);
		// The bare path line is written first, then each connection value is read from the
		// registry under that same path.
		scriptInput_.addLine(racInstancePath + "connection/user", RegistryWrapper.getValue(racInstancePath + "connection/user", getSetupProcess()));
		// The password is added through addPasswordLine instead of addLine.
		scriptInput_.addPasswordLine(
			racInstancePath + "connection/password",
			RegistryWrapper.getValue(racInstancePath + "connection/password", getSetupProcess()));
		scriptInput_.addLine(
			racInstancePath + "connection/oracle-listener-port",
			RegistryWrapper.getValue(racInstancePath + "connection/oracle-listener-port", getSetupProcess()));
		scriptInput_.addLine(
			racInstancePath + "connection/version",
			RegistryWrapper.getValue(racInstancePath + "connection/version", getSetupProcess()));
		scriptInput_.addLine(racInstancePath + "home", RegistryWrapper.getValue(racInstancePath + "home", getSetupProcess()));

		// The full server name of the instance's server
		scriptInput_.addLine(
			"server-full-name",
			oracleInstance_.getServer().getFullName());

		// Run script on Oracle-master
		runScriptForOracleInstance("or-actions-oa", scriptInput_, FactorySetupMode.INSTALL, oracleInstance_);
	}

	/**
	 * Looks up the instance by the "oracle-instance-name" parameter on this component's own
	 * server, not on a server chosen by a parameter.
	 */
	private DbInstance getOracleInstanceOnFirstDialog() throws PssInternalException {
		DbServer oracleServer_ = getComponentInstallation().getServer();

		String oracleInstanceName_ =
			getSetupProcess().getParameters().getParameterValue("oracle-instance-name", true);

		// Load Instance
		DbInstance oracleInstance_ =
			DbInstance.loadByServerTechnologyAndName(
				oracleServer_,
				RegisteredProductOracle.TECHNOLOGY_ORACLE,
				oracleInstanceName_,
				false,
				true);

		return oracleInstance_;

	}

	@Override
	protected InstallerPriority getPriority() {
		return InstallerPriority.INSTALL_NORMAL;
	}

	/**
	 * Counts the listed RAC entries plus one for the first-dialog instance. Two "oa-rac-instances"
	 * entries give 3.
	 */
	private int getRacInstancesAmount(SetupParameters setupParameters_) throws PssInternalException {
		ComplexParameter rac_ = (ComplexParameter) setupParameters_.getParameter("oa-rac-instances", true);

		return rac_.getSubParameters().size() + 1;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {
		int amountOfRacInstances_ = getRacInstancesAmount(getParameters());
		amountOfRacInstances_ += getRacInstancesAmount(getSetupProcess().getParametersBeforeEditChange());
		// Edit counts instances both after and before the change, plus one, times 5. Two entries
		// now (3) and one before (2) give (5 + 1) * 5 = 30.
		return ((amountOfRacInstances_ + 1) * 5);
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {
		int amountOfRacInstances_ = getRacInstancesAmount(getParameters());
		// Two RAC entries give 3 instances, so 3 * 5 = 15.
		return (amountOfRacInstances_ * 5);
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {
		int amountOfRacInstances_ = getRacInstancesAmount(getParameters());
		// The extra one covers the component-wide uninstall script. Two RAC entries give (1 + 3) *
		// 5 = 20.
		return ((1 + amountOfRacInstances_) * 5);
	}

}
