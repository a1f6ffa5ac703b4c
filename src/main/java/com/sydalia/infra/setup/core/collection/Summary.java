/*
 * Collects what a setup run will do and renders it as one localized summary text. Callers feed it
 * component installations, disk space per database server, product messages and changed parameters
 * through the add methods. getText then builds one message list in a fixed order: the app-tier
 * instance lines, a header with component and disk-space lines for each database server, the
 * product messages, and the advanced parameter changes. Parameter names are localized when they
 * are recorded, while the final text uses the language of the process parameters.
 */
package com.sydalia.infra.setup.core.collection;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntry;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.PwDbResultSetQuery;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.ui.UiByteSize;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.ui.UiMessages;

import java.util.HashMap;
import java.util.LinkedList;

public class Summary {
	private SetupProcess m_process;
	private CollectionEntry m_entry;
	private ComponentsInstallations m_components = new ComponentsInstallations();
	/**
	 * Required bytes accumulated per database server by addDiskSpace; read only when the text is
	 * built.
	 */
	private HashMap<DbServer, Long> m_diskSpaceBytes = new HashMap<>();
	private UiMessages m_productMessages = new UiMessages();
	/**
	 * Maps a localized parameter name to its display value, so a later change that has the same
	 * localized name replaces the earlier one.
	 */
	private HashMap<String, String> m_advancedChanges = new HashMap<>();

	public Summary(SetupProcess process, CollectionEntry entry) {
		m_process = process;
		m_entry = entry;
	}

	public void addAdvancedChange(String parameterName) throws PssInternalException {
		addAdvancedChange(parameterName, false);
	}

	public void addAdvancedChange(String parameterName, boolean force) throws PssInternalException {
		// Uses the parameter's default value at the time of this call, not at getText time.
		String value = m_entry.getDefaults().getParameterValue(parameterName);
		addAdvancedChange(parameterName, value, force);
	}

	public void addAdvancedChange(String parameterName, String niceValue) throws PssInternalException {
		addAdvancedChange(parameterName, niceValue, false);
	}

	public void addAdvancedChange(String parameterName, String niceValue, boolean force) throws PssInternalException {
		// Only parameters in the defaults' summary set are recorded; force records the parameter
		// regardless.
		if ( !m_entry.getDefaults().isChangedForSummary(parameterName) && !force ) {
			return;
		}

		UiLanguage language = new UiLanguage(m_entry.getParameters());
		// The display name is looked up under SETUP_PARAMETER_ plus the raw name, in the language
		// of the entry's parameters.
		String niceName = new UiMessageConstants(language).getConstantSafe("SETUP_PARAMETER_" + parameterName);
		m_advancedChanges.put(niceName, niceValue);
	}

	public void addComponents(ComponentsInstallations installations) throws PssInternalException {
		m_components.addComponentsInstallations(installations, false);
	}

	public void addDiskSpace(DbServer server, long amountBytes) {
		Long current = m_diskSpaceBytes.get(server);
		if ( current == null ) {
			current = new Long(0);
		}
		// A server with no entry starts from zero, and each call adds to its running total; for
		// example, 100 bytes then 50 bytes leaves 150.
		long newSize = current + amountBytes;
		m_diskSpaceBytes.put(server, newSize);
	}

	public void addProductMessage(UiMessage message) throws PssInternalException {
		m_productMessages.add(message);
	}

	public String getText() throws PssInternalException {
		// The list order is the text order, so these steps run in this sequence; servers and
		// advanced changes come out in HashMap iteration order, not in the order they were added.
		UiMessages messages = new UiMessages();
		addAppTierText(messages);

		// Both per-server passes write into this one map, so each server's component lines come
		// before its disk-space line under a single header.
		HashMap<DbServer, UiMessages> serversMessages = new HashMap<>();
		addComponentsText(serversMessages);
		addDiskSpaceText(serversMessages);

		updateServerSummaryText(messages, serversMessages);

		messages.add(m_productMessages);

		addAdvancedChanges(messages);

		UiLanguage language = new UiLanguage(m_process.getParameters());
		return messages.getText(language, true);
	}

