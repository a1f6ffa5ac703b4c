/*
 * Renames a server everywhere it is recorded: the infra database rows, the OS and SQL instances,
 * the proxy entry, the focal point files on the proxy's servers and the PW DBMS settings, and then
 * hands over to the base server operation. invoke runs these steps in a fixed order. It first
 * captures the old server's registry settings and writes them to a file, so a rerun after a
 * partial failure can still restore them. Several steps find the new name already present and skip
 * their work, so rerunning the operation continues where it stopped. loadProcessParameters briefly
 * restores the old names so that the base class reads the parameters as they were before the
 * rename.
 */
package com.sydalia.infra.renamemove.core.server;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.renamemove.DriverRenameServer;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.renamemove.RenameMoveLogger;
import com.sydalia.infra.renamemove.core.focal.MoveFocalI3fp;
import com.sydalia.infra.renamemove.core.registry.RegistrySettings;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.SetupFileI3fp;
import com.sydalia.infra.setup.core.dormant.DormantActionItem;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.server.I3FocalPointFile;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerVerifyInstance;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessAppTierSqlServer;

/**
 * rename a server
 */
public class RenameServer extends ServerOperation
{
	/**
	 * Message id shared by createActionItem and removeActionItem; removal finds earlier failure
	 * items by this id, so both must use the same value.
	 */
	private static final int UPDATE_SERVER_RESOURCE = 17947;
	private String m_oldName;
	private String m_newName;
	private boolean m_keepOldFullName;
	private String m_userId;
	/**
	 * Filled lazily by getProxy() and then reused, even after updateProxyEntry has changed the
	 * proxy's alias.
	 */
	private DbProxy m_proxy;

	/**
	 * @param proxyAlias alias of the proxy.
	 * @param oldName old name of the server.
	 * @param newName new name of the server.
	 * @param userId user Id.
	 * @param keepOldFullName keep the old server full name.
	 */
	public RenameServer(String proxyAlias,
		String oldName,
		String newName,
		String userId,
		boolean keepOldFullName)
	{
		// The base operation is given the new name as its server name.
		super(proxyAlias, newName, userId);
		m_oldName = oldName;
		m_newName = newName;
		m_userId = userId;
		m_keepOldFullName = keepOldFullName;
	}

	@Override
	protected DbProxy getProxy()
		throws PssInternalException
	{
		// Caching matters because invoke renames the proxy's alias part way through, and a fresh
		// lookup by the old alias could then fail.
		if (m_proxy == null)
		{
			m_proxy = getProxy(getProxyAlias(), m_oldName, m_newName);
		}
		return m_proxy;
	}

	/**
	 * Lookup order: first the given alias with the flag false. If that finds nothing and the alias
	 * was the old server name, the new name is tried, because a rerun may already have renamed the
	 * alias (for example alias "SRV1" renamed to "SRV2"). Last, the original alias is tried again
	 * with the flag true.
	 */
	public static DbProxy getProxy(String alias,
		String oldName,
		String newName)
		throws PssInternalException
	{
		DbProxy proxy = DbProxy.loadByAlias(alias, false);
		if (proxy == null)
		{
			if (alias.equals(oldName))
			{
				// the proxy alias was the old server name, it may already carry the new name
				proxy = DbProxy.loadByAlias(newName, false);
			}
			if (proxy == null)
			{
				proxy = DbProxy.loadByAlias(alias, true);
			}
		}
		return proxy;
	}

	@Override
	protected String getInformerEvent()
	{
		return "RENAME-SERVER";
	}

	@Override
	protected void updateInformerParameters(InformerParameters parameters)
		throws PssInternalException
	{
		parameters.addFreeParameter("old-server", m_oldName);
	}

	@Override
	protected void loadProcessParameters(SetupProcess process)
		throws PssInternalException
	{
		// load the parameters while the server is temporarily named back to its old name
		DbServer dbServer = DbServer.loadByProxyAndName(getProxy(), m_newName, false, true);

		// Decides whether the main focal point XML is also switched to the old name and back.
		boolean isMain = RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(dbServer, false);

		// May be null; both helper methods skip the OS instance in that case.
		DbInstance os = DbInstance.loadByServerTechnologyAndName(dbServer,
			RegisteredProductInsight.TECHNOLOGY_OS, m_newName, true, false);

		// The finally block runs before this catch. If loading under the old name or restoring the
		// names throws, the row name is forced back to the new name and the parameters are loaded
		// under the current names.
		try
		{
			try
			{
				temporaryModifyServerToOldName(dbServer, isMain, os);
				RenameMoveLogger.getLogger().fine("trying to load parameters using old name for " + process.getParameters());
				super.loadProcessParameters(process);
			}
			finally
			{
				modifyServerToBackNewName(dbServer, isMain, os);
			}
		}
		catch (Exception e)
		{
			// loading with the old name failed, load with the current name instead
			RenameMoveLogger.getLogger().config("1002042", e);
			// Restores the new name even if modifyServerToBackNewName stopped part way through.
			dbServer.setName(m_newName);
			dbServer.update();
			super.loadProcessParameters(process);
		}
	}

