package com.sydalia.infra.update.core;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.db.DbUpdate;
import com.sydalia.infra.db.DbUpdates;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.applied.AppliedUpdates;
import com.sydalia.infra.update.core.applied.UpdateCheckedMode;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisite;
import com.sydalia.infra.update.core.server.ServerAndUpdateNode;
import com.sydalia.infra.update.core.server.ServerAndUpdateNodes;
import com.sydalia.infra.update.core.server.ServerStatus;
import com.sydalia.infra.update.core.server.ServerUpdatePair;
import com.sydalia.infra.update.core.server.ServerUpdatePairList;
import com.sydalia.infra.update.core.version.ServerVersion;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * One update as found in its folder: the manifest (what, where and how to install) and the language
 * resources (title, description). The folder name is the update id. Equality, hash and order use
 * the id only.
 */
public class Update implements Comparable<Update>, InterfaceObjectWithParameters {
	public static final String MANIFEST_FILE = "manifest.xml";
	public static final String UPDATE_ID = "update-id";
	public static final String DESCRIPTION = "description";

	private static final long NOT_INSTALLED_ON_ALL = -1;

	private UpdateId m_id;
	private UpdateManifest m_manifest;
	private UpdateResources m_resources;

	public Update(String folder) throws PssInternalException {
		m_id = new UpdateId(new File(folder).getName());
		Element manifest = new XmlBuilder(new File(folder, MANIFEST_FILE)).getRoot();
		m_manifest = new UpdateManifest(m_id, manifest);
		m_resources = new UpdateResources(folder);
	}

	public UpdateId getId() {
		return m_id;
	}

	public UpdateManifest getManifest() {
		return m_manifest;
	}

	public UpdateResources getResources() {
		return m_resources;
	}

	//------------------------
	// permissions
	//------------------------

	/**
	 * Viewing updates needs the administrate-view permission on the infrastructure technology;
	 * preparing and installing them needs administrate-install.
	 */
	public static void verifyPermissions(Element request, boolean viewOnly) throws PssInternalException {
		verifyPermissions(new UserPermissionsManager(request), viewOnly);
	}

	public static void verifyPermissions(String userId, boolean viewOnly) throws PssInternalException {
		verifyPermissions(new UserPermissionsManager(userId), viewOnly);
	}

	private static void verifyPermissions(UserPermissionsManager user, boolean viewOnly) throws PssInternalException {
		boolean allowed;
		if (viewOnly)
			allowed = user.hasPermission(UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY, UserPermissionsManager.I3_TECHNOLOGY_IDENTIFIER,
					UserPermissionsManager.ADMINISTRATE_VIEW);
		else
			allowed = user.hasPermission(UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY, UserPermissionsManager.I3_TECHNOLOGY_IDENTIFIER,
					UserPermissionsManager.ADMINISTRATE_INSTALL);
		if (!allowed) {
			InfraException e = new InfraException(null, "no permission for updates");
			e.setParameter("user", user.getUserId());
			throw e;
		}
	}

	//------------------------
	// relations to other updates
	//------------------------

	/**
	 * Every update this one replaces, directly or through other cumulative updates.
	 */
	public UpdatesSet getAllCumulativeOlder() throws PssInternalException {
		return new UpdatesSet(KnownUpdates.getInstance().getAllOlderThan(m_id));
	}

	public UpdatesSet getDirectCumulativeNewer() throws PssInternalException {
		return new UpdatesSet(KnownUpdates.getInstance().getDirectNewerThan(m_id));
	}

	/**
	 * The newest update that replaces this one, or null when none does.
	 */
	public Update getCumulativeNewest() throws PssInternalException {
		UpdateId newest = KnownUpdates.getInstance().getNewest(m_id);
		if (newest.equals(m_id))
			return null;
		return UpdateLoader.loadUpdate(newest);
	}

	public boolean isCumulativeNewerFor(Update older) throws PssInternalException {
		return m_id.isCumulativeFor(older.getId());
	}

	public boolean isColliding(Update other) throws PssInternalException {
		return KnownUpdates.getInstance().getColliding(m_id).contains(other.getId());
	}

	public boolean isBundlingAllowed(Update other) throws PssInternalException {
		return m_manifest.getPrerequisites().isBundlingAllowed(other.getId());
	}

	/**
	 * Whether this update needs the other one installed (as a prerequisite or a bundle).
	 */
	public boolean depends(Update other) throws PssInternalException {
		return m_manifest.getPrerequisites().requires(other.getId(), false);
	}

	/**
	 * The nodes of the prerequisites this update has on the server; a prerequisite with nothing
	 * to do there gives no node.
	 */
	public ServerAndUpdateNodes getPrerequisitesAndUpdateToCumulative(AppliedUpdates appliedUpdates, DbServer dbServer,
			UpdateCheckedMode checkedMode) throws PssInternalException {
		ServerAndUpdateNodes nodes = new ServerAndUpdateNodes();
		for (UpdatePrerequisite prerequisite : m_manifest.getPrerequisites()) {
			ServerAndUpdateNode node = prerequisite.getPrerequisitesAndUpdateToCumulative(appliedUpdates, dbServer, checkedMode);
			if (node != null)
				nodes.add(node);
		}
		return nodes;
	}

