/*
 * Renames and/or moves an installed instance by uninstalling it under its old parameters and
 * installing it again under merged new parameters, carrying configuration files, registry settings
 * and dependencies across. invoke drives a fixed order: resolve old parameters, merge the new
 * ones, stamp move/rename markers, verify, snapshot state to XML files under ./infra/rename_move/,
 * add an action item, uninstall, install, restore the snapshots, then delete the action item and
 * the files. Whenever the old instance is no longer in the database, each snapshot step reads its
 * earlier file instead of the database. That lets a run that stopped after uninstalling be
 * repeated.
 */
package com.sydalia.infra.renamemove.core.instance;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.renamemove.core.files.InstallationsConfigrationFilesSettings;
import com.sydalia.infra.renamemove.core.focal.MoveFocalIncludingSetup;
import com.sydalia.infra.renamemove.core.registry.RegistrySettings;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.FactorySetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierLocal;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierOther;
import com.sydalia.insight.setup.components.types.TechnologyCodeOs;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.LinkedList;

import org.jdom.Element;

public class RenameMoveInstance {
	/**
	 * Resource id of the action item's UI message; removeActionItem filters on the same id to find
	 * and delete that item.
	 */
	private final static int CLI_ACTION_ITEM = 17935;

	private DbProxy m_proxy;
	private TechnologyCode m_instanceTechnologyCode;
	private String m_instanceServer;
	private String m_instanceName;
	private String m_cdPath;

	/**
	 * Starts as the caller's overrides, is replaced by the merged set in invoke, and is replaced
	 * again by the parameters the install process ends with.
	 */
	private SetupParameters m_newParameters; // may be modified
	/**
	 * Comes from the database with setup-mode forced to UNINSTALL, or from the saved parameters
	 * file when the old instance is gone.
	 */
	private SetupParameters m_oldParameters;

	private String m_userId;

	public RenameMoveInstance(DbProxy dbProxy, TechnologyCode technologyCode, String instanceServer,
			String instanceName, String cdPath, SetupParameters parameters, String userId) {
		m_proxy = dbProxy;
		m_instanceName = instanceName;
		m_instanceServer = instanceServer;
		m_instanceTechnologyCode = technologyCode;
		m_cdPath = cdPath;
		m_newParameters = parameters;
		m_userId = userId;
	}

	/**
	 * Snapshots of configuration, registry and dependencies are taken before uninstall removes the
	 * old instance. They are applied only after install, when getNewDbInstance(true) can find the
	 * new instance. The snapshot files are deleted only once the action item is removed, so a run
	 * that fails midway leaves them in place.
	 */
	public void invoke() throws PssInternalException {
// get old parameters
		getOldParameters();
// new parameters
		m_newParameters = getNewParameters(m_oldParameters, m_newParameters);
// move/rename parameters 
		updateMoveRenameParameters(m_oldParameters, m_cdPath, m_oldParameters, m_newParameters, null);
		// Both parameter sets get the same markers, so uninstall and install each see the mode,
		// the old and new names and servers, the CD path and the encrypted passwords.
		updateMoveRenameParameters(m_newParameters, m_cdPath, m_oldParameters, m_newParameters, null);
// server version
		verifyServerVersion();
// verify
		verifyAllowed(m_instanceTechnologyCode);
// verify same proxy
		verifyProxy();
// handle configuration
		handleConfiguration();
// save registry
		RegistrySettings registry = loadRegistry();

// save dependencies
		saveDependencies();

// action item
		addActionItem();

// uninstall
		uninstall();

// install
		install();

// load dependencies
		loadDependencies();

// restore registry
		registry.saveToRegistry(getNewDbInstance(true));

		// Called after install and the registry restore, so the refresh runs once the new instance
		// and its settings are in place.
		CacheUpdate.updateMain();

// delete action item
		removeActionItem();

// delete files
		(new File(getFileNameParameters())).delete();
		(new File(getFileNameConfiguration())).delete();
		(new File(getFileNameDependencies())).delete();
		(new File(getFileNameRegistry())).delete();
	}

	/**
	 * Re-links each minor instance id written by saveDependencies to the new instance. A
	 * non-numeric id makes parseInt throw.
	 */
	private void loadDependencies() throws PssInternalException {
		DbInstance newInstance = getNewDbInstance(true);
		XmlBuilder xml = new XmlBuilder(getFileNameDependencies());
		for (Object dependency : xml.getRoot().getChildren()) {
			Element dependencyXml = (Element) dependency;
			int minorId = Integer.parseInt(dependencyXml.getText());
			// A minor instance that can no longer be loaded is skipped rather than failing the
			// whole restore.
			DbInstance minorInstance = DbInstance.loadById(minorId, false);
			if (minorInstance != null)
				new DbInstanceDependency(newInstance, minorInstance, true).addOrUpdate();
		}
	}