	/**
	 * Renames in the order server, main XML, OS instance; modifyServerToBackNewName undoes them in
	 * the reverse order.
	 */
	private void temporaryModifyServerToOldName(DbServer dbServer, boolean isMain, DbInstance os)
		throws PssInternalException
	{
		// we temporarily update to old name
		dbServer.setName(m_oldName);
		dbServer.update();
		if (isMain)
		{
			// Rewrites the focal point XML from the new name to the old one.
			DriverRenameServer.updateI3fpXml(m_newName, m_oldName, true);
		}
		if (os != null)
		{
			os.setName(m_oldName);
			os.update();
		}
	}

	private void modifyServerToBackNewName(DbServer dbServer, boolean isMain, DbInstance os)
		throws PssInternalException
	{
		if (os != null)
		{
			os.setName(m_newName);
			os.update();
		}
		if (isMain)
		{
			DriverRenameServer.updateI3fpXml(m_oldName, m_newName, true);
		}
		dbServer.setName(m_newName);
		dbServer.update();
	}

	@Override
	protected void updateProcessParameters(SetupProcess process)
		throws PssInternalException
	{
		SetupParameters parameters = process.getParameters();
		// Swaps server references in the parameters to the new name and marks the process as a
		// rename for the components that read these flags.
		updateServerParameters(parameters, m_oldName, m_newName);
		parameters.setParameter("component-still-active", true);
		parameters.setParameter("server-operation", ServerOperationMode.RENAME);
		parameters.setParameter("move-rename-old-server-machine-name", m_oldName);
		parameters.setParameter("move-rename-new-server-machine-name", m_newName);
	}

	/**
	 * update all the server parameters in your parameters.
	 * @param parameters parameters to update.
	 * @param fromServer name of the old server.
	 * @param toServer name of the new server.
	 * @throws PssInternalException ex.
	 */
	public static void updateServerParameters(SetupParameters parameters,
		String fromServer,
		String toServer)
		throws PssInternalException
	{
		// Only parameters whose name contains "server" are checked, and only an exact,
		// case-sensitive value match is replaced. For example "db-server"="SRV1" becomes "SRV2",
		// while "srv1" or "SRV1\INST" stays unchanged.
		for (Parameter parameter : parameters.getParameters().values())
		{
			if (!parameter.getName().contains("server"))
			{
				continue;
			}
			if (parameter.getValue().equals(fromServer))
			{
				parameter.setValue(toServer);
			}
			// Called for every server-named parameter; the method itself ignores any parameter
			// that is not other-remote-servers.
			handleOtherParameter(parameter, fromServer, toServer);
		}
	}

	private static void handleOtherParameter(Parameter parameter,
		String fromServer,
		String toServer)
		throws PssInternalException
	{
		if (!parameter.getName().equals("other-remote-servers"))
		{
			return;
		}
		// Assumes the other-remote-servers parameter is always built as a ComplexParameter.
		ComplexParameter complex = (ComplexParameter) parameter;
		for (ComplexSubParameter sub : complex.getSubParameters())
		{
			// Each remote-server attribute is replaced only on an exact, case-sensitive match with
			// the old name.
			if (sub.getAttributeValue("remote-server", true).equals(fromServer))
			{
				sub.setAttribute("remote-server", toServer);
			}
		}
	}