	//------------------------
	// servers
	//------------------------

	public DbServers getServersByFilter(boolean onlyMandatory, boolean addAutoStaging) throws PssInternalException {
		return m_manifest.getFilter().getServers(onlyMandatory, addAutoStaging, true);
	}

	/**
	 * Whether the update is still to be installed on the server: the server is one of the update's
	 * servers, and neither the update nor a newer update replacing it completed there, unless the
	 * server was marked since as requiring it again. With filterByForegroundPhase the servers that
	 * only receive staged packages do not count.
	 */
	public boolean isServerRequireInstall(DbServer dbServer, boolean filterByForegroundPhase) throws PssInternalException {
		Boolean cached = UpdatesCache.getIsServerRequireInstall(m_id, dbServer, filterByForegroundPhase);
		if (cached != null)
			return cached;

		boolean addAutoStaging = !filterByForegroundPhase && m_manifest.isAutoStaging();
		boolean result;
		if (!getServersByFilter(false, addAutoStaging).contains(dbServer))
			result = false;
		else if (UpdatesCache.getUpdateRequiredEntryFound(m_id, dbServer))
			result = true;
		else
			result = getCompletedUpdate(dbServer) == null;

		UpdatesCache.setIsServerRequireInstall(m_id, dbServer, filterByForegroundPhase, result);
		return result;
	}

	/**
	 * The completed installation of this update, or of a newer one replacing it, on the server;
	 * null when there is none.
	 */
	private DbUpdate getCompletedUpdate(DbServer dbServer) throws PssInternalException {
		DbUpdate own = DbUpdate.load(m_id, dbServer, false);
		if (own != null && own.getCompleted())
			return own;
		for (UpdateId newer : KnownUpdates.getInstance().getAllNewerThan(m_id)) {
			DbUpdate replacing = DbUpdate.load(newer, dbServer, false);
			if (replacing != null && replacing.getCompleted())
				return replacing;
		}
		return null;
	}

	/**
	 * Every server of the update with its status for it. versions gives the servers' versions
	 * while they are being computed; with null the cached versions are used and the result is
	 * cached too.
	 */
	public ServerUpdatePairList getServersPerUpdate(ServersVersions versions) throws PssInternalException {
		if (versions == null) {
			ServerUpdatePairList cached = UpdatesCache.getUpdateServers(m_id);
			if (cached != null)
				return cached;
		}

		ServersVersions serversVersions = versions == null ? UpdatesCache.getServersVersions(false) : versions;
		DbServers filtered = getServersByFilter(false, false);
		DbServers mandatory = getServersByFilter(true, false);
		DbServers all = getServersByFilter(false, m_manifest.isAutoStaging());

		ServerUpdatePairList result = new ServerUpdatePairList();
		for (DbServer dbServer : all) {
			long updateTime = 0;
			ServerStatus status;
			DbUpdate completed = getCompletedUpdate(dbServer);
			if (completed != null && !UpdatesCache.getUpdateRequiredEntryFound(m_id, dbServer)) {
				status = completed.getUpdateId().equals(m_id) ? ServerStatus.UP_TO_DATE_EXPLICIT : ServerStatus.UP_TO_DATE_IMPLICIT;
				updateTime = completed.getUpdateTime();
			}
			else if (!filtered.contains(dbServer)) {
				status = ServerStatus.UP_TO_DATE_STAGING;
			}
			else {
				status = getVersionStatus(serversVersions, dbServer);
				if (status == null)
					status = mandatory.contains(dbServer) ? ServerStatus.APPLY_MADATORY : ServerStatus.APPLY_REQUIRED;
			}
			result.add(new ServerUpdatePair(dbServer, status, this, updateTime));
		}

		if (versions == null)
			UpdatesCache.setUpdateServers(m_id, result);
		return result;
	}

	/**
	 * A blocked status when the update is not for the server's version, else null.
	 */
	private ServerStatus getVersionStatus(ServersVersions versions, DbServer dbServer) throws PssInternalException {
		ServerVersion serverVersion = versions.getServer(dbServer, false);
		if (serverVersion == null)
			return null;
		UpdateVersion version = serverVersion.getVersion();
		if (m_manifest.getVersions().appliesTo(version))
			return null;
		UpdateVersion upgradeVersion = m_manifest.getVersions().getI3UpgradeVersion();
		if (upgradeVersion != null && version.isHigherOrEqualThan(upgradeVersion))
			return ServerStatus.BLOCKED_DUE_TO_VERSION_UP_TO_DATE;
		return ServerStatus.BLOCKED_DUE_TO_VERSION_NOT_UP_TO_DATE;
	}