	/**
	 * Writes one minor-id element per dependent minor instance under a "main" root; no dependents
	 * gives an empty root. When the old instance is gone, nothing is written, so the file from an
	 * earlier run is kept.
	 */
	private void saveDependencies() throws PssInternalException {
		DbInstance oldInstance = getOldDbInstance();
		if (oldInstance == null)
			return;

		Element main = new Element("main");
		for (DbInstanceDependency dependency : oldInstance.getDependentMinorInstances()) {
			Element minorId = new Element("minor-id");
			minorId.setText(Integer.toString(dependency.getMinorInstance().getId()));

			main.addContent(minorId);
		}

		XmlPrinter xml = new XmlPrinter(main);
		xml.print(getFileNameDependencies());
	}

	/**
	 * Records an item against the old instance before uninstall starts. If the run stops before
	 * removeActionItem, the item remains.
	 */
	private void addActionItem() throws PssInternalException {
		DbInstance oldInstance = getOldDbInstance();
		if (oldInstance == null)
			return;

		UiMessage message = new UiMessage(CLI_ACTION_ITEM);
		message.setParameter("technology", m_instanceTechnologyCode);
		message.setParameter("name", m_instanceName);
		message.setParameter("server", m_instanceServer);

		SetupParameters parameters = new SetupParameters();

		ActionItem item = new ActionItem(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(),
				oldInstance, ActionItemOrigin.INSTALL, null, message, parameters);
		item.add();
	}

	/**
	 * Narrows all items by the same resource id, instance name, server and technology that
	 * addActionItem used, plus the pending filter, and deletes what is left.
	 */
	private void removeActionItem() throws PssInternalException {
		ActionItems items = ActionItems.getAllItems();
		items = items.filterByResourceId(CLI_ACTION_ITEM);
		items = items.filterByPending(false);
		items = items.filterByInstanceName(m_instanceName);
		items = items.filterByInstanceServer(m_proxy, m_instanceServer);
		items = items.filterByTechnology(m_instanceTechnologyCode);
		items.invokeDelete();
	}

	/**
	 * Checks both server parameters, since either one can be changed on its own.
	 */
	private void verifyProxy() throws PssInternalException {
		verifyProxy("collector-server-machine-name");
		verifyProxy("instance-server-machine-name");
	}

	/**
	 * Returns quietly when either value is missing, both are equal, or either server is not found
	 * under m_proxy. It throws error 17942 only when both servers load and their proxies differ.
	 */
	private void verifyProxy(String parameterName) throws PssInternalException {
		String oldValue = m_oldParameters.getParameterValue(parameterName, false);
		String newValue = m_newParameters.getParameterValue(parameterName, false);
		if (oldValue == null || newValue == null)
			return;

		if (oldValue.equals(newValue))
			return;

		DbServer oldServer = DbServer.loadByProxyAndName(m_proxy, oldValue, false, false);
		DbServer newServer = DbServer.loadByProxyAndName(m_proxy, newValue, false, false);
		if (oldServer == null || newServer == null)
			return;

		if (!oldServer.getProxy().equals(newServer.getProxy())) {
			InfraException e = new InfraException(null, "cannot move between proxies");
			e.setErrorNumber(17942);
			throw e;
		}
	}

	/**
	 * Rejects OS technologies, auto-added technologies and codes that the registered products
	 * cannot produce. errorNotSupported always throws, so the first failing check ends the call.
	 */
	public static void verifyAllowed(TechnologyCode technologyCode) throws PssInternalException {
		if (technologyCode instanceof TechnologyCodeOs) {
			errorNotSupported();
		}

		if (technologyCode.isAutoAdded())
			errorNotSupported();

		if (RegisteredProducts.getInstance().produceTechnology(technologyCode.getCode(), false) == null)
			errorNotSupported();
	}

	/**
	 * Always throws, so callers can treat it as the end of their path.
	 */
	public static void errorNotSupported() throws PssInternalException {
		InfraException e = new InfraException(null, "technology not suppported");
		e.setErrorNumber(17934);
		throw e;
	}