	@Override
	public void invoke()
		throws PssInternalException
	{
		SetupLogger.trace("rename server from " + m_oldName + " to " + m_newName);

		// load the registry settings before the server entries are renamed
		RegistrySettings registry = loadRegistry();

		// Must run first: the OS and SQL steps load the server by its new name with the flag true.
		updateInfraDbServer();
		updateInfraDbOsInstance();
		updateInfraDbSqlInstances();

		// The proxy entry is updated after the database rows, using the cached proxy.
		updateProxyEntry(m_oldName, m_newName, getProxy());

		// Rewrites the focal point files of every server under the proxy, but only when the
		// renamed server has the focal installation.
		updateServers(m_newName, getProxy());
		updatePw();
		new RegistrySync().sync();
		new CacheUpdate().update();
		CacheUpdate.updateMain();
		syncAndinform("RENAME-SERVER-START");

		// Reloaded under the new name for the focal proxies update, the base operation and the
		// registry restore.
		DbServer newServer = DbServer.loadByProxyAndName(getProxy(), m_newName, false, true);
		MoveFocalI3fp.updateProxiesMain(newServer);
		super.invoke();
		// Writes the registry settings captured from the old server, before any renaming, onto the
		// renamed server.
		registry.saveToRegistry(newServer);
		DormantActionItem.createActionItem(newServer);
	}

	/**
	 * update the proxy from old name to new name.
	 * @param oldName old name.
	 * @param newName new name.
	 * @param dbProxy the proxy to update.
	 * @throws PssInternalException ex.
	 */
	public static void updateProxyEntry(String oldName,
		String newName,
		DbProxy dbProxy)
		throws PssInternalException
	{
		// Alias and full name are changed only when they exactly equal the old name.
		if (dbProxy.getAlias().equals(oldName))
		{
			dbProxy.setAlias(newName);
		}
		if (dbProxy.getFullName().equals(oldName))
		{
			dbProxy.setFullName(newName);
		}

		String url = dbProxy.getUrl();
		String defaultUrl = "http://" + oldName + ":" + getGuiPort(newName, dbProxy.getPort());
		if (url.equals(defaultUrl))
		{
			// Replaces every occurrence of the old name in the URL.
			url = new EnhancedString(url).replaceAll(oldName, newName);
			dbProxy.setUrl(url);
		}
		else
		{
			UiMessage message = new UiMessage(17948, "you might need to update URL");
			message.setParameter("old-name", oldName);
			message.setParameter("new-name", newName);
			DbInstallation infra = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallation(dbProxy);
			ActionItem item = new ActionItem(infra, null, ActionItemOrigin.INSTALL, null, message, null);
			item.add();
		}
		// The proxy is saved in both branches, so alias and full name changes are kept even when
		// the URL is not touched.
		dbProxy.update();
	}

	private static int getGuiPort(String address, int port)
		throws PssInternalException
	{
		// Reads infra/setup.xml from the given host through the proxy port; any failure here is
		// raised from updateProxyEntry.
		FilesHandler handler = new FilesHandler(address, port);
		String content = handler.getFileContent("infra/setup.xml");
		return new SetupFileI3fp(content).getGuiPort();
	}

	private RegistrySettings loadRegistry()
		throws PssInternalException
	{
		RegistrySettings registry;
		// The flag is false, so this returns null once the rename has already been applied to the
		// database.
		DbServer oldServer = DbServer.loadByProxyAndName(getProxy(), m_oldName, false, false);
		if (oldServer != null)
		{
			registry = new RegistrySettings(oldServer);
			// Saved under a file named after the old name, so a later run can read it back through
			// the else branch below.
			new XmlPrinter(registry.toXml()).print(getFileNameRegistry());
		}
		else
		{
			// maybe we already ran and saved
			registry = new RegistrySettings(new XmlBuilder(getFileNameRegistry()).getRoot());
		}
		return registry;
	}

	private String getFileNameRegistry()
		throws PssInternalException
	{
		return "./infra/rename_move/server_rename_" + m_oldName + ".xml";
	}

	private String getUpdateSqlInstanceName(String instanceName)
		throws PssInternalException
	{
		// Loaded on every call, though it is used only when the instance name equals the old
		// server name.
		String newFullName = DbServer.loadByProxyAndName(getProxy(), m_newName, false, true).getFullName();

		// Comparisons here ignore case. Examples with old "SRV1" and new "SRV2": "srv1" becomes
		// the new full name in upper case; "SRV1\INST" becomes "SRV2\INST" in upper case;
		// "OTHER\INST" is returned unchanged.
		if (instanceName.equalsIgnoreCase(m_oldName))
		{
			instanceName = newFullName;
			instanceName = EnhancedString.upper(instanceName);
		}

		int position = instanceName.indexOf("\\");
		if (position != -1)
		{
			String server = instanceName.substring(0, position);
			if (server.equalsIgnoreCase(m_oldName))
			{
				instanceName = m_newName + instanceName.substring(position);
				instanceName = EnhancedString.upper(instanceName);
			}
		}
		return instanceName;
	}