	private void addAdvancedChanges(UiMessages messages) throws PssInternalException {
		// With no recorded changes, neither the heading nor any lines are added.
		if ( m_advancedChanges.size() == 0 ) {
			return;
		}

		messages.add(new UiMessage(17642));
		for ( String name : m_advancedChanges.keySet() ) {
			String value = m_advancedChanges.get(name);

			UiMessage message = new UiMessage(17643);
			message.setParameter("name", name);
			message.setParameter("value", value);

			messages.add(message);
		}
	}

	private void updateServerSummaryText(UiMessages messages, HashMap<DbServer, UiMessages> serversMessages)
			throws PssInternalException {
		for ( DbServer server : serversMessages.keySet() ) {
			UiMessage message = new UiMessage(17635);
			message.setParameter("server-name", server.getName());
			messages.add(message);

			UiMessages currentMessages = serversMessages.get(server);
			messages.add(currentMessages);
		}
	}

	private void addDiskSpaceText(HashMap<DbServer, UiMessages> serversMessages) throws PssInternalException {
		for ( DbServer dbServer : m_diskSpaceBytes.keySet() ) {
			long size = m_diskSpaceBytes.get(dbServer);
			// Free space is measured when the text is built, not when the space was added.
			long free = getFreeSpace(dbServer);

			UiMessage message = new UiMessage(17639);
			message.setParameter("required-disk-space", UiByteSize.getText(size));
			message.setParameter("available-disk-space", UiByteSize.getText(free));
			addServerMessage(serversMessages, dbServer, message);
		}
	}

	private long getFreeSpace(DbServer dbServer) throws PssInternalException {
		// For any server other than the installed main infrastructure server, a server of that
		// name in the setup process's server list supplies the free space. The main server, or a
		// name that is not in the list, falls back to a FilesHandler built for that database
		// server, queried at the path ".".
		if ( !RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer().equals(dbServer) ) {
			Server server = m_entry.getSetupProcess().getServers().getServerByName(dbServer.getName(), false);
			if ( server != null ) {
				return server.getFreeSpaceBytes();
			}
		}

		FilesHandler handler = new FilesHandler(dbServer);
		return handler.freeSpaceBytes(".");
	}

	private void addAppTierText(UiMessages messages) throws PssInternalException {
		// Only app-tier processes add instance lines; other processes add nothing here.
		if ( !(m_process instanceof SetupProcessAppTier) ) {
			return;
		}

		SetupProcessAppTier process = (SetupProcessAppTier) m_process;

		UiMessage message;
		// Uninstall picks a message about historical data, and every other mode uses the monitored
		// instance or cluster message.
		if ( process.getMode() instanceof SetupModeUninstall ) {
			message = getUninstallMessage(process);
		} else {
			message = getInstallMessage();
		}
		messages.add(message);

		message.setParameter("instance-name", process.getInstanceName());
		message.setParameter("instance-server", process.getInstanceServerName());
		message.setParameter("technology-code", process.getInstanceTechnology());

		// The environment and app-tier line is added only in install mode, so edit runs show just
		// the instance line.
		if ( m_process.getMode() instanceof SetupModeInstall ) {
			messages.add(getPartOfAppTierMessage());
		}
	}

	private UiMessage getInstallMessage() throws PssInternalException {
		UiMessage message;
		// The cluster variant also carries the cluster-name value taken from the process
		// parameters.
		if ( isCluster() ) {
			message = new UiMessage(17722, "following cluster is monitored");
			message.setParameter("cluster-name",
					m_process.getParameters().getParameterValue("cluster-name", true));
		} else {
			message = new UiMessage(17633, "following instance is monitored");
		}
		return message;
	}

	private boolean isCluster() throws PssInternalException {
		// A missing is-cluster parameter counts as false.
		if ( m_process.getParameters().getParameterValueAsBooleanWithDefault("is-cluster", false) ) {
			return true;
		}

		return false;
	}

	private UiMessage getPartOfAppTierMessage() throws PssInternalException {
		int resourceId;
		// Uses the same cluster test as getInstallMessage, so both lines take the same variant.
		if ( isCluster() ) {
			resourceId = 17723;
		} else {
			resourceId = 17634;
		}

		UiMessage message = new UiMessage(resourceId, "part of environment and apptier");
		message.setParameter("apptier-name", m_entry.getFromDefaultsOrParameters("apptier-name", true));
		message.setParameter("environment-name", m_entry.getFromDefaultsOrParameters("environment-name", true));
		return message;
	}

