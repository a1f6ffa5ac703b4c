/*
 * Builds, on the main thread of the main server, a snapshot of every server's infrastructure
 * version keyed by DbServer. Construction first loads the installed versions, then replays each
 * upgrade installed on any server, from oldest to newest, into the matching ServerVersion. It can
 * then flag servers left below the highest version. The map answers version and status lookups,
 * feeds the list output and produces server/update pairs against a given version. It also replaces
 * the pending apply action item with one that names the servers not up to date.
 */
package com.sydalia.infra.update.core.version;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.server.Server;
import com.sydalia.infra.update.core.server.ServerStatus;
import com.sydalia.infra.update.core.server.ServerUpdatePair;
import com.sydalia.infra.update.core.server.ServerUpdatePairList;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;

import org.jdom.Element;

public class ServersVersions {
	
	/**
	 * Message code of the apply action item. It is used both to find and delete pending items and
	 * to build the new message.
	 */
	public final static int APPLY_DUE_TO_UPDATE_FOR_ALL_SERVERS = 23032;

	private HashMap<DbServer,ServerVersion> m_servers;
	/**
	 * Kept only to report, in the not-found error, when this snapshot was built.
	 */
	private long m_constructionTime;

	public ServersVersions() throws PssInternalException {
		this(true);
	}

	/**
	 * Order matters here. Installations must be loaded before updates are replayed, because
	 * getServer throws for a server without an installation. The highest-version pass must also
	 * run after the replay, so that it sees the advanced versions.
	 */
	public ServersVersions(boolean i_isShowByHighestVersion) throws PssInternalException {
		MainThread.verifyMainThread();
		MainInformation.verifyMainServer();
		
		m_constructionTime = System.currentTimeMillis();
		m_servers = new HashMap<DbServer,ServerVersion>();
		loadInfraInstallations();
		
		updateInstallationByUpdates(i_isShowByHighestVersion);
		if(i_isShowByHighestVersion){
			updateForNonUpgradeProxies();
		}
	}

	private void updateInstallationByUpdates(boolean i_isShowByHighestVersion) throws PssInternalException {
		// Oldest-to-newest order lets each ServerVersion.update advance the version step by step,
		// so a later upgrade's appliesTo check sees the version reached by earlier ones.
		for(Update update:KnownUpdates.getInstance().getUpgradesSortedFromOldToNew()){
			if(! update.isInstalledOnAnyServer()){
				continue;
			}
			for(ServerUpdatePair pair:update.getServersPerUpdate(this)){
				// The pair itself decides, from the display mode, whether it should move the
				// server's version.
				if(pair.isUpdateVersionRequired(i_isShowByHighestVersion)){
					ServerVersion existing = getServer(pair.getServer());
					existing.update(pair);
				}
			}
		}
	}

	private void loadInfraInstallations() throws PssInternalException{
		// One entry per infrastructure installation. Because the map is keyed by server, a second
		// installation on the same server replaces the first.
		for(DbInstallation dbInstallation:UpdatesCache.getInstallations(RegisteredProductInfrastructure.PRODUCT_CODE)){
			UpdateVersion version = new UpdateVersion(dbInstallation.getVersion());
			ServerVersion serverVersion = new ServerVersion(version,dbInstallation);
			m_servers.put(dbInstallation.getServer(),serverVersion);
		}
	}
	
	/** if some proxy is stating up-to-date version, but higher versions exists, than 
	 * request upgrade.
	 */
	private void updateForNonUpgradeProxies() {
		// The first pass finds the highest version. For servers at 5.1.0, 5.2.0 and 5.2.0 it gives
		// 5.2.0, and the second pass turns the 5.1.0 server to APPLY_REQUIRED if it was marked up
		// to date. With no servers, highest stays null and the second loop does nothing.
		UpdateVersion highest = null;
		for(ServerVersion server:m_servers.values()){
			if(highest == null || highest.isLowerThan(server.getVersion())){
				highest = server.getVersion();
			}
		}
		for(ServerVersion server:m_servers.values()){
			if(server.getStatus().isUpToDate() && server.getVersion().isLowerThan(highest)){
				server.setStatus(ServerStatus.APPLY_REQUIRED);
			}
		}
	}

	public UpdateVersion getServerVersion(Server i_server) throws PssInternalException{
		return getServerVersion(i_server.getServer());
	}

	public ServerVersion getServer(DbServer i_server) throws PssInternalException {
		return getServer(i_server,true);
	}
	