	private void updatePw()
		throws PssInternalException
	{
		// Loaded with the flag true before the PW check, so a missing renamed server fails even
		// when PW is not installed.
		DbServer dbServer = DbServer.loadByProxyAndName(getProxy(), m_newName, false, true);
		if (!RegisteredProductPw.TYPE_FOCAL.isInstalled(getProxy()))
		{
			return;
		}
		DbmsParameters parameters = new DbmsParameters(getProxy());

		// The DBMS server is replaced with the full name, not the short name, and the match
		// ignores case.
		if (parameters.getDbmsServer().equalsIgnoreCase(m_oldName))
		{
			parameters.setDbmsServer(dbServer.getFullName());
		}
		if (parameters.isSqlDbms())
		{
			String instance = getUpdateSqlInstanceName(parameters.getDbmsInstance());
			parameters.setDbmsInstance(instance);
		}
		// The connection pool is rebuilt with the new values before they are written to the
		// registry.
		parameters.createPool();
		parameters.setToRegistry();
	}

	/**
	 * update server entry.
	 * @param serverAlias server alias.
	 * @param dbProxy proxy.
	 * @throws PssInternalException ex.
	 */
	public static void updateServers(String serverAlias, DbProxy dbProxy)
		throws PssInternalException
	{
		// The focal check uses the given server, but the loop below updates every server under the
		// proxy.
		DbServer server = DbServer.loadByProxyAndName(dbProxy, serverAlias, false, true);

		if (!RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(server, false))
		{
			return;
		}
		// All action items are loaded once and then filtered for each server in removeActionItem.
		ActionItems items = ActionItems.getAllItems();
		for (DbServer dbServer : DbServers.loadByProxy(dbProxy, true, false))
		{
			updateServer(items, dbServer);
		}
	}

	private static void updateServer(ActionItems items, DbServer dbServer)
		throws PssInternalException
	{
		I3FocalPointFile i3fpFile = new I3FocalPointFile(dbServer);

		if (dbServer.getRelay())
		{
			// relay servers are skipped
			return;
		}
		try
		{
			// A successful update clears any earlier failure item for this server. A failure
			// records an action item carrying the generated file content and logs a warning, and
			// the loop then continues with the other servers.
			i3fpFile.updateFileOnServer();
			removeActionItem(items, dbServer);
		}
		catch (Exception e)
		{
			createActionItem(dbServer, i3fpFile);
			UiMessage message = new UiMessage(17929);
			message.setParameter("server", dbServer.getName());
			message.setParameter("data", i3fpFile.generateI3fpFile(false));

			CliLogger.warnToScreenAndContiue(message.getText());
			CliLogger.getLogger().warning("1002022",
				"server update failed",
				new Object[]
				{ dbServer.getName() },
				e);
		}
	}

	private static void removeActionItem(ActionItems items,
		DbServer dbServer)
		throws PssInternalException
	{
		// Filtering by server and then by resource id limits the deletion to this server's
		// update-failure items.
		items = items.filterByInstallationServer(dbServer);
		items = items.filterByResourceId(UPDATE_SERVER_RESOURCE);
		items.invokeDelete();
	}

	private static void createActionItem(DbServer dbServer,
		I3FocalPointFile i3fpFile)
		throws PssInternalException
	{
		UiMessage message = new UiMessage(UPDATE_SERVER_RESOURCE);
		message.setParameter("server", dbServer.getName());
		message.setParameter("data", i3fpFile.generateI3fpFile(false));
		DbInstallation dbInstallation = RegisteredProductInfrastructure.getInfraInstallation(dbServer, false, true);
		ActionItem item = new ActionItem(dbInstallation, null, ActionItemOrigin.INSTALL, null, message, null);
		item.add();
	}

	private void updateInfraDbServer()
		throws PssInternalException
	{
		DbServer dbServerOld = DbServer.loadByProxyAndName(getProxy(), m_oldName, false, false);
		DbServer dbServerNew = DbServer.loadByProxyAndName(getProxy(), m_newName, false, false);
		// Four cases. Neither row exists: the lookup is repeated with the flag true to raise its
		// error. Both exist: error 17928. Only the new row exists: the rename already ran, so the
		// method returns. Only the old row exists: it is renamed below.
		if ((dbServerOld == null) && (dbServerNew == null))
		{
			// we want to have a proper error
			DbServer.loadByProxyAndName(getProxy(), m_oldName, false, true);
		}
		if ((dbServerOld != null) && (dbServerNew != null))
		{
			InfraException e = new InfraException(null, "cannot rename");
			e.setErrorNumber(17928);
			e.setParameter("old-server", m_oldName);
			e.setParameter("new-server", m_newName);
			throw e;
		}
		if (dbServerNew != null)
		{
			// already run
			return;
		}
		// Reached only when the old row exists and the new one does not.
		dbServerOld.setName(m_newName);
		if (!m_keepOldFullName)
		{
			// The full name follows the new short name unless the caller asked to keep it.
			dbServerOld.setFullName(m_newName);
		}
		dbServerOld.update();
	}