	/**
	 * fixServersParameters may change overrideParameters in place before the merge. Old values are
	 * set first and overrides second, so overrides win on any shared name. setup-mode is then
	 * forced to INSTALL, and recovered-instance-id takes the old instance-id, which must be
	 * present.
	 */
	public static SetupParameters getNewParameters(SetupParameters oldParameters, SetupParameters overrideParameters)
			throws PssInternalException {
		fixServersParameters(oldParameters, overrideParameters);

		SetupParameters parameters = new SetupParameters();
		parameters.setParameters(oldParameters);
		parameters.setParameters(overrideParameters);
		parameters.setParameter("setup-mode", FactorySetupMode.INSTALL);
		parameters.setParameter("recovered-instance-id", oldParameters.getParameterValue("instance-id", true));

		fixOtherAppTier(parameters);

		return parameters;
	}

	/**
	 * For the "other" app tier process, apptier-name is set to the merged instance-name, so a
	 * rename carries into the app tier name.
	 */
	private static void fixOtherAppTier(SetupParameters parameters) throws PssInternalException {
		if (parameters.getParameterValue("setup-process", true)
				.equals(new SetupProcessAppTierOther().getName())) {
			parameters.setParameter("apptier-name", parameters.getParameterValue("instance-name", true));
		}
	}

	/**
	 * Example: the override gives only collector-server-machine-name=B and the old setup process
	 * is local, so instance-server-machine-name is set to B as well. When both or neither are
	 * given, or the process is not local, the overrides are left unchanged.
	 */
	private static void fixServersParameters(SetupParameters oldParameters, SetupParameters overrideParameters)
			throws PssInternalException {
		// for local server we need to make sure instance and server are the same
		// by default old server parameters are used, so here takes care of cases
		// where only one of the 2 parameters is changed
		String serverCollector = overrideParameters.getParameterValue("collector-server-machine-name", false);
		String serverInstance = overrideParameters.getParameterValue("instance-server-machine-name", false);

		if (serverCollector != null && serverInstance != null)
			return;

		if (serverCollector == null && serverInstance == null)
			return;

		SetupParameters parameters = new SetupParameters();
		// The process is built from the old setup-process parameter alone, only to test its type.
		parameters.setParameter(oldParameters.getParameter("setup-process", true));
		SetupProcess process = new FactorySetupProcess().produce(parameters, null);

		if (process instanceof SetupProcessAppTierLocal) {
			if (serverInstance == null) {
				overrideParameters.setParameter("instance-server-machine-name", serverCollector);
			} else {
				overrideParameters.setParameter("collector-server-machine-name", serverInstance);
			}
		}
	}

	/**
	 * Pulling happens only while the old instance exists. Pushing always reads the configuration
	 * file, so a repeated run pushes what the first run pulled.
	 */
	private void handleConfiguration() throws PssInternalException {
		DbInstance dbInstance = getOldDbInstance();
		if (dbInstance != null) {
			// pull from old location
			handleConfiguration(false);
		}
		handleConfiguration(true);
	}

	/**
	 * With an old instance, the current settings are captured and also written to the registry
	 * file. Without one, they are rebuilt from that file, which must already exist. The returned
	 * object is held across uninstall and install and written to the new instance at the end.
	 */
	private RegistrySettings loadRegistry() throws PssInternalException {
		DbInstance dbInstance = getOldDbInstance();

		RegistrySettings registry;
		if (dbInstance != null) {
			registry = new RegistrySettings(dbInstance);
			XmlPrinter xml = new XmlPrinter(registry.toXml());
			xml.print(getFileNameRegistry());
		} else {
			registry = new RegistrySettings(new XmlBuilder(getFileNameRegistry()).getRoot());
		}

		return registry;
	}

	/**
	 * Push reads the saved XML and applies it to the new collector server under the new instance
	 * name. Pull reads the old instance's files into XML and writes it to the configuration file.
	 */
	private void handleConfiguration(boolean push) throws PssInternalException {
		InstallationsConfigrationFilesSettings settings = new InstallationsConfigrationFilesSettings();

		if (push) {
			Element xml = (new XmlBuilder(getFileNameConfiguration())).getRoot();
			DbServer newServer = DbServer.loadByProxyAndName(m_proxy, getNewServerNameCollector(), false, true);
			settings.pushFromXml(xml, newServer, getNewInstanceName(m_newParameters));
		} else {
			Element xml = settings.pullToXml(getOldDbInstance());
			XmlPrinter xmlPrinter = new XmlPrinter(xml);
			xmlPrinter.print(getFileNameConfiguration());
		}
	}

	/**
	 * Both the old and the new collector server are checked before anything is changed.
	 */
	private void verifyServerVersion() throws PssInternalException {
		MoveFocalIncludingSetup.verifyServerVersionOk(m_proxy, getOldServerNameCollector());
		MoveFocalIncludingSetup.verifyServerVersionOk(m_proxy, getNewServerNameCollector());
	}