	/**
	 * An update is offered for installation while one of its servers can still take it: a server
	 * that neither has it nor is blocked for it. explicit tells the user chose it, so the reason it
	 * is dropped is logged.
	 */
	public boolean isOkForInstallation(GuiApi guiApi, boolean explicit) throws PssInternalException {
		for (ServerUpdatePair pair : getServersPerUpdate(null)) {
			if (!pair.getStatus().isUpToDate() && !pair.getStatus().isBlocked())
				return true;
		}
		if (explicit)
			UpdateLogger.fine("update " + m_id + " is dropped: no server requires it");
		return false;
	}

	public boolean isInstalledOnAnyServer() throws PssInternalException {
		return !DbUpdates.loadByUpdateIdAndCompletedOrderByTime(m_id, true).isEmpty();
	}

	/**
	 * Whether every proxy has the update completed on all of its servers that the update is for.
	 */
	public boolean isInstalledOnAllProxysServers() throws PssInternalException {
		for (DbProxy dbProxy : DbProxies.loadAll(false)) {
			if (getInstallCompleteMinimumTime(dbProxy) == NOT_INSTALLED_ON_ALL)
				return false;
		}
		return true;
	}

	/**
	 * The earliest completion time among the proxy's servers of the update, or
	 * NOT_INSTALLED_ON_ALL when one of them still needs it. A proxy none of whose servers is
	 * concerned gives 0.
	 */
	private long getInstallCompleteMinimumTime(DbProxy dbProxy) throws PssInternalException {
		Long cached = UpdatesCache.getInstalledCompleteMinimumTime(m_id, dbProxy);
		if (cached != null)
			return cached;

		long minimum = 0;
		for (DbServer dbServer : getServersByFilter(false, false).filterByProxy(dbProxy)) {
			if (isServerRequireInstall(dbServer, true)) {
				minimum = NOT_INSTALLED_ON_ALL;
				break;
			}
			DbUpdate completed = getCompletedUpdate(dbServer);
			long time = completed == null ? 0 : completed.getUpdateTime();
			if (minimum == 0 || (time != 0 && time < minimum))
				minimum = time;
		}
		UpdatesCache.setInstalledCompleteMinimumTime(m_id, dbProxy, minimum);
		return minimum;
	}

	//------------------------
	// installation records
	//------------------------

	public void updateInstallStart(DbServer dbServer) throws PssInternalException {
		setInstallRecord(dbServer, false);
	}

	public void updateInstallComplete(DbServer dbServer) throws PssInternalException {
		setInstallRecord(dbServer, true);
	}

	private void setInstallRecord(DbServer dbServer, boolean completed) throws PssInternalException {
		DbUpdate dbUpdate = DbUpdate.load(m_id, dbServer, false);
		if (dbUpdate == null) {
			dbUpdate = new DbUpdate(dbServer, m_id, true);
			dbUpdate.setCompleted(completed);
			dbUpdate.add();
		}
		else {
			dbUpdate.setCompleted(completed);
			dbUpdate.update();
		}
		UpdateLogger.fine("update " + m_id + " on " + dbServer.getName() + " completed(" + completed + ")");
		// Requirement, server lists and version answers all change with this record.
		UpdatesCache.clearCache();
	}

	/**
	 * The packages of the older updates this one replaces are no longer needed on the proxy.
	 */
	public void handlePackagesRemoval(DbProxy dbProxy) throws PssInternalException {
		for (Update older : getAllCumulativeOlder())
			older.getManifest().getPackages().markDeleted(dbProxy, m_id);
	}

	/**
	 * The action items this update created; before an installation only those still pending.
	 */
	public ActionItems getExistingActionItems(boolean preInstallation) throws PssInternalException {
		ActionItems items = ActionItems.getAllItems().filterByUpdate(m_id.toString());
		if (!preInstallation)
			return items;
		ActionItems pending = new ActionItems();
		for (ActionItem item : items.getItems()) {
			if (item.isMatchByPending(true))
				pending.add(item);
		}
		return pending;
	}

	//------------------------
	// display
	//------------------------

	/**
	 * The id and the title in the given language.
	 */
	public String getShortDescription(UiLanguage language, boolean html) throws PssInternalException {
		String title = m_resources.getLanguageResource(language).getTitle();
		if (html)
			title = title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return m_id + " - " + title;
	}

	@Override
	public Parameters getParameters(Object configuration) throws PssInternalException {
		UiLanguage language = (UiLanguage) configuration;
		Parameters parameters = new Parameters();
		parameters.setParameter(UPDATE_ID, m_id.toString());
		parameters.setParameter(DESCRIPTION, getShortDescription(language, false));
		return parameters;
	}

	public void print(UiLanguage language, PrintStream out) throws PssInternalException {
		new XmlPrinter(m_resources.toXml(language, false, m_id)).print(out);
	}

	//------------------------
	// identity
	//------------------------

	@Override
	public int compareTo(Update other) {
		return m_id.compareTo(other.m_id);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Update && m_id.equals(((Update) other).m_id);
	}

	@Override
	public int hashCode() {
		return m_id.hashCode();
	}

	@Override
	public String toString() {
		return m_id.toString();
	}
}