	private void updateInfraDbOsInstance()
		throws PssInternalException
	{
		DbServer dbServer = DbServer.loadByProxyAndName(getProxy(), m_newName, false, true);
		// Looked up under the renamed server but by the old name; null means there is no OS
		// instance or it was already renamed.
		DbInstance osInstance = DbInstance
				.loadByServerTechnologyAndName(dbServer, RegisteredProductInsight.TECHNOLOGY_OS, m_oldName, true, false);
		if (osInstance == null)
		{
			return;
		}
		osInstance.setName(m_newName);
		osInstance.update();
		// Registers the OS product again for the renamed server after the instance name changes.
		RegisteredProductInsight.TYPE_OS.registryAdd(null, dbServer);
	}

	private void updateInfraDbSqlInstances()
		throws PssInternalException
	{
		DbServer dbServer = DbServer.loadByProxyAndName(getProxy(), m_newName, false, true);
		// Each SQL instance is handled on its own; an instance that does not refer to the old
		// server is left as it is.
		for (DbInstance dbInstance : dbServer.getInstances(true).filterByTechnology(RegisteredProductSqlServer.TECHNOLOGY_SQL))
		{
			updateInfraDbSqlInstance(dbInstance);
		}
	}

	private void updateInfraDbSqlInstance(DbInstance dbInstance)
		throws PssInternalException
	{
		CliLogger.getLogger().fine("handling SQL instance " + dbInstance.getNiceDescription());
		// Takes the first collector installation of the instance; its server is the target of the
		// registry writes below.
		DbInstallation collector = dbInstance
				.getInstanceInstallations(true)
				.getInstallations()
				.filterByInstallationType(RegisteredProductSqlServer.INSTALLATION_COLLECTOR)
				.getFirst();

		String newInstanceName = getUpdateSqlInstanceName(dbInstance.getName());
		if (newInstanceName.equals(dbInstance.getName()))
		{
			// no op
			CliLogger.getLogger().fine("handling not required");
			return;
		}
		SetupProcessAppTierSqlServer process = (SetupProcessAppTierSqlServer) SetupProcessAppTier.produce(dbInstance,
			m_userId);
		loadProcessParameters(process);
		updateProcessParameters(process);
		// Tries the new name first. If it is not reachable, the old name must work (otherwise
		// error 17941 is raised), and the instance keeps its old name.
		if (!isSqlInstanceOk(process, newInstanceName, false))
		{
			// we check that at least one of them works
			isSqlInstanceOk(process, dbInstance.getName(), true);
			return;
		}

		// now we do the change with our components
		CliLogger.getLogger().fine("renaming instance to " + newInstanceName);
		// Set again explicitly so the registry writes use the new name.
		process.getParameters().setParameter("instance-name", newInstanceName);
		RegisteredProductSqlServer.TYPE_COLLECTOR.registryAdd(process, collector.getServer());
		RegisteredProductSqlServer.TYPE_COLLECTOR.registryAddPerInstance(process, collector.getServer(), dbInstance);

		// The database row is renamed only after the registry entries are written.
		dbInstance.setName(newInstanceName);
		dbInstance.update();
	}

	private boolean isSqlInstanceOk(SetupProcessAppTierSqlServer process,
		String instanceName,
		boolean mustBeOk)
		throws PssInternalException
	{
		// Overwrites instance-name in the shared process parameters; callers set it again before
		// relying on it.
		process.getParameters().setParameter("instance-name", instanceName);
		CliLogger.getLogger().fine("checking with parameters:" + process.getParameters());

		try
		{
			EntrySqlServerVerifyInstance.runScript(process);
			return true;
		}
		catch (Exception e)
		{
			// With mustBeOk false, any script failure simply means the instance is not reachable
			// under this name.
			if (!mustBeOk)
			{
				RenameMoveLogger.getLogger().fine("ignoring error from script since we only check if instance is accessible", e);
				return false;
			}
			InfraException renameMoveException = new InfraException(e, "one of the instances must be valid");
			renameMoveException.setErrorNumber(17941);
			renameMoveException.setParameter("internal", e.getMessage());
			throw renameMoveException;
		}
	}
}