	/**
	 * Skipped when the old instance is already gone, as on a repeated run after a successful
	 * uninstall.
	 */
	private void uninstall() throws PssInternalException {
		if (getOldDbInstance() == null)
			return;

		SetupProcess.produceAndRun(m_oldParameters, null, m_userId, false);
	}

	/**
	 * Keeps the parameters the process ended with, so later lookups of the new instance use the
	 * values install resolved.
	 */
	private void install() throws PssInternalException {
		SetupProcess process = SetupProcess.produceAndRun(m_newParameters, null, m_userId, false);
		m_newParameters = process.getParameters();
	}

	/**
	 * Example: old name A, new name B, same server and no override: only the name markers are set
	 * and the mode is RENAME. A non-null overrideMode sets both marker pairs and that mode even
	 * when nothing changed. With no change and no override, it throws error 17933.
	 */
	public static void updateMoveRenameParameters(SetupParameters parametersToUpdate, String cdPath,
			SetupParameters oldParameters, SetupParameters newParameters, InstanceAdminMode overrideMode)
			throws PssInternalException {
		updatePasswords(parametersToUpdate);

		if (cdPath != null)
			parametersToUpdate.setParameter("installation-cd-path", cdPath);

		boolean changeName = false;
		String oldInstanceName = getOldInstanceName(oldParameters);
		String newInstanceName = getNewInstanceName(newParameters);
		if (!oldInstanceName.equals(newInstanceName) || overrideMode != null) {
			parametersToUpdate.setParameter("move-rename-instance-old-name", oldInstanceName);
			parametersToUpdate.setParameter("move-rename-instance-new-name", newInstanceName);
			changeName = true;
		}

		boolean changeServer = false;
		String oldInstanceServer = getOldServerNameInstance(oldParameters);
		String newInstanceServer = getNewServerNameInstance(newParameters);
		if (!oldInstanceServer.equals(newInstanceServer) || overrideMode != null) {
			parametersToUpdate.setParameter("move-rename-old-server-machine-name", oldInstanceServer);
			parametersToUpdate.setParameter("move-rename-new-server-machine-name", newInstanceServer);
			changeServer = true;
		}

		InstanceAdminMode mode;
		if (overrideMode != null) {
			mode = overrideMode;
		} else if (changeServer && changeName) {
			mode = InstanceAdminMode.RENAME_MOVE;
		} else if (changeServer) {
			mode = InstanceAdminMode.MOVE;
		} else if (changeName) {
			mode = InstanceAdminMode.RENAME;
		} else {
			InfraException e = new InfraException(null, "name or server must be changed");
			e.setErrorNumber(17933);
			throw e;
		}

		parametersToUpdate.setParameter("instance-admin-mode", mode);
	}

	/**
	 * Example: "db-clear-password" gains a sibling "db-encrypted-password" holding the encrypted
	 * value, and the clear entry stays. Names are collected first, so the parameters are not
	 * changed while their values are being iterated.
	 */
	public static void updatePasswords(SetupParameters parameters) throws PssInternalException {
		LinkedList<String> clearPasswords = new LinkedList<String>();

		for (Parameter parameter : parameters.getParameters().values()) {
			if (parameter.getName().indexOf("-clear-password") != -1) {
				clearPasswords.add(parameter.getName());
			}
		}

		for (String clearName : clearPasswords) {
			String value = parameters.getParameterValue(clearName, true);

			value = new I3Encrypt().encrypt(value);

			String encryptName = (new EnhancedString(clearName)).replaceAll("-clear-password",
					"-encrypted-password");
			parameters.setParameter(encryptName, value);
		}
	}