	public ServerVersion getServer(DbServer i_server,boolean i_mandatory) throws PssInternalException {
		// With i_mandatory false a missing server yields null. Otherwise the error lists every
		// known server as id:name, to help spot a mismatch.
		ServerVersion version = m_servers.get(i_server);
		if(! i_mandatory) return version;
		if(version != null) return version;
		StringBuilder servers = new StringBuilder();
		for(DbServer i:m_servers.keySet()){
			servers.append(i.getId() +":" + i.getName() + " " );
		}

		throw new InfraException(
				null,"server id " +  i_server.getId() + " name " + i_server.getName() + " not found\n" + 
				"created at: " + new EnhancedTime(m_constructionTime).getTimeForTextMessage() + "\n" +
				"existing servers are: " +  servers);
	}
	
	
	public UpdateVersion getServerVersion(DbServer i_server) throws PssInternalException{
		return getServer(i_server).getVersion();
	}

	/** if current thread is the main thread that is find, else from focal */
	public UpdateVersion getMainServerVersion() throws PssInternalException {
		// Off the main thread, the focal installation's server is used instead. In both cases the
		// server must be in this snapshot, or getServer throws.
		if(MainThread.isMainThread()){
			return getServerVersion(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer());
		}
		DbServer i3fp = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getServer();
		return getServerVersion(i3fp);
	}

	public boolean isActionRequired() throws PssInternalException {
		for(ServerVersion i:m_servers.values()){
			if(i.isActionRequired()) return true;
		}
		return false;
	}

	public void print(UiLanguage i_language,Element i_request,PrintStream i_print) throws PssInternalException {
		// Each row comes from ServerVersion.getParameters in the given language, and the list
		// handles filtering and output.
		ObjectWithParametersList<ServerVersion> list = new ObjectWithParametersList<ServerVersion>();
		list.setConfiguration(i_language);
		list.addAll(m_servers.values());
		list.handleListOrFilterRequest(i_request,i_print,null,null,null,null);
	}

	public void handleActionItems() throws PssInternalException {
		// Comma-separated names of the servers whose status is not up to date, such as "a,b".
		String servers = "";
		for(ServerVersion i:m_servers.values()){
			if(i.getStatus().isUpToDate()) continue;
			if(!servers.equals("")){
				servers += ",";
			}
			servers += i.getServer().getName(); 
		}

		// Pending items with this code are deleted on each call before the empty check. As a
		// result no item remains when every server is up to date, and otherwise only the new one
		// is added.
		ActionItems items = ActionItems.getPendingItems(APPLY_DUE_TO_UPDATE_FOR_ALL_SERVERS);
		items.invokeDelete();

		if(servers.equals("")) return;
		
		// The main server's update id goes into both the message and the item. It is empty when
		// the main server has no accepted update.
		ServerVersion main = m_servers.get(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer());
		String updateId = "";
		if(main.getUpdate() != null){
			updateId = main.getUpdate().getId().toString();
		}
		UiMessage message = new UiMessage(APPLY_DUE_TO_UPDATE_FOR_ALL_SERVERS);
		message.setParameter("servers",servers);
		message.setParameter("update",updateId);
		// Taken from getMainServerVersion, so off the main thread this is the focal server's
		// version.
		message.setParameter("i3-version",getMainServerVersion().toString());

		DbInstallation dbInstallation = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation();
		
		ActionItem item = new ActionItem(dbInstallation,null,ActionItemOrigin.UPDATE,updateId,message,null);
		item.add();
	}

	public boolean isServerUptoDate(DbServer i_server) throws PssInternalException{
		if(getServer(i_server).getStatus().isUpToDate()){
			return true;
		}
		return false;
	}

	public Collection<ServerVersion> getServers() {
		return m_servers.values();
	}
	
	@Override
	public String toString() {
		return "versions:\n" + new EnhancedSet<ServerVersion>(m_servers.values()).toNiceString("\n");
	}

	public ServerUpdatePairList getServerUpdatePairs(String i_relatedVersion) throws PssInternalException {
		ServerUpdatePairList list = new ServerUpdatePairList();
		// One pair per server, each compared against the related version as
		// ServerVersion.toServerUpdatePair does.
		for(ServerVersion i:m_servers.values()){
			list.add(i.toServerUpdatePair(i_relatedVersion));
		}
		return list;
	}
}
