/*
 * Builds an in-memory site map of a user's environments, their app tiers and the instances
 * attached to them, and serves it as XML lists or uses it to change which app tiers an instance
 * belongs to. The main constructor first loads environments and app tiers from the database, then
 * adds connection, OS, VM, storage and dependency rows only to environments already loaded. It
 * then attaches instances from the user's tree, marks which products are installed on each
 * environment's proxy, and can ask each alerts proxy for app tier status. The state is an
 * environment map keyed by id plus the list of attached instances, and the per-proxy subsets made
 * by getByProxy share the same Environment objects. Changing an instance's app tiers runs every
 * check and user prompt before any database write, then commits, syncs the proxy and notifies it.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbTechnologies;
import com.sydalia.infra.infraRequest.Apptier;
import com.sydalia.infra.main.core.dispatch.ClientRequestorParameters;
import com.sydalia.infra.main.core.dispatch.ProxyRequestMessage;
import com.sydalia.infra.main.core.dispatch.ProxyResponseMessage;
import com.sydalia.infra.main.core.dispatch.RequestDispatcher;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.infra.setup.components.types.ProductCodeInfrastructure;
import com.sydalia.infra.setup.core.entities.EntityInstanceAppTier;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.sitemap.SiteMapLogger;
import com.sydalia.infra.sts.core.StsUpdatePullTasks;
import com.sydalia.infra.tree.core.EnvironmentLink;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.smartlink.correlation.CorrelationNone;
import com.sydalia.insight.smartlink.correlation.CorrelationPeopleSoftOrTuxedo;
import com.sydalia.insight.smartlink.correlation.CorrelationTransactionColoring;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.streams.DynamicBufferPrintStream;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.sybase.setup.components.types.TechnologyCodeSybaseReplicationServer;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class Environments {

    /**
     * Name of the element that wraps environment rows in toXml output; setAlertsStatusForAppTiers
     * looks for the same name inside a proxy's reply, so both sides depend on it matching.
     */
    public static final String ENVIRONMENTS = "environments";

    /**
     * Requestor name passed to ClientRequestorParameters when alerts status requests are sent to
     * proxies.
     */
    private static final String PU_FOCAL = "pu-focal";

    /**
     * Environments keyed by id; an environment enters only when Environment.load accepted one of
     * its rows, and every later load step ignores rows whose id is absent here.
     */
    private Map<Integer, Environment> m_environments = new HashMap<Integer, Environment>();
    /**
     * Instances actually attached to a loaded environment; instances with no link, a link to an
     * unloaded environment, or skipped template instances are not kept.
     */
    private List<I3Instance> m_instances = new LinkedList<I3Instance>();
    /**
     * When false, empty environments are left out of getEnvironmentsList and therefore out of
     * print and toXml; the flag is also passed to each Environment.
     */
    private boolean m_includeEmpty;
    private UiLanguage m_language;
    /**
     * Permission used while loading environment rows and tree instances; left null in subsets made
     * by getByProxy.
     */
    private Permission m_requiredPermission;

    // loads environments/instances using the standard permission for includeEmpty
    public Environments(final String userId, final UiLanguage language, final boolean includeEmpty,
            final boolean includeAlerts, String urlGroup, final boolean includeTemplateInstances)
            throws PssInternalException {
        // For example, includeEmpty true picks ADMINISTRATE_VIEW and false picks MONITOR_VIEW.
        this(userId, language, includeEmpty, getRequiredPermissionStandard(includeEmpty), includeAlerts, urlGroup,
                includeTemplateInstances);
    }

    /**
     * Called by the constructor after environments, connections and instances are in place.
     */
    private void updateTechnologiesAndApptiersString() throws PssInternalException {
        for (Environment environment : m_environments.values()) {
            environment.updateTechnologiesAndApptiersString(m_includeEmpty);
        }
    }

    public Environments(final String userId, final UiLanguage language, final boolean includeEmpty,
            final Permission requiredPermission, final boolean includeAlerts, final String urlGroup,
            final boolean includeTemplateInstances) throws PssInternalException {
        SiteMapLogger.fine("loading all");
        m_language = language;
        m_includeEmpty = includeEmpty;
        m_requiredPermission = requiredPermission;
        // Must run first: it fills m_environments, and each following load step only enriches
        // environments already present.
        loadEnvironmentsAndAppTiers(userId, urlGroup);
        loadConnections();
        loadOs();
        loadVm();
        loadStorage();
        loadOaDependencies();
        // Instances come after the environment rows so each link can find its target environment.
        loadInstances(userId, urlGroup, includeTemplateInstances);
        // Installed flags depend only on each environment's proxy, so this needs only the
        // environments to be loaded.
        updateEnvironmentInstalledIndicator();
        updateTechnologiesAndApptiersString();
        // Alerts status needs a request to every proxy with alerts installed, so it runs only when
        // asked; app tier status is set before the per-environment status.
        if (includeAlerts) {
            setAlertsStatusForAppTiers(); // at this point instances are loaded
                                          // per an app tier
            setAlertsStatusForEnvironments();
        }
    }

    /**
     * Bare shell used by getByProxy to hold a subset; it loads nothing and leaves
     * m_requiredPermission null.
     */
    private Environments(final UiLanguage language, final boolean includeEmpty) throws PssInternalException {
        m_language = language;
        m_includeEmpty = includeEmpty;
    }

    /**
     * Loads the instance by id and rejects it with error 11139 when its technology code is the
     * replication server one; any other technology returns normally.
     */
    public static void verifyInstanceCopyMoveAllowed(int instanceId) throws PssInternalException {
        if (RegisteredProductSybase.TECHNOLOGY_REPLICATION
                .equals(DbInstance.loadById(instanceId, true).getTechnology().getCode())) {
            InfraException e = new InfraException(null, new TechnologyCodeSybaseReplicationServer()
                    .getResourceTextSafe() + " instances cannot be moved/copied.");
            e.setErrorNumber(11139);
            throw e;
        }
    }

    private void updateEnvironmentInstalledIndicator() throws PssInternalException {
        // One list per product, all filled in a single pass over every proxy, so proxies are
        // loaded once rather than per environment.
        List<DbProxy> proxiesAlertsInstalled = new ArrayList<DbProxy>();
        List<DbProxy> proxiesInsightInstalled = new ArrayList<DbProxy>();
        List<DbProxy> proxiesForesightInstalled = new ArrayList<DbProxy>();

        DbProxies dbProxies = DbProxies.loadAll(true);
        for (DbProxy proxy : dbProxies) {
            if (RegisteredProductInsight.TYPE_FOCAL.isInstalled(proxy)) {
                proxiesInsightInstalled.add(proxy);
            }

            if (RegisteredProductForesight.TYPE_FOCAL.isInstalled(proxy)) {
                proxiesForesightInstalled.add(proxy);
            }

            if (RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled(proxy)) {
                proxiesAlertsInstalled.add(proxy);
            }
        }

        // Each flag is a list membership test, so it relies on DbProxy equality; an environment
        // whose proxy is in no list gets false for all three.
        for (Environment environment : m_environments.values()){
            DbProxy proxy = environment.getProxy();
            environment.m_installedAlerts = proxiesAlertsInstalled.contains(proxy);
            environment.m_installedForesight = proxiesForesightInstalled.contains(proxy);
            environment.m_installedInsight = proxiesInsightInstalled.contains(proxy);
        }
    }

    /**
     * Returns a new Environments holding the same Environment and instance objects as this one,
     * filtered by proxy id, so a change made through either is seen by both; with no match both
     * collections stay empty.
     */
    public Environments getByProxy(int proxyId) throws PssInternalException {
        Environments environments = new Environments(m_language, m_includeEmpty);
        for (Environment environment : m_environments.values()) {
            if (environment.getProxy().getId() == proxyId) {
                environments.m_environments.put(environment.getId(), environment);
            }
        }

        for (I3Instance instance : m_instances) {
            if (instance.getProxyId() == proxyId) {
                environments.m_instances.add(instance);
            }
        }

        return environments;
    }

    private void setAlertsStatusForEnvironments() throws PssInternalException {
        for (Environment environment : m_environments.values()) {
            environment.setAlertsStatusForEnvironments();
        }
    }

    /**
     * Sends one request per alerts proxy, waits for the replies, then hands each returned
     * environment element to the matching Environment.
     */
    private void setAlertsStatusForAppTiers() throws PssInternalException {

        Map<Integer, ProxyRequestMessage> proxyMessages = buildProxyMessage();
        Map<Integer, ProxyResponseMessage> response = RequestDispatcher.sendAndReceive(proxyMessages);

        for (Map.Entry<Integer, ProxyResponseMessage> resp : response.entrySet()) {
            Document document = null;
            // A reply that fails to yield a document is logged at fine level and skipped, so one
            // failing proxy does not stop status for the others.
            try {
                document = resp.getValue().getResponseDocument();
            } catch (Exception e) {
                SiteMapLogger.getLogger().fine("ignoring error", e);
                continue;
            }

            if (document == null) {
                continue;
            }

            Element root = document.getRootElement();
            Element request = root.getChild("request");
            if (request == null) {
                continue;
            }

            // The reply follows the layout built by buildRequestToPulse: root, then request, then
            // the environments list with one environment element per row.
            Element environments = request.getChild(ENVIRONMENTS);
            for (Element environmentXml : XMLUtility.getChildren(environments, "environment")) {
                // Ids in the reply are looked up in the full map, since each proxy's request
                // carried a subset taken from it.
                int id = Environment.getId(environmentXml);
                Environment environment = m_environments.get(id);
                environment.setAlertsStatusForAppTiers(environmentXml);
            }
        }
    }

    /**
     * Builds a map from proxy id to request message; proxies without the alerts product are left
     * out, so a site with no alerts installed yields an empty map.
     */
    private Map<Integer, ProxyRequestMessage> buildProxyMessage() throws PssInternalException {
        Map<Integer, ProxyRequestMessage> proxyMessages = new HashMap<Integer, ProxyRequestMessage>();
        ProductCode productCode = RegisteredProductAlertsFocal.PRODUCT_CODE;
        // One parameter set is shared by every message; the last argument is 60000.
        ClientRequestorParameters proxyConfig = new ClientRequestorParameters(PU_FOCAL, productCode,
                InstallationCode.FOCAL, 60000);
        for (DbProxy dbProxy : DbProxies.loadAll(true)) {
            if (!RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled(dbProxy)){
                continue;
            }
            // Each proxy receives only its own environments, serialized through the subset's
            // toXml.
            Environments environments = getByProxy(dbProxy.getId());
            ProxyRequestMessage requestMessage = new ProxyRequestMessage(proxyConfig, environments.buildRequestToPulse());
            proxyMessages.put(dbProxy.getId(), requestMessage);
        }

        return proxyMessages;
    }

    /**
     * Wraps the environment list in a root named SITEMAP-GUI and a request element with id 15; the
     * reply is read back through its request child.
     */
    private Document buildRequestToPulse() throws PssInternalException {
        Element root = new Element("root");
        root.setAttribute("name", "SITEMAP-GUI");
        Element data = new Element("request");
        root.addContent(data);
        data.setAttribute("desc", "site map - apptiers status");
        data.setAttribute("id", "15");
        data.addContent(toXml());
        return new Document(root);
    }

    private void loadConnections() throws PssInternalException {
        // Each row carries an environment id; rows for environments that were not loaded, for
        // example because of the permission check, are ignored.
        I3DbResultSetQuery query = new I3DbResultSetQuery("GetAppTiersConnections", "in_site_map.xml");

        try {

            HashMap<String, String> row;
            while ((row = query.getNext()) != null) {
                Environment environment = m_environments.get(Environment.getId(row));
                if (environment != null) {
                    environment.loadConnection(row);
                }
            }
        } finally {
            // Frees the query even when loading a row throws.
            query.free();
        }
    }

    private void loadOs() throws PssInternalException {
        // Reads OS rows the same way; an environment with no row is left unchanged.
        I3DbResultSetQuery query = new I3DbResultSetQuery("GetEnvironmentsOs", "in_site_map.xml");

        try {
            HashMap<String, String> row;
            while ((row = query.getNext()) != null) {
                Environment environment = m_environments.get(Environment.getId(row));
                if (environment != null){
                    environment.loadOs(row);
                }
            }
        } finally {
            query.free();
        }
    }

    private void loadVm() throws PssInternalException {
        I3DbResultSetQuery query = new I3DbResultSetQuery("GetEnvironmentsVm", "in_site_map.xml");

        try {
            HashMap<String, String> row;
            while ((row = query.getNext()) != null) {
                Environment environment = m_environments.get(Environment.getId(row));
                if (environment != null){
                    environment.loadVm(row);
                }
            }
        } finally {
            query.free();
        }
    }

    /**
     * Any row for an environment sets its storage flag; no column besides the id is read.
     */
    private void loadStorage() throws PssInternalException {
        I3DbResultSetQuery query = new I3DbResultSetQuery("GetEnvironmentsStorage", "in_site_map.xml");

        try {
            HashMap<String, String> row;
            while ((row = query.getNext()) != null) {
                Environment environment = m_environments.get(Environment.getId(row));
                if (environment != null) {
                    environment.setStorage(true);
                }
            }
        } finally {
            query.free();
        }
    }

    private void loadOaDependencies() throws PssInternalException {
        // Dependency rows follow the same rule: only environments already in the map receive them.
        I3DbResultSetQuery query = new I3DbResultSetQuery("GetOaDependencies", "in_site_map.xml");

        try {
            HashMap<String, String> row;
            while ((row = query.getNext()) != null) {
                Environment environment = m_environments.get(Environment.getId(row));
                if (environment != null){
                    environment.loadOa(row);
                }
            }
        } finally {
            query.free();
        }
    }

    private void loadEnvironmentsAndAppTiers(final String userId, final String urlGroup) throws PssInternalException {

        // A null user id skips the per-user site map refresh, but the query below still runs.
        if (null != userId) {
            User.loadById(userId).updateSiteMap();
        }

        DbTechnologies dbTechnologies = DbTechnologies.loadAll();
        Parameters parameters = new Parameters();
        // The URL group becomes the group_name parameter of the query.
        parameters.setParameter("group_name", urlGroup);
        I3DbResultSetQuery query = new I3DbResultSetQuery("GetEnvironmentsAndAppTiers", "in_site_map.xml",
                parameters, null);

        try {

            HashMap<String, String> row;
            // Several rows can belong to one environment, one per app tier, so an existing entry
            // is reused and each row is loaded into it.
            while ((row = query.getNext()) != null) {
                int environmentId = Environment.getId(row);
                Environment environment = m_environments.get(environmentId);
                if (environment == null) {
                    environment = new Environment(environmentId, m_language, m_includeEmpty);
                }

                // Only a row accepted by load, given the user and the required permission, puts
                // the environment in the map; a new environment whose row is rejected is dropped,
                // and a later row with the same id starts a new object.
                if (environment.load(userId, dbTechnologies, row, m_requiredPermission)) {
                    m_environments.put(environmentId, environment);
                }
            }
        } finally {
            query.free();
        }
    }

    /**
     * Administrative view when empty environments are included, monitoring view otherwise.
     */
    public static Permission getRequiredPermissionStandard(final boolean includeEmpty) {
        if (includeEmpty) {
            return UserPermissionsManager.ADMINISTRATE_VIEW;
        }

        return UserPermissionsManager.MONITOR_VIEW;
    }

    private void loadInstances(final String userId, final String urlGroup, final boolean includeTemplateInstances)
            throws PssInternalException {
        List<I3Instance> instances = new LinkedList<I3Instance>();
        if (m_instances.size() == 0) { // startpoint instances were not set
                                       // explicitly: collect all instances from
                                       // parent tree of the logged user
            instances = new TreeNodeRoot(userId, m_language, m_requiredPermission, !m_includeEmpty, urlGroup)
                    .getInstances();
        }

        // Any instance with more than one environment link aborts the whole load with an
        // InfraException, even after earlier instances were attached.
        for (I3Instance instance : instances) {
            // Template instances are skipped unless includeTemplateInstances is true.
            if (!includeTemplateInstances && instance.isTemplateInstance()) {
                continue;
            }

            if (instance.getEnvironmentLinks().size() > 1) {
                throw new InfraException(null, "Start point instances list should not have more then one apptier link");
            }

            EnvironmentLink link = null;
            if (!instance.getEnvironmentLinks().isEmpty()) {
                link = instance.getEnvironmentLinks().getFirst();
            }

            // An instance with no link, or whose environment was not loaded, is neither attached
            // nor kept in m_instances.
            if (null != link) {
                Environment environment = m_environments.get(link.getEnvironmentId());
                if (environment != null) {
                    environment.loadInstance(instance, link.getAppTierId());
                    m_instances.add(instance);
                }
            }
        }
    }

    /**
     * Prints the environment list through ObjectWithParametersList, which applies the request's
     * list or filter handling; toXml passes a null request.
     */
    public void print(final Element request, final PrintStream output, final boolean environmentLevelOnly,
            final boolean printAsRowset) throws PssInternalException {
        ObjectWithParametersList<Environment> list = new ObjectWithParametersList<Environment>();
        list.addAll(getEnvironmentsList());
        // As a rowset the default row element names are kept; otherwise rows are wrapped as
        // environments and environment, the layout the alerts request and reply use.
        if (!printAsRowset) {
            list.setRowsElement(ENVIRONMENTS);
            list.setRowElement("environment");
        }

        // Names of two extra items passed to the list handler with the rows.
        LinkedList<String> items = new LinkedList<String>();
        items.add("ENVIRONMENT_TECHNOLOGIES");
        items.add("ENVIRONMENT_APPTIERS");

        // environmentLevelOnly reaches the list only as internal data.
        list.setInternalData(environmentLevelOnly);
        list.handleListOrFilterRequest(request, output, null, null, items, null);
    }

    /**
     * Returns a new sorted list, so callers may change it without touching the map; empty
     * environments are skipped unless m_includeEmpty is true.
     */
    public LinkedList<Environment> getEnvironmentsList() throws PssInternalException {
        LinkedList<Environment> environments = new LinkedList<Environment>();
        for (Environment environment : m_environments.values()) {
            if (!m_includeEmpty && environment.isEmpty()) {
                continue;
            }

            environments.add(environment);
        }

        // Uses Environment's natural order, giving a fixed order despite the map's unordered
        // iteration.
        Collections.sort(environments);
        return environments;
    }

    /**
     * Calculates the TPM version range of every environment, reading the server versions once.
     */
    public void calculateTpmVersion() throws PssInternalException {
        ServersVersions serversVersions = UpdatesCache.getServersVersions(/* only-update */ false);
        for (Environment environment : m_environments.values()) {
            environment.calculateTpmVersion(serversVersions);
        }
    }

    /**
     * Returns null for an unknown id; getEnvironment with mandatory true throws instead.
     */
    public Environment getEnvironmentById(int environmentId) {
        return m_environments.get(environmentId);
    }

    /**
     * Unlike getEnvironmentsList this keeps empty environments; it lists, in sorted order, only
     * environments on the same proxy as the instance's server.
     */
    public Element getInstanceEnvironmentsAppTiers(final int instanceId, final UiLanguage language)
            throws PssInternalException {
        DbInstance dbInstance = DbInstance.loadById(instanceId, true);
        Element environments = new Element("rowset");
        LinkedList<Environment> sorted = new EnhancedSet<Environment>(m_environments.values()).toLinkedList();
        Collections.sort(sorted);
        for (Environment environment : sorted) {
            if (environment.getProxy().equals(dbInstance.getServer().getProxy())) {
                Element xml = environment.getInstanceEnvironmentsAppTiers(dbInstance, language);
                environments.addContent(xml);
            }
        }

        return environments;
    }

    /**
     * Steps run in order: collect current app tiers, build the requested ones, reject an empty
     * result with 11123, check each removal, show a correlation notice, ask about a cluster
     * change, and only then write. A cancel at the cluster prompt returns before any database
     * change.
     */
    public void setInstanceAppTiers(final int instanceId, final Element request, final GuiApi guiApi)
            throws PssInternalException {
        DbInstance dbInstance = DbInstance.loadById(instanceId, true);

        LinkedList<AppTier> old = getInstanceAppTiers(dbInstance);
        // The first current app tier is passed as the existing one when each requested app tier is
        // built.
        LinkedList<AppTier> updated = getNewInstanceAppTiers(dbInstance, request, old.getFirst());
        if (updated.isEmpty()) {
            InfraException e = new InfraException(null, "must have one apptier at least");
            e.setErrorNumber(11123);
            throw e;
        }

        setInstanceAppTiersCheckAllowed(dbInstance, old, updated);
        setInstanceAppTiersCheckRestart(dbInstance, old, updated, guiApi);
        if (!setInstanceAppTiersClusterChangeOk(dbInstance, guiApi)) {
            // canceled
            return;
        }

        // After the commit, the proxy of the instance's server is synced and then informed.
        setInstanceAppTiersCommit(dbInstance, updated);
        launchSync(dbInstance.getServer().getProxy().getId());
        inform(dbInstance);
    }

    private void launchSync(int proxyId) throws PssInternalException{
        SyncProxy.syncToProxyStandard(proxyId);
    }

    /**
     * Sends a synchronous ENVIRONMENT_SETTINGS informer request to the instance's proxy carrying
     * the instance id as that proxy knows it, then updates that proxy's STS pull tasks.
     */
    public static void inform(final DbInstance dbInstance) throws PssInternalException {
        InformerParameters informerParameters = new InformerParameters(new ProductCodeInfrastructure().getCode(),
                InstallationCode.FOCAL.getCode(), dbInstance.getTechnology().getTechnologyCode().getCode(),
                new Integer(dbInstance.getServer().getProxy().getId()), "ENVIRONMENT_SETTINGS");
        // The proxy keeps its own id for the instance, so the main id is translated before it is
        // sent.
        DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndMainId(dbInstance.getServer()
                .getProxy(), dbInstance.getId(), DbInstance.class.getSimpleName(), true);
        informerParameters.addFreeParameter("instance-id", Integer.toString(dbProxyTranslatedId.getIdProxy()));
        informerParameters.setSynchronized(true);
        informerParameters.setSuppressError(true);
        InformerRequestor requestor = new InformerRequestor();
        requestor.addRequest(informerParameters);
        requestor.send();
        new StsUpdatePullTasks().update(dbInstance.getServer().getProxy().getId());
    }

    /**
     * Adds links for requested app tiers the instance lacks, removes links to app tiers no longer
     * requested, then clears the proxy cache. Example: current A and B, requested B and C gives C
     * added with its environment marked dirty, B kept and A's link removed.
     */
    private void setInstanceAppTiersCommit(final DbInstance dbInstance, final LinkedList<AppTier> updated)
            throws PssInternalException {
        DbAppTiers currentAppTiers = dbInstance.getAppTiers().getApptiers();

        HashSet<Integer> newApptiersIds = new HashSet<Integer>();
        for (AppTier appTier : updated) {
            DbAppTier dbAppTier = appTier.getDbAppTier(false);
            // A null DbAppTier means the requested app tier has no database row yet, so it is
            // handled as new, just like an existing app tier the instance is not linked to.
            if (dbAppTier == null || !currentAppTiers.contains(dbAppTier)) {
                // add new instance-apptier
                appTier.setInstanceAppTiersCommitNotSetDirty(dbInstance);
                Users.getInstance().setDirtyNoRefresh(appTier.getEnvironment().getId());
                newApptiersIds.add(appTier.getId());
            }else{
                newApptiersIds.add(dbAppTier.getId());
            }
        }

        // Walks the instance's current links; each whose app tier id is not in the new set is
        // removed.
        for (DbInstanceAppTier dbInstanceAppTier : dbInstance.getAppTiers()) {
            if (newApptiersIds.contains(dbInstanceAppTier.getAppTier().getId())) {
                continue;
            }

            // remove
            new EntityInstanceAppTier(dbInstanceAppTier).remove(false, false, true);
        }

        // Runs once after all adds and removes, for the proxy of the instance's server.
        CacheManager.clearCache(false, true, dbInstance.getServer().getProxy().getId());
    }

    private void setInstanceAppTiersCheckAllowed(final DbInstance dbInstance, final LinkedList<AppTier> old,
            final LinkedList<AppTier> updated) throws PssInternalException {
        // Removed app tiers are old minus updated by equality; with old A and B and updated B and
        // C only A is checked, and any refusal throws before the commit.
        LinkedList<AppTier> removed = new LinkedList<AppTier>();
        removed.addAll(old);
        removed.removeAll(updated);

        for (AppTier removedAppTier : removed) {
            removedAppTier.verifyRemovalAllowed();
        }

    }

    private void setInstanceAppTiersCheckRestart(final DbInstance dbInstance, final LinkedList<AppTier> old,
            final LinkedList<AppTier> updated, final GuiApi guiApi) throws PssInternalException {
        // Correlation codes before and after the change are compared for the instance's
        // technology; a message id of 0 means no notice is shown.
        String oldCorrelation = getCorrelation(old);
        String newCorrelation = getCorrelation(updated);

        int messageId = Apptier.getCorrelationMessage(oldCorrelation, newCorrelation, dbInstance.getTechnology()
                .getCode());
        if (messageId != 0) {
            UiButtons buttons = new UiButtons();
            buttons.add(ButtonType.OK);
            NotifyRequest userRequest = new NotifyRequestMessageNotification(buttons, new UiMessage(messageId));
            // Only OK is offered and the returned button is not used, so this notice cannot cancel
            // the change.
            guiApi.signalUserAction(userRequest, null).getButton();
        }
    }

    /**
     * Returns true when there is no cluster change error or the user picks OK; Cancel yields false
     * and the caller stops without writing.
     */
    private boolean setInstanceAppTiersClusterChangeOk(final DbInstance dbInstance, final GuiApi guiApi)
            throws PssInternalException {
        InfraException e = EntityInstanceAppTier.getClusterChangeError(dbInstance, false);
        if (e == null) {
            // ok
            return true;
        }

        UiButtons buttons = new UiButtons();
        buttons.add(ButtonType.OK);
        buttons.add(ButtonType.CANCEL);
        NotifyRequest userRequest = new NotifyRequestMessageNotification(buttons, e.getUiMessage());
        ButtonType button = guiApi.signalUserAction(userRequest, e).getButton();
        if (button.equals(ButtonType.OK)) {
            // ok
            return true;
        }

        // not ok
        return false;
    }

    /**
     * The first app tier in list order with either smart link type decides; within one app tier
     * SMT is checked before TAC, and a list with neither, including an empty one, gives the none
     * code.
     */
    private String getCorrelation(final LinkedList<AppTier> apptiers) throws PssInternalException {
        for (AppTier apptier : apptiers) {
            if (apptier.isSmartLinkDefinedSmt()) {
                return new CorrelationTransactionColoring().getCode();
            }

            if (apptier.isSmartLinkDefinedTac()) {
                return new CorrelationPeopleSoftOrTuxedo().getCode();
            }
        }

        return new CorrelationNone().getCode();
    }

    /**
     * Collects, from every loaded environment, the app tier that contains the instance;
     * environments without one add nothing.
     */
    private LinkedList<AppTier> getInstanceAppTiers(final DbInstance dbInstance) throws PssInternalException {
        LinkedList<AppTier> apptiers = new LinkedList<AppTier>();

        for (Environment environment : m_environments.values()) {
            AppTier appTier = environment.getInstanceAppTier(dbInstance);
            if (appTier != null) {
                apptiers.add(appTier);
            }
        }

        return apptiers;
    }

    /**
     * Reads the request's rowset and keeps only environments whose APPTIER_INCLUDING_INSTANCE text
     * is true, ignoring case; a missing element counts as unchecked.
     */
    private LinkedList<AppTier> getNewInstanceAppTiers(final DbInstance dbInstance, final Element request,
            final AppTier existing) throws PssInternalException {
        LinkedList<AppTier> apptiers = new LinkedList<AppTier>();

        for (Object environmentObject : request.getChild("rowset").getChildren()) {
            Element environmentXml = (Element) environmentObject;
            String checked = environmentXml.getChildText("APPTIER_INCLUDING_INSTANCE");
            if (null != checked && checked.equalsIgnoreCase("true")) {
                Environment environment = m_environments.get(Environment.getId(environmentXml));
                apptiers.add(environment.getNewInstanceAppTier(dbInstance, environmentXml, existing));
            }
        }

        return apptiers;
    }

    /**
     * With mandatory false an unknown id returns null; with true it throws and lists the loaded
     * ids in the message.
     */
    public Environment getEnvironment(final int id, final boolean mandatory) throws PssInternalException {
        Environment environment = m_environments.get(id);
        if (mandatory && (environment == null)) {
            throw new InfraException(null, "cannot locate environment id " + id + ", existing environments are "
                    + new EnhancedSet<Integer>(m_environments.keySet()).toNiceString());
        }

        return environment;
    }

    /**
     * Linear search with case-sensitive name equality; returns the first match in map iteration
     * order, or null.
     */
    private Environment getByName(final String name) throws PssInternalException {
        for (Environment environment : m_environments.values()) {
            if (environment.getName().equals(name)) {
                return environment;
            }
        }

        return null;
    }

    /*
     * register change of instance apptier or standalone instance import:
     * update/remove the instance membership in app tier
     */
    public void updateInstanceAppTier(final DbInstance dbInstance, final boolean connect, final String environmentName,
            final String apptierName, final Boolean apptierFrontEnd, final String apptierApplication, boolean force)
            throws PssInternalException {
        // An unknown name is error 11127 when disconnecting; when connecting, a new environment is
        // created on the instance's proxy and add is called on it before the instance is linked.
        Environment environment = getByName(environmentName);
        if (environment == null) {
            if (!connect) {
                InfraException e = new InfraException(null, "environment not found");
                e.setErrorNumber(11127);
                throw e;
            }

            environment = new Environment(environmentName, dbInstance.getServer().getProxy(), m_language);
            environment.add();
        }

        environment.updateInstanceAppTier(dbInstance, connect, apptierName, apptierFrontEnd, apptierApplication, force);
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<I3Instance> getInstances() {
        return m_instances;
    }

    /**
     * Prints the non-rowset layout into a memory buffer and parses it back into an element, so the
     * XML matches what print writes for clients.
     */
    public Element toXml() throws PssInternalException {
        DynamicBufferPrintStream out = new DynamicBufferPrintStream();
        print(null, out.getPrint(), false, false);
        return out.toXml(false);
    }
}