	/**
	 * From the database, the parameters are saved to file so a later run can still find them after
	 * uninstall. With no database instance and no file, it fails with a "not found" error. Any
	 * dependent minor instance that is not auto-added stops the operation with a pointer to
	 * another command.
	 */
	private void getOldParameters() throws PssInternalException {
		DbInstance dbInstance = getOldDbInstance();
		if (dbInstance == null) {
			// get the file
			String fileName = getFileNameParameters();
			if (!(new File(fileName).exists())) {
				throw new InfraException(null, m_instanceTechnologyCode.getResourceTextSafe() + " instance "
						+ m_instanceName + " on " + m_instanceServer + " not found");
			}
			m_oldParameters = new SetupParameters(fileName);
		} else {
			for (DbInstanceDependency minor : dbInstance.getDependentMinorInstances()) {
				if (minor.getMinorInstance().getTechnology().getTechnologyCode().isAutoAdded())
					continue;

				throw new InfraException(null, "This instance has dependencies ("
						+ minor.getMinorInstance().getNiceDescription() + "). Use " + "move-instance-from-node"
						+ " command to handle this instance");
			}

			SetupProcessAppTier process = SetupProcessAppTier.produce(dbInstance, m_userId);
			// errorNotSupported always throws, so loadParameters is never reached with a null
			// process.
			if (process == null) {
				errorNotSupported();
			}

			process.loadParameters(LoadPasswords.FULL, true);

			m_oldParameters = process.getParameters();
			m_oldParameters.setParameter("setup-mode", FactorySetupMode.UNINSTALL);

			process.getParameters().saveToFile(getFileNameParameters());
		}
	}

	private String getFileNameParameters() throws PssInternalException {
		return getFileName("parameters");
	}

	private String getFileNameConfiguration() throws PssInternalException {
		return getFileName("configuration");
	}

	private String getFileNameRegistry() throws PssInternalException {
		return getFileName("registry");
	}

	private String getFileNameDependencies() throws PssInternalException {
		return getFileName("dependencies");
	}

	/**
	 * Example: prefix "parameters", technology T, server S, name "X\Y" gives
	 * "./infra/rename_move/parameters_T_S_X_-slash-_Y.xml". The path is relative to the working
	 * directory, and the backslash is replaced so the name does not act as a Windows path
	 * separator.
	 */
	private String getFileName(String prefix) throws PssInternalException {
		String instanceName = (new EnhancedString(m_instanceName)).replaceAll("\\", "_-slash-_");

		return "./infra/rename_move/" + prefix + "_" + m_instanceTechnologyCode + "_" + m_instanceServer + "_"
				+ instanceName + ".xml";
	}

	/**
	 * Looks up by the constructor's server and name and is queried fresh on every call. It returns
	 * null when either the server or the instance is not found.
	 */
	private DbInstance getOldDbInstance() throws PssInternalException {
		DbServer dbServer = DbServer.loadByProxyAndName(m_proxy, m_instanceServer, false, false);
		if (dbServer == null)
			return null;

		return DbInstance.loadByServerTechnologyAndName(dbServer, m_instanceTechnologyCode, m_instanceName, false,
				false);
	}

	/**
	 * Uses the server and name from m_newParameters, so it reflects what install set, and passes
	 * the mandatory flag to both lookups.
	 */
	private DbInstance getNewDbInstance(boolean mandatory) throws PssInternalException {
		DbServer dbServer = DbServer.loadByProxyAndName(m_proxy, getNewServerNameInstance(m_newParameters), false,
				mandatory);
		if (dbServer == null)
			return null;

		return DbInstance.loadByServerTechnologyAndName(dbServer, m_instanceTechnologyCode,
				getNewInstanceName(m_newParameters), true, mandatory);
	}

	private static String getOldInstanceName(SetupParameters oldParameters) throws PssInternalException {
		return oldParameters.getParameterValue("instance-name", true);
	}

	private static String getNewInstanceName(SetupParameters newParameters) throws PssInternalException {
		return newParameters.getParameterValue("instance-name", true);
	}

	private String getOldServerNameCollector() throws PssInternalException {
		return getServerNameCollector(m_oldParameters);
	}

	private static String getOldServerNameInstance(SetupParameters oldParameters) throws PssInternalException {
		return getServerNameInstance(oldParameters);
	}

	private static String getNewServerNameInstance(SetupParameters newParameters) throws PssInternalException {
		return getServerNameInstance(newParameters);
	}

	private String getNewServerNameCollector() throws PssInternalException {
		return getServerNameCollector(m_newParameters);
	}

	/**
	 * Falls back to the collector server when no instance server is set; the fallback parameter
	 * must be present.
	 */
	public static String getServerNameInstance(SetupParameters parameters) throws PssInternalException {
		String server = parameters.getParameterValue("instance-server-machine-name", false);
		if (server != null)
			return server;

		server = parameters.getParameterValue("collector-server-machine-name", true);
		return server;
	}

	/**
	 * The mirror of getServerNameInstance: it falls back to the instance server when no collector
	 * server is set.
	 */
	public static String getServerNameCollector(SetupParameters parameters) throws PssInternalException {
		String server = parameters.getParameterValue("collector-server-machine-name", false);
		if (server != null)
			return server;

		server = parameters.getParameterValue("instance-server-machine-name", true);
		return server;
	}
}