	private UiMessage getUninstallMessage(SetupProcessAppTier process) throws PssInternalException {
		UiMessage message;

		// When show-historical-data is false, the message carries the purge state looked up
		// through the process's database proxy; otherwise a fixed message is used.
		if ( !process.getParameters().getParameterValueAsBoolean("show-historical-data", true) ) {
			message = new UiMessage(17641, "instance data purge enabled");
			UiLanguage language = new UiLanguage(m_entry.getParameters());
			DbProxy dbProxy = process.getProxy();
			message.setParameter("enabled", getPurgeEnabledString(language, dbProxy));
		} else {
			message = new UiMessage(17640, "historical data is available");
		}

		return message;
	}

	/**
	 * Returns a localized word for the purge state. It is "not relevant" when the focal product is
	 * not installed for this proxy, "disabled" when the query's IS_REMOVING column reads F, and
	 * "enabled" for any other value.
	 */
	public static String getPurgeEnabledString(UiLanguage language, DbProxy dbProxy) throws PssInternalException {
		UiMessageConstants constants = new UiMessageConstants(language);

		if ( !RegisteredProductPw.TYPE_FOCAL.isInstalled(dbProxy) ) {
			return constants.getConstantSafe("IN_PURGE_NOT_RELEVANT");
		}

		// purge is assumed on unless the query reports otherwise
		boolean enabled = true;

		PwDbResultSetQuery query = null;

		try {
			query = new PwDbResultSetQuery("GetPwClearData", "in_setup.xml");
			// Only the first row of the query is read.
			HashMap<String, String> values = query.getNext();
			String clear = values.get("IS_REMOVING");
			if ( clear.equals("F") ) {
				enabled = false;
			}
		}
		catch (Exception e) {
			// With the general ignore setting on, any query error is traced and reported as not
			// relevant. Otherwise a PssInternalException is rethrown as is, and any other
			// exception is wrapped in a RuntimeException.
			if ( SetupRegistrySettings.getInstance().getSettingGeneralIgnore() ) {
				SetupLogger.trace(e, "ignoring PW error");
				return constants.getConstantSafe("IN_PURGE_NOT_RELEVANT");
			}
			if ( e instanceof PssInternalException ) {
				throw (PssInternalException) e;
			}
			throw new RuntimeException(e);
		}
		finally {
			// The query is freed on every path, including the early return from the catch block.
			if ( query != null ) {
				query.free();
			}
		}

		String result;
		if ( enabled ) {
			result = constants.getConstantSafe("IN_PURGE_ENABLED");
		} else {
			result = constants.getConstantSafe("IN_PURGE_DISABLED");
		}
		return result;
	}

	private void addServerMessage(HashMap<DbServer, UiMessages> serversMessages, DbServer server, UiMessage message) throws PssInternalException {
		UiMessages messages = serversMessages.get(server);
		// Creates the server's message list on first use, which is also what makes the server get
		// a header in getText.
		if ( messages == null ) {
			messages = new UiMessages();
			serversMessages.put(server, messages);
		}

		messages.addIfNotExist(message);
	}

	private void addComponentsText(HashMap<DbServer, UiMessages> serversMessages) throws PssInternalException {
		// Installations are grouped by server first, so each server's lines stay together and keep
		// their list order within the group.
		HashMap<DbServer, LinkedList<ComponentInstallation>> servers = new HashMap<>();
		for ( ComponentInstallation installation : m_components.getList() ) {
			LinkedList<ComponentInstallation> installations = servers.get(installation.getServer());
			if ( installations == null ) {
				installations = new LinkedList<>();
				servers.put(installation.getServer(), installations);
			}
			installations.add(installation);
		}

		for ( DbServer server : servers.keySet() ) {
			for ( ComponentInstallation installation : servers.get(server) ) {
				// Edit and uninstall modes each get their own message; any other mode, install
				// included, uses the default message.
				int resource = 17636;
				if ( installation.getMode() instanceof SetupModeEdit ) {
					resource = 17637;
				} else if ( installation.getMode() instanceof SetupModeUninstall ) {
					resource = 17638;
				}

				UiMessage message = new UiMessage(resource);
				message.setParameter("product-code", installation.getComponentInstallationType().getProductCode());
				message.setParameter("installation-code", installation.getComponentInstallationType().getInstallationCode());

				addServerMessage(serversMessages, server, message);
			}
		}
	}
}
