/*
 * Copies a proxy's configuration records into this database and removes them again on clean-up.
 * The local constructor reads the current database into m_dbObjects in a fixed dependency order.
 * toXml writes that list with a sequence number and a dormant-used flag, and the XML constructor
 * rebuilds it on the receiving side. saveDbObjects then writes each record as a new record here,
 * and saveMapping stores the id each one received in m_mapping, keyed by class and proxy id. Later
 * records such as instances, installations, rules and role permissions use that table to swap
 * proxy ids for main ids, which is why referenced records must come first in the list. The static
 * cleanProxySettings and clearProxyMainSettings methods delete such records, children before
 * parents.
 */
package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.drivers.settingsadmin.grouping.ExportGroupingSettings;
import com.sydalia.infra.cli.drivers.settingsadmin.locations.ExportLocationsSettings;
import com.sydalia.infra.cli.drivers.settingsadmin.sla.ExportSlaSettings;
import com.sydalia.infra.db.DatabaseObject;
import com.sydalia.infra.db.DatabaseObjectKeyInteger;
import com.sydalia.infra.db.DbActionItem;
import com.sydalia.infra.db.DbActionItems;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbApptiersConnection;
import com.sydalia.infra.db.DbApptiersConnections;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbClusterServer;
import com.sydalia.infra.db.DbClusterServers;
import com.sydalia.infra.db.DbClusters;
import com.sydalia.infra.db.DbDefinition;
import com.sydalia.infra.db.DbDefinitionRule;
import com.sydalia.infra.db.DbDowntimeRule;
import com.sydalia.infra.db.DbDowntimeRules;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbEnvironmentsConnection;
import com.sydalia.infra.db.DbEnvironmentsConnections;
import com.sydalia.infra.db.DbGroupDefinition;
import com.sydalia.infra.db.DbGroupDefinitions;
import com.sydalia.infra.db.DbGroupRule;
import com.sydalia.infra.db.DbGroupRules;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbInstallationTypes;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.db.DbInstanceDependencies;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbInstanceSlaAvailabilities;
import com.sydalia.infra.db.DbInstanceSlaAvailability;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbLicense;
import com.sydalia.infra.db.DbLicenses;
import com.sydalia.infra.db.DbLimitViolation;
import com.sydalia.infra.db.DbLimitViolations;
import com.sydalia.infra.db.DbLocationDefinition;
import com.sydalia.infra.db.DbLocationDefinitions;
import com.sydalia.infra.db.DbLocationRule;
import com.sydalia.infra.db.DbLocationRules;
import com.sydalia.infra.db.DbPermissionOperation;
import com.sydalia.infra.db.DbPermissionOperations;
import com.sydalia.infra.db.DbPermissionType;
import com.sydalia.infra.db.DbPermissionTypes;
import com.sydalia.infra.db.DbProductAddOn;
import com.sydalia.infra.db.DbProductAddOns;
import com.sydalia.infra.db.DbProductInstallationType;
import com.sydalia.infra.db.DbProductInstallationTypes;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbProxyTranslatedIds;
import com.sydalia.infra.db.DbRole;
import com.sydalia.infra.db.DbRolePermission;
import com.sydalia.infra.db.DbRoles;
import com.sydalia.infra.db.DbRolesPermissions;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.db.DbSlaDefinition;
import com.sydalia.infra.db.DbSlaDefinitions;
import com.sydalia.infra.db.DbSlaRule;
import com.sydalia.infra.db.DbSlaRules;
import com.sydalia.infra.db.DbTechnologies;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.DbUpdate;
import com.sydalia.infra.db.DbUpdateRequired;
import com.sydalia.infra.db.DbUpdates;
import com.sydalia.infra.db.DbUpdatesRequired;
import com.sydalia.infra.db.DbUrlGroup;
import com.sydalia.infra.db.DbUrlGroups;
import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUserRole;
import com.sydalia.infra.db.DbUsers;
import com.sydalia.infra.db.DbUsersRoles;
import com.sydalia.infra.db.EnhancedDbEnvironment;
import com.sydalia.infra.db.EnhancedDbInstanceApptier;
import com.sydalia.infra.downtime.DTUpdater;
import com.sydalia.infra.encryption.methods.EncryptionMethodI3Internal;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.dormant.DormantActionItem;
import com.sydalia.infra.setup.core.entities.EntityInstanceAppTier;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.update.core.install.RecoverActionItems;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.insight.smartlink.correlation.CorrelationPeopleSoftOrTuxedo;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.dbms.HsqldbSequence;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.syntax.XmlSyntaxParameters;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Call order matters: getMainId and saveEnvironmentTranslation read m_mapping, which is empty
 * until saveDbObjects has run on the same instance.
 */
public class ProxyDbInformation {
    /**
     * Relative folder where handleRejectedSettings exports rules that failed validation;
     * java.io.File resolves it against the working directory, and it is created on demand.
     */
    private static final String REJECTED_FOLDER = "products/i3fp/main/attach";
    /**
     * Prefix of every rejected-rules file. handleRejectedSettings appends the proxy alias, the
     * entity kind, the current time in milliseconds and .xml, so alias p1 gives
     * products/i3fp/main/attach/attach-p1-rejected-groups- followed by the time and .xml.
     */
    private static final String REJECTED_FILE_NAME = REJECTED_FOLDER + "/attach-";
    /**
     * Element name written by toXml. The XML constructor accepts it either as the element passed
     * in or as a direct child of that element.
     */
    private static final String ROOT = "proxy-db-information";
    /**
     * Attribute that carries m_sequence; the XML constructor treats it as mandatory and reads it
     * as an int.
     */
    private static final String SEQUENCE = "sequence";
    /**
     * Attribute that carries m_dormantUsed; checkDormantUsed reads it only when the sender reports
     * version 9.0.0 or higher, otherwise the flag is forced to false.
     */
    private static final String DORMANT_USED = "dormant-used";
    
    /**
     * Floor for the id counter taken from the source database. The local constructor sets it to
     * the larger HsqldbSequence reading plus one, and the XML constructor reads it from the
     * sequence attribute. handleSequence adds 10 and raises the counter to it before any new ids
     * are drawn.
     */
    private int m_sequence;
    /**
     * Whether the source database reported DormantActionItem as used; handleDormant does nothing
     * while this is false.
     */
    private boolean m_dormantUsed;
    /**
     * Records to transfer, kept in the order loadDbObjects builds. toXml writes them in this
     * order, the XML constructor reads them back in document order, and saveDbObjects saves them
     * in list order, so referenced records are saved before the records that point at them.
     */
    private LinkedList<DatabaseObject> m_dbObjects = new LinkedList<>();
    /**
     * Proxy-id to main-id table filled by saveMapping. The key is the normalised class name, an
     * underscore and the proxy id, for example dbserver_12 mapped to 340. getMainId returns null
     * when a key is absent.
     */
    private HashMap<String, Integer> m_mapping = new HashMap<>();
    /**
     * Set only by the local constructor; the XML constructor leaves the default false. When true,
     * saveProxy clears the relay flags, saveUser overwrites existing passwords,
     * getNewEnvironmentName keeps names as they are, and checkServers and handleRejected are
     * skipped.
     */
    private boolean m_isLocal;
    /**
     * Maps each proxy environment name to the name given to it here. getNewEnvironmentName fills
     * it while environments are saved, and updateIdsInContext reads it later when rewriting
     * role-permission contexts.
     */
    private HashMap<String, String> m_environmentsNamesMapping = new HashMap<>();

	/**
	 * Version details of the sending side, set only by the XML constructor. A null value turns off
	 * the version-dependent branches in checkDormantUsed, checkServers and handleRejected.
	 */
	private ProxyVersionInformation m_versionInformation = null;

    
    /**
     * Takes a snapshot of the current database with the MainThread flag set to false. getSequence
     * switches that flag while it reads the counters, so the last setMainThread(false) puts the
     * flag back in the state the loads ran under. The host and port arguments are not read here.
     */
    public ProxyDbInformation(String mainName, int mainPort, boolean isLocal) throws PssInternalException {
        m_isLocal = isLocal;
        MainThread.setMainThread(false);
        loadDbObjects();
        m_sequence = getSequence();
        m_dormantUsed = DormantActionItem.isDormantUsed();
        MainThread.setMainThread(false);
    }
    
    /**
     * Runs before an attach and refuses it by throwing InfraException. The MainThread flag is set
     * to true first, and this method leaves it set for the caller.
     */
    public static void verifyAllowedOnProxy(String attachingMainName, int attachingMainPort) throws PssInternalException {
        MainThread.setMainThread(true);
        verifyAllowedNotMainForOtherProxies();
        verifyNotAlreadyAttached(attachingMainName, attachingMainPort);
    }

    /**
     * Reads HsqldbSequence.getCounter once with the MainThread flag true and once with it false,
     * and returns the larger value plus one. For example, readings of 120 and 95 give 121. The
     * flag is left false on return.
     */
    private int getSequence() throws PssInternalException {
        MainThread.setMainThread(true);
        int sequenceMain = HsqldbSequence.getCounter();
        MainThread.setMainThread(false);
        int sequenceInfra = HsqldbSequence.getCounter();
        return Math.max(sequenceInfra, sequenceMain) + 1;
    }

    /**
     * Allows the attach in three cases: no main host is registered, the registered host and port
     * equal the attaching pair, or they equal the site configuration's i3fp server address and
     * port. Any other registered main raises InfraException 11712, which carries both the site
     * configuration pair and the registry pair.
     */
    private static void verifyNotAlreadyAttached(String attachingMainName, int attachingMainPort) throws PssInternalException {
        // Drops the cached registry values so the host and port read below come from current
        // storage.
        MainRegistryDetails.clearCache();
        String mainHost = MainRegistryDetails.getInstance().getMainHost();
        int mainPort = MainRegistryDetails.getInstance().getMainPort();
        
        if(new EnhancedString(mainHost).isEmptyOrNull()) {
            return;
        }
        if(mainHost.equals(attachingMainName) && mainPort == attachingMainPort) {
            return;
        }
        // Clears the cached site configuration for the same reason before the comparison.
        SiteConfigParms.clearCache();
        SiteConfigParms parms = new SiteConfigParms();
        if(mainHost.equals(parms.getI3FPServerAddress()) && mainPort == parms.getI3FPServerPort()) {
            return;
        }
        InfraException e = new InfraException(null, "already attached to another main");
        e.setErrorNumber(11712);
        e.setParameter("attached-host", new SiteConfigParms().getI3FPServerAddress());
        e.setParameter("attached-port", new SiteConfigParms().getI3FPServerPort());
        e.setParameter("main-host", mainHost);
        e.setParameter("main-port", mainPort);
        throw e;
    }
    
    /**
     * Refuses with InfraException 11711 when DbProxies.loadAll(false) returns more than one proxy
     * record; one record or none lets the attach go on.
     */
    private static void verifyAllowedNotMainForOtherProxies() throws PssInternalException {
        if (DbProxies.loadAll(false).size() > 1) {
            InfraException e = new InfraException(null, "main cannot attach another main");
            e.setErrorNumber(11711);
            e.setParameter("attached", new SiteConfigParms().getI3FPServerAddress());
            throw e;
        }
    }
    
    /**
     * Order of the adds is the save order. Servers come before clusters, cluster links and
     * instances. Environments and app tiers come before instances and their app-tier links. Focal
     * installations come before child installations and instance links. Users come before roles
     * and user-role links. Each definition type comes before its rules. Every save method that
     * calls getMainId depends on the record it references having been saved earlier in this list.
     */
    private void loadDbObjects() throws PssInternalException {
        for (DbProxy dbProxy : DbProxies.loadAll(true)) {
            dbProxy.load();
            m_dbObjects.add(dbProxy);
        }
        for (DbServer dbServer : DbServers.loadAll(false, true)) {
            dbServer.load();
            m_dbObjects.add(dbServer);
        }
        // These collections are added as loaded, without the per-object load() call the loops
        // around them make.
        m_dbObjects.addAll(DbUrlGroups.loadAll().getList());
        m_dbObjects.addAll(DbLicenses.loadAll().getList());
        m_dbObjects.addAll(DbTechnologies.loadAll().getList());
        m_dbObjects.addAll(DbLimitViolations.loadAll());
        m_dbObjects.addAll(DbInstallationTypes.loadAll().getList());
        m_dbObjects.addAll(DbProductInstallationTypes.loadAll().getList());
        for (EnhancedDbEnvironment dbEnvironment : DbEnvironments.loadAll().getList()) {
            dbEnvironment.load();
            m_dbObjects.add(dbEnvironment);
        }
        for (DbEnvironmentsConnection dbEnvironmentsConnection : DbEnvironmentsConnections.loadAll()) {
            dbEnvironmentsConnection.load();
            m_dbObjects.add(dbEnvironmentsConnection);
        }
        for (DbAppTier dbAppTier : DbAppTiers.loadAll()) {
            dbAppTier.load();
            m_dbObjects.add(dbAppTier);
        }
        for (DbCluster dbCluster : DbClusters.loadAll()) {
            dbCluster.load();
            m_dbObjects.add(dbCluster);
        }
        for (DbClusterServer dbClusterServer : DbClusterServers.loadAll()) {
            dbClusterServer.load();
            m_dbObjects.add(dbClusterServer);
        }
        for (DbInstance dbInstance : DbInstances.loadAllOnAllProxies(true)) {
            dbInstance.load();
            m_dbObjects.add(dbInstance);
        }
        for (EnhancedDbInstanceApptier dbInstanceAppTier : DbInstanceAppTiers.loadAll()) {
            dbInstanceAppTier.load();
            m_dbObjects.add(dbInstanceAppTier);
        }
        
        // order is important: first save non child installations
        for (DbInstallation dbInstallation : DbInstallations.loadAll(true)) {
            dbInstallation.load();
            // Both passes load every installation. A record whose focal id equals its own id goes
            // in the first pass and the rest go in the second, so saveInstallation can find a
            // child's focal in m_mapping.
            if (dbInstallation.getFocal().getId() == dbInstallation.getId()) {
                m_dbObjects.add(dbInstallation);
            }
        }
        // order is important: save children installations later
        for (DbInstallation dbInstallation : DbInstallations.loadAll(true)) {
            dbInstallation.load();
            if (dbInstallation.getFocal().getId() != dbInstallation.getId()) {
                m_dbObjects.add(dbInstallation);
            }
        }
        for (DbInstanceInstallation dbInstanceInstallation : DbInstanceInstallations.loadAll()) {
            dbInstanceInstallation.load();
            m_dbObjects.add(dbInstanceInstallation);
        }
        for (DbProductAddOn dbProductAddOn : DbProductAddOns.loadAll().getList()) {
            dbProductAddOn.load();
            m_dbObjects.add(dbProductAddOn);
        }
        for (DbApptiersConnection dbApptiersConnection : DbApptiersConnections.loadAll().getList()) {
            dbApptiersConnection.load();
            m_dbObjects.add(dbApptiersConnection);
        }
        for (DbInstanceDependency dbInstanceDependency : DbInstanceDependencies.loadAll()) {
            dbInstanceDependency.load();
            m_dbObjects.add(dbInstanceDependency);
        }
        for (DbActionItem dbActionItem : DbActionItems.loadAll()) {
            dbActionItem.load();
            m_dbObjects.add(dbActionItem);
        }
        for (DbDowntimeRule dbDowntimeRule : DbDowntimeRules.loadAll()) {
            dbDowntimeRule.load();
            m_dbObjects.add(dbDowntimeRule);
        }
        for (DbUpdate dbUpdate : DbUpdates.loadAll()) {
            dbUpdate.load();
            m_dbObjects.add(dbUpdate);
        }
        for (DbUpdateRequired dbUpdateRequired : DbUpdatesRequired.loadAll()) {
            dbUpdateRequired.load();
            m_dbObjects.add(dbUpdateRequired);
        }
        for (DbPermissionType dbPermissionType : DbPermissionTypes.loadAll().getList()) {
            dbPermissionType.load();
            m_dbObjects.add(dbPermissionType);
        }
        for (DbPermissionOperation dbPermissionOperation : DbPermissionOperations.loadAll().getList()) {
            dbPermissionOperation.load();
            m_dbObjects.add(dbPermissionOperation);
        }
        for (DbUser dbUser : DbUsers.loadAll().getList()) {
            dbUser.load();
            // Converts the stored password from I3Encrypt to EncryptionMethodI3Internal before
            // transfer. saveUser applies the reverse pair when it writes the user on the receiving
            // side.
            String clearPassword = new I3Encrypt().decrypt(dbUser.getPassword());
            dbUser.setPassword(new EncryptionMethodI3Internal().encrypt(clearPassword));
            m_dbObjects.add(dbUser);
        }
        for (DbRole dbRole : DbRoles.loadAll().getList()) {
            dbRole.load();
            m_dbObjects.add(dbRole);
        }
        for (DbRolePermission dbRolePermission : DbRolesPermissions.loadAll().getList()) {
            dbRolePermission.load();
            m_dbObjects.add(dbRolePermission);
        }
        for (DbUserRole dbUserRole : DbUsersRoles.loadAll().getList()) {
            dbUserRole.load();
            m_dbObjects.add(dbUserRole);
        }
        for (DbLocationDefinition dbLocation : DbLocationDefinitions.loadAll().getList()) {
            dbLocation.load();
            m_dbObjects.add(dbLocation);
        }
        for (DbLocationRule dbLocationRule : DbLocationRules.loadAll().getList()) {
            dbLocationRule.load();
            m_dbObjects.add(dbLocationRule);
        }
        for (DbSlaDefinition dbSla : DbSlaDefinitions.loadAll().getList()) {
            dbSla.load();
            m_dbObjects.add(dbSla);
        }
        for (DbSlaRule dbSlaRule : DbSlaRules.loadAll().getList()) {
            dbSlaRule.load();
            m_dbObjects.add(dbSlaRule);
        }
        for (DbGroupDefinition dbGroup : DbGroupDefinitions.loadAll(true).getList()) {
            dbGroup.load();
            m_dbObjects.add(dbGroup);
        }
        for (DbGroupRule dbGroupRule : DbGroupRules.loadAll()) {
            dbGroupRule.load();
            m_dbObjects.add(dbGroupRule);
        }
        for (DbInstanceSlaAvailability dbAvailability : DbInstanceSlaAvailabilities.loadAll().getList()) {
            dbAvailability.load();
            m_dbObjects.add(dbAvailability);
        }
        
    }
    
    /**
     * Rebuilds the record list from the element written by toXml. versionInformation may be null;
     * in that case fromXml gets a null version and dormant-used is treated as false.
     */
    public ProxyDbInformation(Element xml, ProxyVersionInformation versionInformation) throws PssInternalException {
        m_versionInformation = versionInformation;
        // Accepts either the root element itself or an element holding it as a direct child.
        if (!xml.getName().equals(ROOT)) {
            xml = xml.getChild(ROOT);
        }
        m_sequence = XMLUtility.getAttributeMandatoryAsInt(xml, SEQUENCE);
        checkDormantUsed(xml);
        UpdateVersion proxyVersion = null;
        if(m_versionInformation != null) {
            proxyVersion = m_versionInformation.getVersion();
        }
        // Reads children in document order, so the sender's dependency order survives. fromXml may
        // return null, and those children are dropped rather than stored.
        for (Object databaseObject : xml.getChildren()) {
            Element databaseObjectXml = (Element) databaseObject;
            DatabaseObject dbObject = DatabaseObject.fromXml(databaseObjectXml, proxyVersion);
            if(dbObject != null) {
                m_dbObjects.add(dbObject);
            }
        }
    }
    
    /**
     * Sets m_dormantUsed from the mandatory attribute only when the sender's version is at least
     * 9.0.0. With no version information, or with an older version, the flag becomes false without
     * reading the attribute.
     */
    private void checkDormantUsed(Element xml) throws PssInternalException {
        if(m_versionInformation == null) {
            m_dormantUsed = false;
            return;
        }
        UpdateVersion version9 = new UpdateVersion("9.0.0");
        if(m_versionInformation.getVersion().isHigherOrEqualThan(version9)) {
            m_dormantUsed = XMLUtility.getAttributeMandatoryAsBoolean(xml, DORMANT_USED);
        } else {
            m_dormantUsed = false;
        }
    }

    /**
     * Writes the sequence and dormant-used attributes, then one child per record in list order.
     * Every record shares the same XmlSyntaxParameters instance.
     */
    public Element toXml() throws PssInternalException {
        XmlSyntaxParameters xmlSyntax = new XmlSyntaxParameters();
        Element root = new Element(ROOT);
        root.setAttribute(SEQUENCE, Integer.toString(m_sequence));
        root.setAttribute(DORMANT_USED, Boolean.toString(m_dormantUsed));
        for(DatabaseObject databaseObject : m_dbObjects) {
            root.addContent(databaseObject.toXml(xmlSyntax));
        }
        return root;
    }
    
    /**
     * Builds environment and app-tier id translations and hands them to
     * EnvironmentsTranslation.updateProxy, but only when some installation in the list has the PW
     * product code; otherwise it returns without touching the proxy. It must run after
     * saveDbObjects, because the translations come from m_mapping.
     */
    public void saveEnvironmentTranslation(DbProxy dbProxy, boolean detachMode, ActionItems items) throws PssInternalException {
        EnvironmentsTranslation translation = new EnvironmentsTranslation();
        boolean pwExistsOnProxy = false;
        for (DatabaseObject databaseObject : m_dbObjects) {
            if (databaseObject instanceof DbInstallation) {
                DbInstallation dbInstallation = (DbInstallation) databaseObject;
                if(RegisteredProductPw.PRODUCT_CODE.equals(dbInstallation.getProduct().getCode())) {
                    pwExistsOnProxy = true;
                }
            }
        }
        if(!pwExistsOnProxy) {
            return;
        }
        loadTranslationsFromObjects(translation);
        translation.updateProxy(dbProxy, detachMode, items);
    }

    /**
     * Adds a translation for each environment whose owner id is -1 and for each app tier of such
     * an environment, pairing the proxy id with the main id from m_mapping. Environment
     * translations are added even when getMainId returns null, whereas app tiers without a mapping
     * are skipped.
     */
    private void loadTranslationsFromObjects(EnvironmentsTranslation translation) throws PssInternalException {
        Hashtable<Integer, DbEnvironment> environments = new Hashtable<>();
        for (DatabaseObject databaseObject : m_dbObjects) {
            if (databaseObject instanceof DbEnvironment) {
                DbEnvironment dbEnvironment = (DbEnvironment) databaseObject;
                // Every environment is indexed, whatever its owner, because the app-tier loop
                // below looks up each tier's environment in this table.
                environments.put(dbEnvironment.getId(), dbEnvironment);
                // only environments without an owner
                if (dbEnvironment.getOwnerId() != -1) {
                    continue;
                }
                translation.addEnvironmentTranslation(dbEnvironment.getId(), getMainId(dbEnvironment));
            }
        }
        for (DatabaseObject databaseObject : m_dbObjects) {
            if (databaseObject instanceof DbAppTier) {
                DbAppTier dbAppTier = (DbAppTier) databaseObject;
                DbEnvironment dbEnvironment = environments.get(dbAppTier.getEnvironment().getId());
                // only app tiers of environments without an owner
                if (dbEnvironment.getOwnerId() != -1) {
                    continue;
                }
                Integer mainId = getMainId(dbAppTier);
                if (mainId == null) {
                    continue;
                }
                translation.addAppTierTranslation(dbAppTier.getId(), mainId);
            }
        }
        
    }

    /**
     * Writes the transferred records into this database and then integrates them. The counter is
     * raised first and server names are checked first, because the check can throw before anything
     * is written. Records are saved in list order, and the roles collected on the way are attached
     * afterwards. Shared definitions get translations, definitions left without rules are removed,
     * rejected rules are exported, and downtime data is refreshed. Progress is reported twice to
     * guiApi, each time with an increment of 30.
     */
    public void saveDbObjects(DbProxy dbProxy, GuiApi guiApi, ActionItems items) throws PssInternalException {
        GuiApiProgress.updateProgressMessage(guiApi, new UiMessage(11730, "db save"));
        LinkedList<DbRole> proxyRoles = new LinkedList<>();
        LinkedList<DbRolePermission> proxyRolesPermissions = new LinkedList<>();
        LinkedList<DbUserRole> proxyUsersRoles = new LinkedList<>();
        Map<Integer, DbUser> proxyUsers = new HashMap<>();
        List<DbDefinitionRule> groupRulesRejected = new LinkedList<>();
        List<DbDefinitionRule> locationRulesRejected = new LinkedList<>();
        List<DbDefinitionRule> slaRulesRejected = new LinkedList<>();
        // Must come before any save, because the definition and rule saves and
        // addProxyTranstlationToDefinitionsAll take new ids from HsqldbSequence.getCounter.
        handleSequence();
        checkServers(dbProxy);
        // These lists and the user map collect roles, rewritten role permissions, user-role links
        // and saved users for handleRolesDatabaseObjects, and they collect rules that failed
        // validation for handleRejectedSettings.
        for (DatabaseObject databaseObject : m_dbObjects) {
            saveDbObject(databaseObject, dbProxy, proxyRoles, proxyRolesPermissions, proxyUsersRoles, proxyUsers, 
                    groupRulesRejected, locationRulesRejected, slaRulesRejected, items);
        }
        // Runs after the SLA definitions have been saved, because it deletes some of them by
        // proxy.
        handleRejected(dbProxy);
        GuiApiProgress.updateProgress(guiApi, 30, "db save");
        GuiApiProgress.updateProgressMessage(guiApi, new UiMessage(11731, "integrating definitions"));
        // Roles are attached only after the loop, so every user and every rewritten permission
        // context is available; AttachRole receives this instance and the version details.
        handleRolesDatabaseObjects(proxyRoles, proxyRolesPermissions, proxyUsersRoles, proxyUsers, dbProxy);
        addProxyTranstlationToDefinitionsAll(dbProxy);
        // Runs after all rules have been saved, so definitions whose rules were all rejected or
        // skipped end up with no rules and are deleted here.
        cleanDefinitionsWithNoRules(dbProxy);
        clearDefaultSlaDefDummyProxy();
        handleRejectedSettings(dbProxy, groupRulesRejected, locationRulesRejected, slaRulesRejected, items);
        GuiApiProgress.updateProgress(guiApi, 30, "db save roles");
        new DTUpdater().update(null, dbProxy);
        // The RecoverActionItems clean-up runs only for a local snapshot.
        if(m_isLocal) {
            RecoverActionItems.cleanAll();
        }
    }
    
    /**
     * For a sender older than version 9, refuses the attach with InfraException 11750 when any
     * proxy server name already exists here. For example, proxy servers a and b with b already
     * present raise the error with servers set to b. It is skipped for local snapshots and when no
     * version information is available.
     */
    private void checkServers(DbProxy dbProxy) throws PssInternalException {
        if(m_isLocal) {
            return;
        }
        if(m_versionInformation == null) {
            return;
        }
        if(!m_versionInformation.hasLowerThanV9()) {
            return;
        }
        
        HashSet<String> servers = new HashSet<>();
        for (DatabaseObject databaseObject : m_dbObjects) {
            if(databaseObject instanceof DbServer) {
                DbServer dbServer = (DbServer) databaseObject;
                if(!isAddServerAllowed(dbServer)) {
                    servers.add(dbServer.getName());
                }
            }
        }
        if(servers.size() == 0) {
            return;
        }
        
        InfraException e = new InfraException(null, "same servers in proxy and main");
        e.setErrorNumber(11750);
        e.setParameter("alias", dbProxy.getAlias());
        e.setParameter("servers", new EnhancedSet(servers).toNiceString());
        throw e;
    }
    
    /**
     * Allows a server only when DbServer.loadByNameGlobal finds no server of that name here.
     */
    private boolean isAddServerAllowed(DbServer proxyServer) throws PssInternalException {
        DbServer mainServer = DbServer.loadByNameGlobal(proxyServer.getName(), true, false);
        if(mainServer == null) {
            return true;
        }
        return false;
    }
    
    /**
     * Dispatches by runtime type through a chain of separate if statements, so a record matching
     * more than one type goes through every matching branch. Roles, user-role links and rewritten
     * role permissions are only collected here and written later by handleRolesDatabaseObjects.
     * Definitions and rules are marked as dummy objects before they are saved.
     */
    private void saveDbObject(DatabaseObject databaseObject, DbProxy dbProxy, LinkedList<DbRole> proxyRoles, LinkedList<DbRolePermission> proxyRolesPermissions, LinkedList<DbUserRole> proxyUsersRoles, Map<Integer, DbUser> proxyUsers,
            List<DbDefinitionRule> groupRulesRejected, List<DbDefinitionRule> locationRulesRejected, List<DbDefinitionRule> slaRulesRejected, ActionItems items) throws PssInternalException {
        if (databaseObject instanceof DbProxy) {
            DbProxy dbProxyObject = (DbProxy) databaseObject;
            saveProxy(dbProxyObject, dbProxy);
        }
        if (databaseObject instanceof DbServer) {
            DbServer dbServer = (DbServer) databaseObject;
            saveServer(dbServer, dbProxy);
        }
        if (databaseObject instanceof DbUrlGroup) {
            DbUrlGroup dbUrlGroup = (DbUrlGroup) databaseObject;
            saveUrlGroup(dbUrlGroup, dbProxy);
        }
        if (databaseObject instanceof DbEnvironment) {
            DbEnvironment dbEnvironment = (DbEnvironment) databaseObject;
            saveEnvironment(dbEnvironment, dbProxy);
        }
        if (databaseObject instanceof DbEnvironmentsConnection) {
            DbEnvironmentsConnection dbEnvironmentsConnection = (DbEnvironmentsConnection) databaseObject;
            saveEnvironmentsConnection(dbEnvironmentsConnection, dbProxy);
        }
        if (databaseObject instanceof DbAppTier) {
            DbAppTier dbAppTier = (DbAppTier) databaseObject;
            saveAppTier(dbAppTier);
        }
        if (databaseObject instanceof DbCluster) {
            DbCluster dbCluster = (DbCluster) databaseObject;
            saveCluster(dbCluster, dbProxy);
        }
        if (databaseObject instanceof DbClusterServer) {
            DbClusterServer dbClusterServer = (DbClusterServer) databaseObject;
            saveClusterServer(dbClusterServer);
        }
        if (databaseObject instanceof DbInstance) {
            DbInstance dbInstance = (DbInstance) databaseObject;
            saveInstance(dbInstance, dbProxy);
        }
        if (databaseObject instanceof DbInstanceAppTier) {
            DbInstanceAppTier dbInstanceAppTier = (DbInstanceAppTier) databaseObject;
            saveInstanceAppTier(dbInstanceAppTier);
        }
        if (databaseObject instanceof DbInstallation) {
            DbInstallation dbInstallation = (DbInstallation) databaseObject;
            saveInstallation(dbInstallation, dbProxy);
        }
        if (databaseObject instanceof DbInstanceInstallation) {
            DbInstanceInstallation dbInstanceInstallation = (DbInstanceInstallation) databaseObject;
            saveInstanceInstallation(dbInstanceInstallation);
        }
        if (databaseObject instanceof DbProductAddOn) {
            DbProductAddOn dbProductAddOn = (DbProductAddOn) databaseObject;
            saveProductAddOn(dbProductAddOn, dbProxy);
        }
        if (databaseObject instanceof DbApptiersConnection) {
            DbApptiersConnection dbApptiersConnection = (DbApptiersConnection) databaseObject;
            saveApptiersConnection(dbApptiersConnection);
        }
        if (databaseObject instanceof DbInstanceDependency) {
            DbInstanceDependency dbInstanceDependency = (DbInstanceDependency) databaseObject;
            saveInstanceDependency(dbInstanceDependency);
        }
        if (databaseObject instanceof DbActionItem) {
            DbActionItem dbActionItem = (DbActionItem) databaseObject;
            saveActionItem(dbActionItem);
        }
        if (databaseObject instanceof DbDowntimeRule) {
            DbDowntimeRule dbDowntimeRule = (DbDowntimeRule) databaseObject;
            saveDowntimeRule(dbDowntimeRule);
        }
        if (databaseObject instanceof DbUpdate) {
            DbUpdate dbUpdate = (DbUpdate) databaseObject;
            saveUpdate(dbUpdate);
        }
        if (databaseObject instanceof DbUpdateRequired) {
            DbUpdateRequired dbUpdateRequired = (DbUpdateRequired) databaseObject;
            saveUpdateRequired(dbUpdateRequired);
        }
        if (databaseObject instanceof DbPermissionType) {
            DbPermissionType dbPermissionType = (DbPermissionType) databaseObject;
            savePermissionType(dbPermissionType);
        }
        if (databaseObject instanceof DbPermissionOperation) {
            DbPermissionOperation dbPermissionOperation = (DbPermissionOperation) databaseObject;
            savePermissionOperation(dbPermissionOperation);
        }
        if (databaseObject instanceof DbUser) {
            DbUser dbUser = (DbUser) databaseObject;
            saveUser(dbUser);
            // Keyed by the proxy user id, so AttachRole can find the users named in role links.
            proxyUsers.put(dbUser.getId(), dbUser);
        }
        if (databaseObject instanceof DbRole) {
            DbRole dbRole = (DbRole) databaseObject;
            proxyRoles.add(dbRole);
        }
        if (databaseObject instanceof DbRolePermission) {
            DbRolePermission dbRolePermission = (DbRolePermission) databaseObject;
            // Keeps a permission only if its instance and app-tier context ids could be
            // translated; otherwise it is logged and dropped.
            if(updateIdsInContext(dbRolePermission, dbProxy)) {
                proxyRolesPermissions.add(dbRolePermission);
            }
        }
        if (databaseObject instanceof DbUserRole) {
            DbUserRole dbUserRole = (DbUserRole) databaseObject;
            // The link and its user are both marked as dummy objects; saveUsersRoles later creates
            // the real link here from mapped ids.
            dbUserRole.setDummyObject(true);
            dbUserRole.getUser().setDummyObject(true);
            proxyUsersRoles.add(dbUserRole);
        }
        if(databaseObject instanceof DbLocationDefinition) {
            DbLocationDefinition dbDefinition = (DbLocationDefinition) databaseObject;
            dbDefinition.setDummyObject(true);
            saveDialogLocationDef(dbDefinition, dbProxy);
        }
        if(databaseObject instanceof DbLocationRule) {
            DbLocationRule dbDefinitionRule = (DbLocationRule) databaseObject;
            dbDefinitionRule.setDummyObject(true);
            saveDialogLocationRule(dbDefinitionRule, dbProxy, locationRulesRejected);
        }
        if(databaseObject instanceof DbSlaDefinition) {
            DbSlaDefinition dbDefinition = (DbSlaDefinition) databaseObject;
            dbDefinition.setDummyObject(true);
            saveDialogSlaDef(dbDefinition, dbProxy);
        }
        if(databaseObject instanceof DbSlaRule) {
            DbSlaRule dbDefinitionRule = (DbSlaRule) databaseObject;
            dbDefinitionRule.setDummyObject(true);
            saveDialogSlaRule(dbDefinitionRule, dbProxy, slaRulesRejected);
        }
        if(databaseObject instanceof DbGroupDefinition) {
            DbGroupDefinition dbDefinition = (DbGroupDefinition) databaseObject;
            dbDefinition.setDummyObject(true);
            saveDialogGroupDef(dbDefinition, dbProxy);
        }
        if(databaseObject instanceof DbGroupRule) {
            DbGroupRule dbDefinitionRule = (DbGroupRule) databaseObject;
            dbDefinitionRule.setDummyObject(true);
            saveDialogGroupRule(dbDefinitionRule, dbProxy, groupRulesRejected);
        }
        if (databaseObject instanceof DbInstanceSlaAvailability) {
            DbInstanceSlaAvailability dbAvailability = (DbInstanceSlaAvailability) databaseObject;
            saveInstanceSlaAvailability(dbAvailability, dbProxy);
        }
        if (databaseObject instanceof DbLicense) {
            DbLicense dbLicense = (DbLicense) databaseObject;
            saveLicense(dbLicense);
        }
        if (databaseObject instanceof DbTechnology) {
            DbTechnology dbTechnology = (DbTechnology) databaseObject;
            saveTechnology(dbTechnology);
        }
        if (databaseObject instanceof DbLimitViolation) {
            DbLimitViolation dbLimitViolation = (DbLimitViolation) databaseObject;
            saveLimitViolation(dbLimitViolation);
        }
        if (databaseObject instanceof DbInstallationType) {
            DbInstallationType dbInstallationType = (DbInstallationType) databaseObject;
            saveInstallationType(dbInstallationType);
        }
        if (databaseObject instanceof DbProductInstallationType) {
            DbProductInstallationType dbInstallationType = (DbProductInstallationType) databaseObject;
            saveProductInstallationType(dbInstallationType);
        }        
    }  
    
    /**
     * Builds a new violation from the proxy's properties through copyProperties and adds it only
     * when it does not already exist, so repeated attaches do not duplicate it.
     */
    private void saveLimitViolation(DbLimitViolation proxyLimitViolation) throws PssInternalException {
        DbLimitViolation mainLimitViolation = new DbLimitViolation("dummy", true);
        mainLimitViolation.copyProperties(proxyLimitViolation);
        mainLimitViolation.addIfNotExist();
    }

    /**
     * For a non-local sender older than 9.0.0, deletes every non-deleted J2EE-technology SLA
     * definition now stored for this proxy. Local snapshots, a missing version and a version of
     * 9.0.0 or higher keep them all.
     */
    private void handleRejected(DbProxy dbProxy) throws PssInternalException {
        if(m_isLocal) {
            return;
        }
        if(m_versionInformation == null) {
            return;
        }
        // J2ee SLAs rejected (not allowed for version lower than 9)
        if(isAtLeastVersion(m_versionInformation.getVersion(), "9.0.0")) {
            return;
        }
        DbSlaDefinitions dbSlaDefinitions = DbSlaDefinitions.loadByProxy(dbProxy);
        for(DbSlaDefinition dbSlaDefinition : dbSlaDefinitions.getList()) {
            if (dbSlaDefinition.getDeleted()) {
                continue;
            }
            if(!RegisteredProductJ2ee.TECHNOLOGY_J2EE.equals(dbSlaDefinition.getTechnologyCode())) {
                continue;
            }
            dbSlaDefinition.deleteDefinition();
        }
    }

    /**
     * Treats a null version as meeting any requirement. Otherwise it compares with
     * isHigherOrEqualThan, so 9.0.0 itself passes for a requirement of 9.0.0.
     */
    private boolean isAtLeastVersion(UpdateVersion fromVersion, String requiredVersion) throws PssInternalException {
        if(fromVersion == null) {
            return true;
        }
        if(fromVersion.isHigherOrEqualThan(new UpdateVersion(requiredVersion))) {
            return true;
        }
        return false;
    }

    /**
     * Updates the proxy record the attach created here rather than inserting the transferred one.
     * The URL is copied in every case, and update() persists the result.
     */
    private void saveProxy(DbProxy dbProxyObject, DbProxy proxyInMain) throws PssInternalException {
        DbProxy existingInMain = DbProxy.loadByAlias(dbProxyObject.getAlias(), false);
        // Takes the proxy's alias only when no other proxy here already uses it; if another proxy
        // holds it, the current alias is kept.
        if(existingInMain == null || existingInMain.equals(proxyInMain)) {
            proxyInMain.setAlias(dbProxyObject.getAlias());            
        }
        if(m_isLocal) {
            proxyInMain.setRelayToMain(false);
            proxyInMain.setRelayToServers(false);
        } else {
            proxyInMain.setRelayToMain(dbProxyObject.getRelayToMain());
            proxyInMain.setRelayToServers(dbProxyObject.getRelayToServers());
        }
        proxyInMain.setUrl(dbProxyObject.getUrl());
        proxyInMain.update();
    }    
    
    /**
     * Re-creates the URL group under this proxy's record with the same group name and URL.
     */
    private void saveUrlGroup(DbUrlGroup dbUrlGroup, DbProxy dbProxy) throws PssInternalException {
        DbUrlGroup newDbUrlGroup = new DbUrlGroup(dbProxy, dbUrlGroup.getGroupName(), true);
        newDbUrlGroup.setUrl(dbUrlGroup.getUrl());
        newDbUrlGroup.add();
    }    

    /**
     * Exports each non-empty rejected list to its own timestamped XML file under REJECTED_FOLDER
     * and raises one action item per file. Empty lists produce neither a file nor an item.
     */
    private void handleRejectedSettings(DbProxy dbProxy, List<DbDefinitionRule> groupRulesRejected, List<DbDefinitionRule> locationRulesRejected, List<DbDefinitionRule> slaRulesRejected, ActionItems items) throws PssInternalException {
        File f = new File(REJECTED_FOLDER);
        if(!f.exists()) {
            // File.mkdir creates only the last path element, so the parent folders must already
            // exist for the export to find its folder.
            f.mkdir();
        }
        if(locationRulesRejected.size() > 0) {
            // For example, alias p1 gives products/i3fp/main/attach/attach-p1-rejected-locations-
            // followed by the milliseconds and .xml.
            String fileName = REJECTED_FILE_NAME + dbProxy.getAlias() + "-rejected-locations-" + System.currentTimeMillis() + ".xml";
            ExportLocationsSettings export = new ExportLocationsSettings();
            export.doExport(locationRulesRejected, fileName);
            addSettingsActionItem("Location", fileName, items, dbProxy);
        }
        if(groupRulesRejected.size() > 0) {
            String fileName = REJECTED_FILE_NAME + dbProxy.getAlias() + "-rejected-groups-" + System.currentTimeMillis() + ".xml";
            ExportGroupingSettings export = new ExportGroupingSettings();
            export.doExport(groupRulesRejected, fileName);
            addSettingsActionItem("Group", fileName, items, dbProxy);
        }
        if(slaRulesRejected.size() > 0) {
            String fileName = REJECTED_FILE_NAME + dbProxy.getAlias() + "-rejected-SLAs-" + System.currentTimeMillis() + ".xml";
            ExportSlaSettings export = new ExportSlaSettings();
            export.doExport(slaRulesRejected, fileName);
            addSettingsActionItem("SLA", fileName, items, dbProxy);
        }        
    }
    
    /**
     * Creates and stores an INSTALL-origin action item with message 11716, naming the entity kind,
     * the file and the proxy alias, and appends it to items so the caller also receives it.
     */
    private void addSettingsActionItem(String entity, String fileName, ActionItems items, DbProxy dbProxy) throws PssInternalException {
        UiMessage message = new UiMessage(11716, "Rejected settings");
        message.setParameter("entity", entity);
        message.setParameter("file_name", fileName);
        message.setParameter("proxy", dbProxy.getAlias());
        DbInstallation dbInstallation;
        // A local snapshot attaches the item to the infrastructure focal installation found
        // anywhere in the database; otherwise it uses the main installation.
        if(m_isLocal) {
            dbInstallation = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb();
        } else {
            dbInstallation = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation();
        }
        ActionItem item = new ActionItem(dbInstallation, null, ActionItemOrigin.INSTALL, null, message, null);
        item.add();
        items.add(item);
    }
    
    /**
     * Gives this proxy a translated-id record for every location, group and SLA definition and
     * rule stored under a DbProxy with id -1. Each record keeps the main id and takes its
     * proxy-side id from HsqldbSequence.getCounter, which handleSequence has already raised.
     */
    private void addProxyTranstlationToDefinitionsAll(DbProxy dbProxy) throws PssInternalException {
        DbProxy proxyAll = new DbProxy(-1, false);
        DbLocationDefinitions locations = DbLocationDefinitions.loadByProxy(proxyAll);
        for(DbLocationDefinition location : locations.getList()) {
            DbProxyTranslatedId translationId = new DbProxyTranslatedId(dbProxy, location.getId(), DbLocationDefinition.class.getSimpleName(), true);
            translationId.setIdProxy(HsqldbSequence.getCounter());
            translationId.add();
        }
        DbLocationRules locationRules = DbLocationRules.loadByProxy(proxyAll);
        for(DbLocationRule locationRule : locationRules.getList()) {
            DbProxyTranslatedId translationId = new DbProxyTranslatedId(dbProxy, locationRule.getId(), DbLocationRule.class.getSimpleName(), true);
            translationId.setIdProxy(HsqldbSequence.getCounter());
            translationId.add();
        }
        DbGroupDefinitions groups = DbGroupDefinitions.loadByProxy(proxyAll);
        for(DbGroupDefinition group : groups.getList()) {
            DbProxyTranslatedId translationId = new DbProxyTranslatedId(dbProxy, group.getId(), DbGroupDefinition.class.getSimpleName(), true);
            translationId.setIdProxy(HsqldbSequence.getCounter());
            translationId.add();
        }
        for(DbGroupRule groupRule : DbGroupRules.loadByProxy(proxyAll)) {
            DbProxyTranslatedId translationId = new DbProxyTranslatedId(dbProxy, groupRule.getId(), DbGroupRule.class.getSimpleName(), true);
            translationId.setIdProxy(HsqldbSequence.getCounter());
            translationId.add();
        }
        DbSlaDefinitions slas = DbSlaDefinitions.loadByProxy(proxyAll);
        for(DbSlaDefinition sla : slas.getList()) {
            DbProxyTranslatedId translationId = new DbProxyTranslatedId(dbProxy, sla.getId(), DbSlaDefinition.class.getSimpleName(), true);
            translationId.setIdProxy(HsqldbSequence.getCounter());
            translationId.add();
        }
        DbSlaRules slaRules = DbSlaRules.loadByProxy(proxyAll);
        for(DbSlaRule sla : slaRules.getList()) {
            DbProxyTranslatedId translationId = new DbProxyTranslatedId(dbProxy, sla.getId(), DbSlaRule.class.getSimpleName(), true);
            translationId.setIdProxy(HsqldbSequence.getCounter());
            translationId.add();
        }
    }
    
    /**
     * Deletes this proxy's location, SLA and group definitions that are not already deleted and
     * for which getRules(false) returns nothing.
     */
    private void cleanDefinitionsWithNoRules(DbProxy dbProxy) throws PssInternalException {
        for(DbLocationDefinition location : DbLocationDefinitions.loadByProxy(dbProxy).getList()) {
            if(location.getRules(false).size() == 0 && !location.getDeleted()) {
                location.delete();
            }
        }
        for(DbSlaDefinition sla : DbSlaDefinitions.loadByProxy(dbProxy).getList()) {
            if(sla.getRules(false).size() == 0 && !sla.getDeleted()) {
                sla.delete();
            }
        }
        for(DbGroupDefinition group : DbGroupDefinitions.loadByProxy(dbProxy).getList()) {
            if(group.getRules(false).size() == 0 && !group.getDeleted()) {
                group.delete();
            }
        }
    }
    
    /**
     * Both branches make the caller return and skip the record. When mandatory is true it throws
     * InfraException 11745 with the missing and referencing ids and types, which stops the whole
     * save. Otherwise it logs at config level and the save goes on.
     */
    private void handleMissingEntity(boolean mandatory, int missingProxyId, String missingType, 
            Object referencingProxyId, String referancingType) throws PssInternalException {
        if(mandatory) {
            InfraException e = new InfraException(null, "missing proxy entity");
            e.setErrorNumber(11745);
            e.setParameter("missing-id", missingProxyId);
            e.setParameter("missing-type", missingType);
            e.setParameter("referencing-id", referencingProxyId.toString());
            e.setParameter("referencing-type", referancingType);
            throw e;
        } else {
            MainLogger.getLogger().config("1002811", "ignoring missing proxy entity",
                    new Object[] {missingProxyId, missingType, referencingProxyId, referancingType});
        }
    }

    /**
     * Looks up the group definition this rule belongs to through m_mapping; an unmapped definition
     * means the rule is logged and skipped. A rule that passes validation is written under a new
     * counter id and recorded in the translations. A rule that fails is kept for export with its
     * definition id already switched to the main one.
     */
    private void saveDialogGroupRule(DbGroupRule proxyDefinitionRule, DbProxy dbProxy, List<DbDefinitionRule> groupRulesRejected) throws PssInternalException {
        boolean isValid = false;
        Integer mainDefinitionId = getMainId(DbGroupDefinition.class.getSimpleName(), proxyDefinitionRule.getDefinitionId());
        if(mainDefinitionId == null) {
            handleMissingEntity(false, proxyDefinitionRule.getDefinitionId(), DbGroupDefinition.class.getSimpleName(), proxyDefinitionRule.getId(), DbGroupRule.class.getSimpleName());
            return;
        }
        try {
            // Deleted rules skip validation and are always added, so their deleted state is
            // carried over.
            if(!proxyDefinitionRule.getDeleted()) {
                DbGroupDefinition group = DbGroupDefinition.loadById(mainDefinitionId, true);
                DbGroupDefinitions.validateRule(mainDefinitionId, dbProxy.getId(), group.getEntity(), group.getSource(), proxyDefinitionRule.getRule());
            }
            isValid = true;
        } catch (PssInternalException e) {
            // The definition id is rewritten before the rule is queued, so the exported file
            // refers to the definition as it exists here.
            proxyDefinitionRule.setDefinitionId(mainDefinitionId);
            groupRulesRejected.add(proxyDefinitionRule);
            MainLogger.getLogger().fine(e);
        }
        if(isValid) {
            DbGroupRule mainRule = new DbGroupRule(HsqldbSequence.getCounter(), true);          
            proxyDefinitionRule.clone(mainRule);
            mainRule.setDefinitionId(mainDefinitionId);
            mainRule.add();
            updateTranslations(mainRule, proxyDefinitionRule, dbProxy, DbGroupRule.class.getSimpleName());
        }        
    }

    /**
     * Creates the main copy under a new counter id after stamping the proxy definition with this
     * proxy's id. Unless the copy is deleted, it is renamed with setDefinitionName until
     * loadByName finds no clash. The proxy-to-main mapping and a translation are then recorded.
     */
    private void saveDialogGroupDef(DbGroupDefinition proxyDefinition, DbProxy dbProxy) throws PssInternalException {
        DbGroupDefinition mainDefinition = new DbGroupDefinition(HsqldbSequence.getCounter(), true);            
        proxyDefinition.setProxyId(dbProxy.getId());
        proxyDefinition.clone(mainDefinition);
        if (!mainDefinition.getDeleted()) {
            int counter = 0;
            // The first lookup uses the proxy's original name; later lookups use the renamed
            // copy's name, until no existing definition matches.
            for (DbGroupDefinition group = DbGroupDefinition.loadByName(proxyDefinition.getName(), false); group != null; group = DbGroupDefinition.loadByName(mainDefinition.getName(), false)) {
                counter = setDefinitionName(mainDefinition, dbProxy, counter);
            }
        }
        mainDefinition.add();
        saveMapping(proxyDefinition, mainDefinition);
        updateTranslations(mainDefinition, proxyDefinition, dbProxy, DbGroupDefinition.class.getSimpleName());
    }

    /**
     * Same flow as saveDialogGroupRule, but validation also uses the SLA definition's entity id,
     * technology code, type and RFC indicator.
     */
    private void saveDialogSlaRule(DbSlaRule dbDefinitionRule, DbProxy dbProxy, List<DbDefinitionRule> slaRulesRejected) throws PssInternalException {
        boolean isValid = false;
        Integer mainDefinitionId = getMainId(DbSlaDefinition.class.getSimpleName(), dbDefinitionRule.getDefinitionId());
        if(mainDefinitionId == null) {
            handleMissingEntity(false, dbDefinitionRule.getDefinitionId(), DbSlaDefinition.class.getSimpleName(), dbDefinitionRule.getId(), DbSlaRule.class.getSimpleName());
            return;
        }
        try {
            if(!dbDefinitionRule.getDeleted()) {
                DbSlaDefinition sla = DbSlaDefinition.loadById(mainDefinitionId, true);
                DbSlaDefinitions.validateRule(mainDefinitionId, dbProxy.getId(), sla.getEntityId(), sla.getTechnologyCode(), sla.getType(), sla.getRfcInd(), dbDefinitionRule.getRule());
            }
            isValid = true;
        } catch (PssInternalException e) {
            dbDefinitionRule.setDefinitionId(mainDefinitionId);
            slaRulesRejected.add(dbDefinitionRule);
            MainLogger.getLogger().fine(e);
        }
        if(isValid) {
            DbSlaRule rule = new DbSlaRule(HsqldbSequence.getCounter(), true);          
            dbDefinitionRule.clone(rule);
            rule.setDefinitionId(mainDefinitionId);
            rule.add();
            updateTranslations(rule, dbDefinitionRule, dbProxy, DbSlaRule.class.getSimpleName());
        } 
    }

    /**
     * Same flow as saveDialogGroupDef for SLA definitions: new counter id, proxy id stamped first,
     * rename on name clash unless deleted, then mapping and translation.
     */
    private void saveDialogSlaDef(DbSlaDefinition proxyDefinition, DbProxy dbProxy) throws PssInternalException {
        DbSlaDefinition mainDefinition = new DbSlaDefinition(HsqldbSequence.getCounter(), true);            
        proxyDefinition.setProxyId(dbProxy.getId());
        proxyDefinition.clone(mainDefinition);
        if (!mainDefinition.getDeleted()) {
            int counter = 0;
            for (DbSlaDefinition sla = DbSlaDefinition.loadByName(proxyDefinition.getName(), false); sla != null; sla = DbSlaDefinition.loadByName(mainDefinition.getName(), false)) {
                counter = setDefinitionName(mainDefinition, dbProxy, counter);
            }
        }                
        mainDefinition.add();
        saveMapping(proxyDefinition, mainDefinition);
        updateTranslations(mainDefinition, proxyDefinition, dbProxy, DbSlaDefinition.class.getSimpleName());
    }

    /**
     * Resolves one name clash. If the name does not contain the alias, " - alias" is appended and
     * counter is unchanged. If it does, the name is cut at the alias's first occurrence and
     * rebuilt as alias, " - " and the raised counter. With alias p1, Web becomes Web - p1, then
     * Web - p1 - 1, then Web - p1 - 2.
     */
    private int setDefinitionName(DbDefinition definition, DbProxy dbProxy, int counter) throws PssInternalException {
        String defName = definition.getName();
        String proxyAlias = dbProxy.getAlias();
        int indexOfAlias = defName.indexOf(dbProxy.getAlias());
        if(indexOfAlias != -1) {
            counter++;
            defName = defName.substring(0,indexOfAlias) + proxyAlias + " - " + String.valueOf(counter);
        } else {
            defName += " - " + dbProxy.getAlias();
        }
        definition.setName(defName);
        return counter;
    }

    /**
     * Same flow as the other rule saves; here validation checks the rule's start and end IP range
     * against the mapped location definition.
     */
    private void saveDialogLocationRule(DbLocationRule dbDefinitionRule, DbProxy dbProxy, List<DbDefinitionRule> locationRulesRejected) throws PssInternalException {
        boolean isValid = false;
        Integer mainDefinitionId = getMainId(DbLocationDefinition.class.getSimpleName(), dbDefinitionRule.getDefinitionId());
        if(mainDefinitionId == null) {
            handleMissingEntity(false, dbDefinitionRule.getDefinitionId(), DbLocationDefinition.class.getSimpleName(), dbDefinitionRule.getId(), DbLocationRule.class.getName());
            return;
        }
        try {
            if(!dbDefinitionRule.getDeleted()) {
                DbLocationDefinitions.validateIpRange(mainDefinitionId, dbProxy.getId(), dbDefinitionRule.getStartIp(), dbDefinitionRule.getEndIp(), dbDefinitionRule.getStartIpStr(), dbDefinitionRule.getEndIpStr());
            }
            isValid = true;
        } catch (PssInternalException e) {
            dbDefinitionRule.setDefinitionId(mainDefinitionId);
            locationRulesRejected.add(dbDefinitionRule);
            MainLogger.getLogger().fine(e);
        }
        if(isValid) {
            DbLocationRule rule = new DbLocationRule(HsqldbSequence.getCounter(), true);            
            dbDefinitionRule.clone(rule);
            rule.setDefinitionId(mainDefinitionId);
            rule.add();
            updateTranslations(rule, dbDefinitionRule, dbProxy, DbLocationRule.class.getSimpleName());
        }          
    }
    
    /**
     * Same flow as the other definition saves, written as a while loop: new counter id, proxy id
     * stamped, renamed while loadByName finds a clash, then mapping and translation.
     */
    private void saveDialogLocationDef(DbLocationDefinition proxyLocation, DbProxy dbProxy) throws PssInternalException {
        DbLocationDefinition mainDefinition = new DbLocationDefinition(HsqldbSequence.getCounter(), true);            
        proxyLocation.setProxyId(dbProxy.getId());
        proxyLocation.clone(mainDefinition);
        if (!mainDefinition.getDeleted()) {        
            DbLocationDefinition location = DbLocationDefinition.loadByName(proxyLocation.getName(), false);
            int counter = 0;
            while (location != null) {
                counter = setDefinitionName(mainDefinition, dbProxy, counter);
                location = DbLocationDefinition.loadByName(mainDefinition.getName(), false);
            }
        }
        mainDefinition.add();
        saveMapping(proxyLocation, mainDefinition);
        updateTranslations(mainDefinition, proxyLocation, dbProxy, DbLocationDefinition.class.getSimpleName());
    }
    
    /**
     * Clears the permission type and operation caches, because savePermissionType and
     * savePermissionOperation may have just added entries. Each collected role is then attached
     * through AttachRole and mapped to the role it produced. User-role links are written only
     * after all roles are mapped.
     */
    private void handleRolesDatabaseObjects(LinkedList<DbRole> proxyRoles, LinkedList<DbRolePermission> proxyRolesPermissions,
            LinkedList<DbUserRole> proxyUsersRoles, Map<Integer, DbUser> proxyUsers, DbProxy dbProxy) throws PssInternalException {
        MainLogger.getLogger().fine("starting roles attach...");
        PermissionTypes.clearCache();
        PermissionOperations.clearCache();
        for (DbRole proxyRole : proxyRoles) {
            AttachRole attachRole = new AttachRole(proxyRole, getProxyRolePermissions(proxyRole, proxyRolesPermissions),
                    getProxyRoleUsers(proxyRole, proxyUsersRoles), proxyUsers, dbProxy, this, m_versionInformation);
            attachRole.attach();
            // Records the role mapping that saveUsersRoles relies on.
            saveMapping(proxyRole, attachRole.getMainRole());
        }
        saveUsersRoles(proxyUsersRoles);
        MainLogger.getLogger().fine("roles attach done!");        
    }
    
    
    /**
     * Rewrites a role permission's context for this side. An instance or app-tier id other than *
     * is replaced by its main id, and the permission is dropped if that id is unmapped. An
     * environment name is replaced through m_environmentsNamesMapping. A proxy id other than *
     * becomes this proxy's id. It returns true when the rewritten key has been stored back into
     * the permission.
     */
    private boolean updateIdsInContext(DbRolePermission proxyRolePermission, DbProxy dbProxy) throws PssInternalException {
        String proxyContextString = proxyRolePermission.getContextString();

        // fix instance id
        PermissionResourceContext proxyContext = new PermissionResourceContext(proxyContextString);
        String proxyInstanceId = proxyContext.getInstanceIdContext();
        if(!proxyInstanceId.equals("*")) {
            // A throwaway DbInstance gives getMainId the class name and id it needs to build the
            // lookup key.
            Integer mainId = getMainId(new DbInstance(Integer.parseInt(proxyInstanceId), false));
            if(mainId == null) { 
                handleMissingEntity(false, Integer.parseInt(proxyInstanceId), DbInstance.class.getSimpleName(), proxyRolePermission.getKey(), DbRolePermission.class.getSimpleName());
                return false;
            }
            proxyContext.setInstanceContext(mainId.toString());
        }
        
        // fix app tier id
        String proxyApptierId = proxyContext.getApptierContextValue();
        if(!proxyApptierId.equals("*")) {
            Integer id = getMainId(new DbAppTier(Integer.parseInt(proxyApptierId), false));
            if(id == null) { 
                handleMissingEntity(false, Integer.parseInt(proxyApptierId), DbAppTier.class.getSimpleName(), proxyRolePermission.getKey(), DbRolePermission.class.getSimpleName());
                return false;
            }
            proxyContext.setApptierContext(id.toString());
        }        
        
        // fix environment
        String proxyEnvironmentContext = proxyContext.getEnvironmentNameContext();
        if(!proxyEnvironmentContext.equals("*")) {
            // This relies on the environments having been saved earlier in the list, because
            // getNewEnvironmentName fills this map as they are saved.
            proxyContext.setEnvironmentContext(m_environmentsNamesMapping.get(proxyEnvironmentContext));
        }
        
        // fix proxy id
        String proxyProxyId = proxyContext.getProxyContext();
        if(!proxyProxyId.equals("*")) {
            proxyContext.setProxyContext(String.valueOf(dbProxy.getId()));
        }
        
        proxyRolePermission.setContextString(proxyContext.getKey());
        
        return true;
    }

    /**
     * Returns the links whose role id equals the given role's id; the shared list is left
     * unchanged.
     */
    private LinkedList<DbUserRole> getProxyRoleUsers(DbRole proxyRole, LinkedList<DbUserRole> proxyUsersRoles) throws PssInternalException {
        LinkedList<DbUserRole> proxyRoleUsers = new LinkedList<>();
        for (DbUserRole proxyUserRole : proxyUsersRoles) {
            if (proxyUserRole.getRole().getId() == proxyRole.getId()) {
                proxyRoleUsers.add(proxyUserRole);
            }
        }
        return proxyRoleUsers;
    }

    /**
     * Each link is resolved to the main user and the main role through m_mapping and added only
     * when DbUserRole.load finds no existing pair, so duplicates are not created.
     */
    private void saveUsersRoles(LinkedList<DbUserRole> proxyUsersRoles) throws PssInternalException {
        for (DbUserRole proxyUserRole : proxyUsersRoles) {
            DbUser mainUser = DbUser.loadById(getMainId(proxyUserRole.getUser()), true);                        
            DbRole mainRole = DbRole.loadById(getMainId(proxyUserRole.getRole()), true);
            DbUserRole mainUserRole = DbUserRole.load(mainUser.getId(), mainRole.getId(), false);
            if(mainUserRole == null) {
                mainUserRole = new DbUserRole(mainUser, mainRole, true);
                mainUserRole.add();
            }
        }
    }

    /**
     * Moves the matching permissions out of the shared list, so each permission goes to at most
     * one role.
     */
    private LinkedList<DbRolePermission> getProxyRolePermissions(DbRole proxyRole, LinkedList<DbRolePermission> proxyRolesPermissions) 
        throws PssInternalException {
        LinkedList<DbRolePermission> proxyRolePermissions = new LinkedList<>();
        for (DbRolePermission proxyRolePermission : proxyRolesPermissions) {
            if (proxyRolePermission.getRole().getId() == proxyRole.getId()) {
                proxyRolePermissions.add(proxyRolePermission);
            }
        }
        proxyRolesPermissions.removeAll(proxyRolePermissions);
        return proxyRolePermissions;
    }

    /**
     * Matches users by name. A new user is created with the password converted back to I3Encrypt.
     * An existing user keeps its password unless this is a local snapshot. Either way the proxy id
     * is mapped to the main user.
     */
    private void saveUser(DbUser proxyUser) throws PssInternalException {
        DbUser mainUser = DbUser.loadByName(proxyUser.getName(), false);
        String clearPassword = new EncryptionMethodI3Internal().decrypt(proxyUser.getPassword());
        String encryptedPassword = new I3Encrypt().encrypt(clearPassword);
        if (mainUser == null) {
            mainUser = new DbUser(proxyUser.getName(), encryptedPassword);
            mainUser.add();
        } else if(m_isLocal) {
            mainUser.setPassword(encryptedPassword);
            mainUser.update();
        }
        saveMapping(proxyUser, mainUser);
    }

    /**
     * Matches by name, creates the operation only if it is absent, and maps the proxy id to
     * whichever record is used.
     */
    private void savePermissionOperation(DbPermissionOperation proxyPermissionOperation) throws PssInternalException {
        DbPermissionOperation mainPermissionOperation = DbPermissionOperation.loadByName(proxyPermissionOperation.getName(), false);
        if (mainPermissionOperation == null) {
            mainPermissionOperation = new DbPermissionOperation(proxyPermissionOperation.getName());
            mainPermissionOperation.add();
        }
        saveMapping(proxyPermissionOperation, mainPermissionOperation);
    }

    /**
     * Same match-or-create by name as savePermissionOperation, for permission types.
     */
    private void savePermissionType(DbPermissionType proxyPermissionType) throws PssInternalException {
        DbPermissionType mainPermissionType = DbPermissionType.loadByName(proxyPermissionType.getName(), false);
        if (mainPermissionType == null) {
            mainPermissionType = new DbPermissionType(proxyPermissionType.getName());
            mainPermissionType.add();
        }
        saveMapping(proxyPermissionType, mainPermissionType);
    }

    /**
     * Adds a margin of 10 to the floor and raises the counter only when it is not already above
     * the result. For example, a floor of 121 becomes 131; a counter at 200 is left alone, while a
     * counter at 100 is set to 131 through updateCounterInI3fpJvm.
     */
    private void handleSequence() throws PssInternalException {
        m_sequence += 10;
        if(HsqldbSequence.getCounter() > m_sequence) {
            return;
        }
        HsqldbSequence.updateCounterInI3fpJvm(m_sequence);
    }

    /**
     * Copies the server, binds it to this proxy, adds or updates it, and maps its id for the
     * instances, installations and updates that follow.
     */
    private void saveServer(DbServer proxyServer, DbProxy dbProxy) throws PssInternalException {
        DbServer mainServer = new DbServer();
        mainServer.copyProperties(proxyServer);
        mainServer.setProxy(dbProxy);
        mainServer.addOrUpdate();
        saveMapping(proxyServer, mainServer);
    }

    /**
     * Both the instance and the app tier are mandatory, so a missing mapping for either one
     * throws.
     */
    private void saveInstanceAppTier(DbInstanceAppTier proxyInstanceAppTier) throws PssInternalException {
        Integer mainInstanceId = getMainId(proxyInstanceAppTier.getInstance());
        if (mainInstanceId == null) {
            handleMissingEntity(true, proxyInstanceAppTier.getInstance().getId(), DbInstance.class.getSimpleName(), proxyInstanceAppTier.getAppTier().getId(), DbInstanceAppTier.class.getSimpleName());
            return;
        }
        DbInstance mainInstance = DbInstance.loadById(mainInstanceId, true);
        Integer mainAppTierId = getMainId(proxyInstanceAppTier.getAppTier());
        if (mainAppTierId == null) {
            handleMissingEntity(true, proxyInstanceAppTier.getAppTier().getId(), DbAppTier.class.getSimpleName(), proxyInstanceAppTier.getInstance().getId(), DbInstanceAppTier.class.getSimpleName());
            return;
        }
        DbAppTier mainAppTier = DbAppTier.loadById(mainAppTierId, true);
        new EntityInstanceAppTier(mainInstance, mainAppTier).add();
    }

    /**
     * The server is mandatory. The cluster is optional, and when present it is resolved through
     * m_mapping and passed to EntityInstanceAppTier.handleCluster before the instance is added,
     * mapped and recorded in the translations.
     */
    private void saveInstance(DbInstance proxyInstance, DbProxy dbProxy) throws PssInternalException {
        DbInstance mainInstance = new DbInstance();
        mainInstance.copyProperties(proxyInstance);
        Integer mainServerId = getMainId(proxyInstance.getServer());
        if (mainServerId == null) {
            handleMissingEntity(true, proxyInstance.getServer().getId(), DbServer.class.getSimpleName(), proxyInstance.getId(), DbInstance.class.getSimpleName());
            return;
        }
        DbServer mainServer = DbServer.loadById(mainServerId, true);
        mainInstance.setServer(mainServer);
        if (proxyInstance.getCluster() == null) {
            mainInstance.setCluster(null);
        } else {
            DbCluster dbCluster = DbCluster.loadById(getMainId(proxyInstance.getCluster()), true);
            mainInstance.setCluster(dbCluster);
            EntityInstanceAppTier.handleCluster(dbCluster);
        }
        mainInstance.add();
        saveMapping(proxyInstance, mainInstance);
        updateTranslations(mainInstance, proxyInstance, dbProxy, DbInstance.class.getSimpleName());
    }

    /**
     * The instance is optional: an unmapped instance is logged and the record skipped. The proxy
     * object's instance is switched to the main one before copyProperties, so the added record
     * refers to the instance here.
     */
    private void saveInstanceSlaAvailability(DbInstanceSlaAvailability proxyAvailability, DbProxy dbProxy) 
        throws PssInternalException {
        
        DbInstanceSlaAvailability mainInstanceSla = new DbInstanceSlaAvailability();
        Integer mainInstanceId = getMainId(proxyAvailability.getInstance());
        if(mainInstanceId == null) {
            handleMissingEntity(false, proxyAvailability.getInstance().getId(), 
                    DbInstance.class.getSimpleName(), proxyAvailability.getId(), DbInstanceSlaAvailability.class.getSimpleName());
            return;
        }
        DbInstance mainInstance = DbInstance.loadById(mainInstanceId, true);
        proxyAvailability.setInstance(mainInstance);
        
        mainInstanceSla.copyProperties(proxyAvailability);
        mainInstanceSla.add();
        
    }
    
    /**
     * Stores one translated-id record pairing the main id with the proxy id under the given entity
     * type name.
     */
    private void updateTranslations(DatabaseObjectKeyInteger mainObject, DatabaseObjectKeyInteger proxyObject, DbProxy dbProxy, String entityType) throws PssInternalException {
        DbProxyTranslatedId dbProxyTranslatedId = new DbProxyTranslatedId(dbProxy, mainObject.getId(), entityType, true);
        dbProxyTranslatedId.setIdProxy(proxyObject.getId());
        dbProxyTranslatedId.add();
    }

    /**
     * Skips the proxy's own main-type installation, so it gets no mapping. The server is
     * mandatory. A self-focal installation becomes focal-less here; any other installation needs
     * its focal already mapped, which the two-pass load order guarantees. addIncludingTimes then
     * stores the copy, which is mapped and recorded in the translations.
     */
    private void saveInstallation(DbInstallation proxyInstallation, DbProxy dbProxy) throws PssInternalException {
        if(RegisteredProductInfrastructure.INSTALLATION_MAIN.equals(proxyInstallation.getType().getCode())) {
            // proxy main installation not taken in main
            return;
        }
        DbInstallation mainInstallation = new DbInstallation();
        mainInstallation.copyProperties(proxyInstallation);
        Integer mainServerId  = getMainId(proxyInstallation.getServer());
        if (mainServerId == null) {
            handleMissingEntity(true, proxyInstallation.getServer().getId(), DbServer.class.getSimpleName(), proxyInstallation.getId(), DbInstallation.class.getSimpleName());
            return;
        }
        DbServer mainServer = DbServer.loadById(mainServerId, true);
        mainInstallation.setServer(mainServer);
        if (proxyInstallation.getId() == proxyInstallation.getFocal().getId()) {
            mainInstallation.setFocal(null);
        } else {
            Integer mainFocal = getMainId(proxyInstallation.getFocal());
            if (mainFocal == null) {
                handleMissingEntity(true, proxyInstallation.getFocal().getId(), DbInstallation.class.getSimpleName(), proxyInstallation.getId(), DbInstallation.class.getSimpleName());
                return;
            }
            DbInstallation focal = DbInstallation.loadById(mainFocal, true);
            mainInstallation.setFocal(focal);
        }
        mainInstallation.addIncludingTimes();
        saveMapping(proxyInstallation, mainInstallation);
        updateTranslations(mainInstallation, proxyInstallation, dbProxy, DbInstallation.class.getSimpleName());
    }

    /**
     * Copies the cluster, binds it to this proxy, adds or updates it, and maps its id for the
     * instances and cluster links that follow.
     */
    private void saveCluster(DbCluster proxyCluster, DbProxy dbProxy) throws PssInternalException {
        DbCluster mainCluster = new DbCluster();
        mainCluster.copyProperties(proxyCluster);
        mainCluster.setProxy(dbProxy);
        mainCluster.addOrUpdate();
        saveMapping(proxyCluster, mainCluster);
    }

    /**
     * Both the server and the cluster are mandatory; the link is written with addOrUpdate.
     */
    private void saveClusterServer(DbClusterServer proxyClusterServer) throws PssInternalException {
        Integer mainServerId = getMainId(proxyClusterServer.getServer());
        if (mainServerId == null) {
            handleMissingEntity(true, proxyClusterServer.getServer().getId(), DbServer.class.getSimpleName(), proxyClusterServer.getCluster().getId(), DbClusterServer.class.getSimpleName());
            return;
        }
        DbServer mainServer = DbServer.loadById(mainServerId, true);
        Integer mainClusterId = getMainId(proxyClusterServer.getCluster());
        if (mainClusterId == null) {
            handleMissingEntity(true, proxyClusterServer.getCluster().getId(), DbCluster.class.getSimpleName(), proxyClusterServer.getServer().getId(), DbClusterServer.class.getSimpleName());
            return;
        }
        DbCluster mainCluster = DbCluster.loadById(mainClusterId, true);
        DbClusterServer mainClusterServer = new DbClusterServer(mainServer, mainCluster, true);
        mainClusterServer.addOrUpdate();
    }

    /**
     * Gives the copy a clash-free name, sets its original id from the id it holds after
     * copyProperties and before add, binds it to this proxy, and maps its id for the app tiers and
     * connections that follow.
     */
    private void saveEnvironment(DbEnvironment proxyEnvironment, DbProxy dbProxy) throws PssInternalException {
        DbEnvironment mainEnvironment = new DbEnvironment();
        mainEnvironment.copyProperties(proxyEnvironment);
        mainEnvironment.setName(getNewEnvironmentName(proxyEnvironment, dbProxy));
        mainEnvironment.setOriginalId(mainEnvironment.getId());
        mainEnvironment.setProxy(dbProxy);
        mainEnvironment.add();
        saveMapping(proxyEnvironment, mainEnvironment);
    }
    
    /**
     * A local snapshot keeps the name. Otherwise, while a system environment of that name exists,
     * the name becomes the original, an underscore and the alias after EnhancedString.replaceAll,
     * with _1, _2 and so on added on later tries. For example, HR with alias p1 tries HR_p1, then
     * HR_p1_1. The chosen name is stored in m_environmentsNamesMapping.
     */
    private String getNewEnvironmentName(DbEnvironment proxyEnvironment, DbProxy dbProxy) throws PssInternalException {
        String name = proxyEnvironment.getName();
        if(m_isLocal) {
            m_environmentsNamesMapping.put(name, name);
            return name;
        }
        Integer sequence = null;
        String useProxyAlias = new EnhancedString(dbProxy.getAlias()).replaceAll(".", "_");
        DbEnvironment existingEnvironment = DbEnvironment.loadSystemEnvironmentByName(name, false);
        while(existingEnvironment != null) {
            name = proxyEnvironment.getName() + "_" + useProxyAlias;
            if(sequence == null) {
                sequence = 0;
            } else {
                sequence += 1;
                name += "_" + sequence;
            }
            existingEnvironment = DbEnvironment.loadSystemEnvironmentByName(name, false);
        }
        m_environmentsNamesMapping.put(proxyEnvironment.getName(), name);
        return name;
    }

    /**
     * The environment is optional: an unmapped environment logs the miss and skips the tier, so no
     * mapping is recorded for it.
     */
    private void saveAppTier(DbAppTier proxyAppTier) throws PssInternalException {
        DbAppTier mainAppTier = new DbAppTier();
        mainAppTier.copyProperties(proxyAppTier);
        Integer mainEnvironmentId = getMainId(proxyAppTier.getEnvironment());
        if (mainEnvironmentId == null) {
            handleMissingEntity(false, proxyAppTier.getEnvironment().getId(), DbEnvironment.class.getSimpleName(), proxyAppTier.getId(), DbAppTier.class.getName());
            return;
        }
        DbEnvironment mainEnvironment = DbEnvironment.loadById(mainEnvironmentId, true);
        mainAppTier.setEnvironment(mainEnvironment);
        mainAppTier.add();
        saveMapping(proxyAppTier, mainAppTier);
    }

    /**
     * Re-creates the add-on under this proxy, passing the product, framework product and framework
     * installation as they came from the proxy object, without any id translation.
     */
    private void saveProductAddOn(DbProductAddOn proxydbProductAddOn, DbProxy dbProxy) throws PssInternalException {
        DbProductAddOn dbProductAddOn = new DbProductAddOn(dbProxy, proxydbProductAddOn.getProduct(), 
                proxydbProductAddOn.getFrameworkProduct(), proxydbProductAddOn.getFrameworkInstallation(), true);        
        dbProductAddOn.add();
    }

    /**
     * Producer and consumer are both optional; if either is unmapped, the connection is logged and
     * skipped.
     */
    private void saveEnvironmentsConnection(DbEnvironmentsConnection proxyEnvironmentsConnection, DbProxy dbProxy) throws PssInternalException {
        Integer mainProducerId = getMainId(proxyEnvironmentsConnection.getProducer());
        if (mainProducerId == null) {
            handleMissingEntity(false, proxyEnvironmentsConnection.getProducer().getId(), DbEnvironment.class.getSimpleName(), proxyEnvironmentsConnection.getConsumer().getId(), DbEnvironmentsConnection.class.getSimpleName());
            return;
        }
        Integer mainConsumerId = getMainId(proxyEnvironmentsConnection.getConsumer());
        if (mainConsumerId == null) {
            handleMissingEntity(false, proxyEnvironmentsConnection.getConsumer().getId(), DbEnvironment.class.getSimpleName(), proxyEnvironmentsConnection.getProducer().getId(), DbEnvironmentsConnection.class.getSimpleName());
            return;
        }
        DbEnvironmentsConnection mainEnvironmentsConnection = new DbEnvironmentsConnection(
                DbEnvironment.loadById(mainProducerId, true), DbEnvironment.loadById(mainConsumerId, true), true);
        mainEnvironmentsConnection.add();
    }

    /**
     * Installation and instance are both mandatory, so a missing mapping throws.
     */
    private void saveInstanceInstallation(DbInstanceInstallation proxyInstanceInstallation) throws PssInternalException {
        Integer mainInstallationId = getMainId(proxyInstanceInstallation.getInstallation());
        if (mainInstallationId == null) {
            handleMissingEntity(true, proxyInstanceInstallation.getInstallation().getId(), DbInstallation.class.getSimpleName(), proxyInstanceInstallation.getInstance().getId(), DbInstanceInstallation.class.getSimpleName());
            return;
        }
        DbInstallation mainInstallation = DbInstallation.loadById(mainInstallationId, true);
        Integer mainInstanceId = getMainId(proxyInstanceInstallation.getInstance());
        if (mainInstanceId == null) {
            handleMissingEntity(true, proxyInstanceInstallation.getInstance().getId(), DbInstance.class.getSimpleName(), proxyInstanceInstallation.getInstallation().getId(), DbInstanceInstallation.class.getSimpleName());
            return;
        }
        DbInstance mainInstance = DbInstance.loadById(mainInstanceId, true);
        DbInstanceInstallation mainInstanceInstallation = new DbInstanceInstallation(mainInstance, mainInstallation, true);
        mainInstanceInstallation.add();
    }
    
    /**
     * Consumer and producer are both optional; if either is unmapped, the connection is logged and
     * skipped.
     */
    private void saveApptiersConnection(DbApptiersConnection proxyApptiersConnection) throws PssInternalException {
        Integer mainConsumerId = getMainId(proxyApptiersConnection.getConsumer());
        if (mainConsumerId == null) {
            handleMissingEntity(false, proxyApptiersConnection.getConsumer().getId(), DbAppTier.class.getSimpleName(), proxyApptiersConnection.getProducer().getId(), DbApptiersConnection.class.getSimpleName());
            return;
        }
        DbAppTier mainConsumer = DbAppTier.loadById(mainConsumerId, true);        
        Integer mainProducerId = getMainId(proxyApptiersConnection.getProducer());
        if (mainProducerId == null) {
            handleMissingEntity(false, proxyApptiersConnection.getProducer().getId(), DbAppTier.class.getSimpleName(), proxyApptiersConnection.getConsumer().getId(), DbApptiersConnection.class.getSimpleName());
            return;
        }
        DbAppTier mainProducer = DbAppTier.loadById(mainProducerId, true);        
        new DbApptiersConnection(mainConsumer, mainProducer, true).add();
    }    
    
    /**
     * The installation is optional: an unmapped installation logs the miss and skips the item. An
     * instance is translated only when the proxy item has one, and if that instance is unmapped
     * the item is skipped too.
     */
    private void saveActionItem(DbActionItem proxyActionItem) throws PssInternalException {
        DbActionItem mainActionItem = new DbActionItem();
        mainActionItem.copyProperties(proxyActionItem);        
        Integer mainInstallaionId = getMainId(proxyActionItem.getInstallation());
        if (mainInstallaionId == null) {
            handleMissingEntity(false, proxyActionItem.getInstallation().getId(), DbInstallation.class.getSimpleName(), proxyActionItem.getId(), DbActionItem.class.getSimpleName());
            return;
        }
        mainActionItem.setInstallation(DbInstallation.loadById(mainInstallaionId, true));
        if (proxyActionItem.getInstance() != null) {
            Integer mainInstanceId = getMainId(proxyActionItem.getInstance());
            if (mainInstanceId == null) {
                handleMissingEntity(false, proxyActionItem.getInstance().getId(), DbInstance.class.getSimpleName(), proxyActionItem.getId(), DbActionItem.class.getSimpleName());
                return;
            }
            mainActionItem.setInstance(DbInstance.loadById(mainInstanceId, true));
        }
        mainActionItem.add();
    }
 
    /**
     * The server is optional. setServer runs after copyProperties so the stored update points at
     * the main server while keeping the proxy's update id; addIncludingTimes then stores it.
     */
    private void saveUpdate(DbUpdate proxyUpdate) throws PssInternalException {
        Integer mainServerId = getMainId(proxyUpdate.getServer());
        if (mainServerId == null) {
            handleMissingEntity(false, proxyUpdate.getServer().getId(), DbServer.class.getSimpleName(), proxyUpdate.getUpdateId(), DbUpdate.class.getSimpleName());
            return;
        }
        DbServer mainServer = DbServer.loadById(mainServerId, true);
        DbUpdate mainUpdate = new DbUpdate(mainServer, proxyUpdate.getUpdateId(), true);
        mainUpdate.copyProperties(proxyUpdate);
        mainUpdate.setServer(mainServer);
        mainUpdate.addIncludingTimes();
    }
    
    /**
     * Same as saveUpdate, but the record is stored with add.
     */
    private void saveUpdateRequired(DbUpdateRequired proxyUpdateRequired) throws PssInternalException {
        Integer mainServerId = getMainId(proxyUpdateRequired.getServer());
        if (mainServerId == null) {
            handleMissingEntity(false, proxyUpdateRequired.getServer().getId(), DbServer.class.getSimpleName(), proxyUpdateRequired.getUpdateId(), DbUpdateRequired.class.getSimpleName());
            return;
        }
        DbServer mainServer = DbServer.loadById(mainServerId, true);
        DbUpdateRequired mainUpdateRequired = new DbUpdateRequired(mainServer, proxyUpdateRequired.getUpdateId(), true);
        mainUpdateRequired.copyProperties(proxyUpdateRequired);
        mainUpdateRequired.setServer(mainServer);
        mainUpdateRequired.add();
    }
    
    /**
     * Copies every property from the proxy license and adds or updates it; no ids are translated.
     */
    private void saveLicense(DbLicense proxyLicense) throws PssInternalException {
        DbLicense mainLicense = new DbLicense("dummy", true);
        mainLicense.copyProperties(proxyLicense);        
        mainLicense.addOrUpdate();
    }

    /**
     * Keyed by the technology code and written with addOrUpdate, so an existing code is updated
     * rather than duplicated.
     */
    private void saveTechnology(DbTechnology proxyTechnology) throws PssInternalException {
        DbTechnology mainTechnology = new DbTechnology(proxyTechnology.getCode(), true);
        mainTechnology.copyProperties(proxyTechnology);        
        mainTechnology.addOrUpdate();        
    }

    /**
     * Keyed by installation code and written with addOrUpdate.
     */
    private void saveInstallationType(DbInstallationType proxyInstallationType) throws PssInternalException {
        DbInstallationType mainInstallationType = new DbInstallationType(proxyInstallationType.getInstallationCode(), true);
        mainInstallationType.copyProperties(proxyInstallationType);        
        mainInstallationType.addOrUpdate();          
    }    
    
    /**
     * Keyed by product and installation type and written with addOrUpdate.
     */
    private void saveProductInstallationType(DbProductInstallationType proxyProductInstallationType) 
            throws PssInternalException {
        DbProductInstallationType mainProductInstallationType = new DbProductInstallationType(proxyProductInstallationType.getProduct(), 
                proxyProductInstallationType.getInstallationType(), true);
        mainProductInstallationType.copyProperties(proxyProductInstallationType);        
        mainProductInstallationType.addOrUpdate();         
    }     
    
    /**
     * The instance is optional; if it is unmapped, the rule is logged and skipped.
     */
    private void saveDowntimeRule(DbDowntimeRule proxyDowntimeRule) throws PssInternalException {
        DbDowntimeRule mainDowntimeRule = new DbDowntimeRule();
        mainDowntimeRule.copyProperties(proxyDowntimeRule);
        Integer mainInstanceId = getMainId(proxyDowntimeRule.getInstance());
        if (mainInstanceId == null) {
            handleMissingEntity(false, proxyDowntimeRule.getInstance().getId(), DbInstance.class.getSimpleName(), proxyDowntimeRule.getId(), DbDowntimeRule.class.getSimpleName());
            return;
        }
        mainDowntimeRule.setInstance(DbInstance.loadById(mainInstanceId, true));
        mainDowntimeRule.add();
    }

    /**
     * The major and minor instances are both mandatory, so a missing mapping for either one
     * throws.
     */
    private void saveInstanceDependency(DbInstanceDependency proxyInstanceDependency) throws PssInternalException {
        Integer majorInstanceId = getMainId(proxyInstanceDependency.getMajorInstance());
        if (majorInstanceId == null) {
            handleMissingEntity(true, proxyInstanceDependency.getMajorInstance().getId(), DbInstance.class.getSimpleName(), proxyInstanceDependency.getMinorInstance().getId(), DbInstanceDependency.class.getSimpleName());
            return;
        }
        DbInstance majorInstance = DbInstance.loadById(majorInstanceId, true);
        Integer minorInstanceId = getMainId(proxyInstanceDependency.getMinorInstance());
        if (minorInstanceId == null) {
            handleMissingEntity(true, proxyInstanceDependency.getMinorInstance().getId(), DbInstance.class.getSimpleName(), proxyInstanceDependency.getMajorInstance().getId(), DbInstanceDependency.class.getSimpleName());
            return;
        }
        DbInstance minorInstance = DbInstance.loadById(minorInstanceId, true);
        DbInstanceDependency mainInstanceDependency = new DbInstanceDependency(majorInstance, minorInstance, true);
        mainInstanceDependency.add();
    }

    /**
     * Stores the key built from the normalised class name and the proxy id, mapped to the main id.
     * A second save of the same proxy record replaces the earlier entry.
     */
    private void saveMapping(DatabaseObjectKeyInteger proxy, DatabaseObjectKeyInteger main) throws PssInternalException {
        m_mapping.put(getSimpleNameFixed(proxy.getClass().getSimpleName()) + "_" + proxy.getId(), main.getId());
    }

    /**
     * Public so callers outside this class, such as AttachRole which receives this instance, can
     * translate ids; it returns null for anything not saved yet.
     */
    public Integer getMainId(DatabaseObjectKeyInteger proxy) throws PssInternalException {
        return getMainId(proxy.getClass().getSimpleName(), proxy.getId());
    }

    /**
     * Removes the 'Enhanced' part of a class name and lower-cases it, so that
     * Enhanced classes and their base classes map to the same key.
     */
    public String getSimpleNameFixed(String name) throws PssInternalException {
        // For example, EnhancedDbInstanceApptier becomes dbinstanceapptier, the same key as
        // DbInstanceAppTier once both are lower-cased, so the enhanced and plain objects share
        // mappings.
        name = new EnhancedString(name).replaceAll("Enhanced", "");
        name = EnhancedString.lower(name);
        return name;
    }

    /**
     * Uses the same key form as saveMapping: the normalised class name, an underscore and the
     * proxy id.
     */
    private Integer getMainId(String className, Integer proxyId) throws PssInternalException {
        return m_mapping.get(getSimpleNameFixed(className) + "_" + proxyId);
    }

    /**
     * Same as the three-argument form, with technologies kept.
     */
    public static void cleanProxySettings(DbProxy dbProxy, boolean deleteActionItems) throws PssInternalException {
        cleanProxySettings(dbProxy, deleteActionItems, false);
    }
    
    /**
     * Non-critical items go first: URL groups, add-ons, role permissions, rules and definitions.
     * Critical items follow: environments, servers and translated ids.
     */
    public static void cleanProxySettings(DbProxy dbProxy, boolean deleteActionItems, boolean deleteTechnologies) throws PssInternalException {
        cleanNonCriticalItems(dbProxy, deleteTechnologies);
        cleanCriticalItems(dbProxy, deleteActionItems);
    }
    
    /**
     * Each environment and each server is removed through its own cleanProxySettings overload,
     * which deletes dependants first. The translated ids go last.
     */
    private static void cleanCriticalItems(DbProxy dbProxy, boolean deleteActionItems) throws PssInternalException {
        for (EnhancedDbEnvironment dbEnvironment : DbEnvironments.loadByProxy(dbProxy).getList()) {
            cleanProxySettings(dbEnvironment);
        }
        for (DbServer dbServer : DbServers.loadByProxy(dbProxy, false, true)) {
            cleanProxySettings(dbServer, deleteActionItems);
        }
        for (DbProxyTranslatedId dbProxyTranslatedId : DbProxyTranslatedIds.loadByProxy(dbProxy).getList()) {
            dbProxyTranslatedId.delete(false);
        }
    }
    
    /**
     * Definitions are deleted after their rules, and records already marked deleted are skipped.
     * It ends by clearing the SLA definitions under DbProxy id -99 and running the dashboard cache
     * query for this proxy.
     */
    private static void cleanNonCriticalItems(DbProxy dbProxy, boolean deleteTechnologies) throws PssInternalException {
        for (DbUrlGroup dbUrlGroup : DbUrlGroups.loadByProxy(dbProxy).getList()) {
            dbUrlGroup.delete();
        }
        for (DbProductAddOn dbProductAddOn : DbProductAddOns.loadByProxy(dbProxy).getList()) {
            dbProductAddOn.delete();
        }
        // Collects the roles that lost a permission tied to this proxy, so each is checked once
        // after all permissions have been processed.
        Set<Integer> roleIdsToDelete = new HashSet<>();
        for (DbRolePermission dbRolePermission : DbRolesPermissions.loadAll().getList()) {
            cleanProxySettings(dbRolePermission, dbProxy, roleIdsToDelete);
        }
        // A role is deleted, together with its user links first, only when shouldDeleteRole
        // accepts its remaining permissions.
        for(Integer roleId : roleIdsToDelete) {
            DbRolesPermissions dbRolePermission = DbRolesPermissions.loadByRoleId(roleId);
            if(shouldDeleteRole(dbRolePermission)) {
                for(DbUserRole userRole : DbUsersRoles.loadByRole(roleId).getList()) {
                    userRole.delete();
                }
                DbRole.loadById(roleId, true).delete();
            }            
        }
        for (DbLocationRule dbLocationRule : DbLocationRules.loadByProxy(dbProxy).getList()) {
            if(dbLocationRule.getDeleted()) {
                continue;
            }
            dbLocationRule.delete();
        }
        for (DbSlaRule dbSlaRule : DbSlaRules.loadByProxy(dbProxy).getList()) {
            if(dbSlaRule.getDeleted()) {
                continue;
            }
            dbSlaRule.delete();
        }
        for (DbGroupRule dbGroupRule : DbGroupRules.loadByProxy(dbProxy)) {
            if(dbGroupRule.getDeleted()) {
                continue;
            }
            dbGroupRule.delete();
        }
        for (DbLocationDefinition dbLocation : DbLocationDefinitions.loadByProxy(dbProxy).getList()) {
            if(dbLocation.getDeleted()) {
                continue;
            }
            dbLocation.delete();
        }
        for (DbSlaDefinition dbSla : DbSlaDefinitions.loadByProxy(dbProxy).getList()) {
            if(dbSla.getDeleted()) {
                continue;
            }
            dbSla.delete();
        }
        for (DbGroupDefinition dbGroup : DbGroupDefinitions.loadByProxy(dbProxy).getList()) {
            if(dbGroup.getDeleted()) {
                continue;
            }
            dbGroup.delete();
        }
        
        // Runs only when the three-argument cleanProxySettings was called with deleteTechnologies
        // set to true.
        if(deleteTechnologies) {
            cleanTechnologyAndInstallationType();
        }
        
        clearDefaultSlaDefDummyProxy();
        clearDashboardProcessesCache(dbProxy.getId()); 
    }
    
    /**
     * Deletes every technology, installation type and product installation type, whichever proxy
     * they came from.
     */
    private static void cleanTechnologyAndInstallationType() throws PssInternalException {
        for (DbTechnology dbTechnology : DbTechnologies.loadAll().getList()) {
            dbTechnology.delete();
        }
        for (DbInstallationType dbInstallationType : DbInstallationTypes.loadAll().getList()) {
            dbInstallationType.delete();
        }
        for (DbProductInstallationType dbProductInstallationType : DbProductInstallationTypes.loadAll().getList()) {
            dbProductInstallationType.delete();
        }        
    }
    
    /**
     * Deletes all roles, permissions, user links and users, every rule and definition not already
     * deleted, and all group definitions loaded with loadAll(false), for every proxy.
     */
    protected static void clearProxyMainSettings() throws PssInternalException {
        for (DbRolePermission dbRolePermission : DbRolesPermissions.loadAll().getList()) {
            dbRolePermission.delete();
        }
        for (DbRole dbRole : DbRoles.loadAll().getList()) {
            dbRole.delete();
        }
        for (DbUserRole dbUserRole : DbUsersRoles.loadAll().getList()) {
            dbUserRole.delete();
        }
        for (DbUser dbUser : DbUsers.loadAll().getList()) {
            dbUser.delete();
        }        
        for (DbLocationRule dbLocationRule : DbLocationRules.loadAll().getList()) {
            if(dbLocationRule.getDeleted()) {
                continue;
            }
            dbLocationRule.delete();
        }
        for (DbSlaRule dbSlaRule : DbSlaRules.loadAll().getList()) {
            if(dbSlaRule.getDeleted()) {
                continue;
            }
            dbSlaRule.delete();
        }
        for (DbGroupRule dbGroupRule : DbGroupRules.loadAll()) {
            if(dbGroupRule.getDeleted()) {
                continue;
            }
            dbGroupRule.delete();
        }
        for (DbLocationDefinition dbLocation : DbLocationDefinitions.loadAll().getList()) {
            if(dbLocation.getDeleted()) {
                continue;
            }
            dbLocation.delete();
        }
        for (DbSlaDefinition dbSla : DbSlaDefinitions.loadAll().getList()) {
            if(dbSla.getDeleted()) {
                continue;
            }
            dbSla.delete();
        }
        for (DbGroupDefinition dbGroup : DbGroupDefinitions.loadAll(false).getList()) {
            dbGroup.delete();
        }
    }
    
    /**
     * True when the role has no permissions left, or exactly one whose type name equals
     * PermissionTypes.BASIC; two or more permissions keep the role.
     */
    private static boolean shouldDeleteRole(DbRolesPermissions dbRolePermission) throws PssInternalException {
        List<DbRolePermission> dbRolePermissionsList = dbRolePermission.getList();
        if(dbRolePermissionsList.size() == 0) {
            return true;
        }
        if(dbRolePermissionsList.size() == 1) {
            DbRolePermission rolePermission = dbRolePermissionsList.get(0);
            if(rolePermission.getPermissionType().getName().equals(PermissionTypes.BASIC.getValue())) {
                return true;
            }
        }
        return false;
    }    
    
    /**
     * Builds an I3DbQuery for DetachProxyFromCache from in_dashboard.xml with PROXY_ID set to the
     * proxy's id; the query object is not kept.
     */
    private static void clearDashboardProcessesCache(int proxyId) throws PssInternalException {
        Parameters queryParameters = new Parameters();
        queryParameters.setParameter("PROXY_ID", proxyId);
        new I3DbQuery("DetachProxyFromCache", "in_dashboard.xml", queryParameters);        
    }
    
    /**
     * Deletes the non-deleted SLA definitions stored under a DbProxy with id -99, marked as a
     * dummy object for the lookup.
     */
    private static void clearDefaultSlaDefDummyProxy() throws PssInternalException {
        DbProxy dummyProxy = new DbProxy(-99, false);
        dummyProxy.setDummyObject(true);
        for (DbSlaDefinition dbSla : DbSlaDefinitions.loadByProxy(dummyProxy).getList()) {
            if(dbSla.getDeleted()) {
                continue;
            }
            dbSla.delete();
        }
    }
    
    /**
     * Deletes the permission only when its context's proxy value equals this proxy's id as text;
     * wildcard contexts do not match. The role id is recorded so the caller can review the role.
     */
    private static void cleanProxySettings(DbRolePermission dbRolePermission, DbProxy dbProxy, Set<Integer> roleIdsToDelete) throws PssInternalException {
        PermissionResourceContext context = new PermissionResourceContext(dbRolePermission.getContextString());
        if (context.getProxyContext().equals(Integer.toString(dbProxy.getId()))) {
            roleIdsToDelete.add(dbRolePermission.getRole().getId());
            dbRolePermission.delete();
        }
    }

    /**
     * Deletes in this order: instances and their dependants, installations with their action items
     * when asked, updates, required updates, cluster links, and finally the server.
     */
    private static void cleanProxySettings(DbServer dbServer, boolean deleteActionItems) throws PssInternalException {
        for (DbInstance dbInstance : dbServer.getInstances(true)) {
            cleanProxySettings(dbInstance);
        }
        for (DbInstallation dbInstallation : dbServer.getInstallations(true)) {
            if (deleteActionItems) {
                for (DbActionItem dbActionItem : DbActionItems.loadByInstallation(dbInstallation)) {
                    dbActionItem.delete();
                }
            }
            dbInstallation.deleteNoUpdateCache();
        }
        for (DbUpdate dbUpdate : DbUpdates.loadByServerSortedByTimeStartingFromNewest(dbServer)) {
            dbUpdate.delete();
        }
        for (DbUpdateRequired dbUpdateRequired : DbUpdatesRequired.loadByServer(dbServer)) {
            dbUpdateRequired.delete();
        }
        for (DbClusterServer dbClusterServer : DbClusterServers.loadByServer(dbServer)) {
            dbClusterServer.delete();
        }
        dbServer.delete();
    }

    /**
     * For each app tier, removes instance links and both directions of tier connections before the
     * tier itself. It then removes the environment's correlation connections before deleting the
     * environment.
     */
    @SuppressWarnings("unchecked")
    private static void cleanProxySettings(DbEnvironment dbEnvironment) throws PssInternalException {
        for (DbAppTier dbAppTier : dbEnvironment.getAppTiersSorted()) {
            for (DbInstanceAppTier dbInstanceAppTier : dbAppTier.getInstanceAppTiers()) {
                dbInstanceAppTier.delete();
            }
            for (DbApptiersConnection dbApptiersConnection : DbApptiersConnections.loadByConsumer(dbAppTier).getList()) {
                dbApptiersConnection.delete();
            }
            for (DbApptiersConnection dbApptiersConnection : DbApptiersConnections.loadByProducer(dbAppTier).getList()) {
                dbApptiersConnection.delete();
            }
            dbAppTier.delete();
        }
        CorrelationPeopleSoftOrTuxedo.removeEnvironmentConnections(dbEnvironment, true, true, false);
        dbEnvironment.delete();
    }

    /**
     * Removes every record that references the instance before deleting it.
     */
    private static void cleanProxySettings(DbInstance dbInstance) throws PssInternalException {
        for (DbInstanceInstallation dbInstanceInstallation : dbInstance.getInstanceInstallations(true)) {
            dbInstanceInstallation.delete();
        }
        for (DbInstanceDependency dbInstanceDependency : dbInstance.getDependentMajorInstances()) {
            dbInstanceDependency.delete();
        }
        for (DbInstanceDependency dbInstanceDependency : dbInstance.getDependentMinorInstances()) {
            dbInstanceDependency.delete();
        }
        for (DbDowntimeRule dbDowntimeRule : DbDowntimeRules.loadByInstance(dbInstance)) {
            dbDowntimeRule.delete();
        }
        DbInstanceSlaAvailability dbInstanceSlaAvailability = DbInstanceSlaAvailability.loadByInstance(dbInstance, false);
        if (dbInstanceSlaAvailability != null) {
            dbInstanceSlaAvailability.delete();
        }
        for (DbInstanceAppTier dbInstanceAppTier : DbInstanceAppTiers.loadByInstanceIncludingUsersSpecific(dbInstance)) {
            dbInstanceAppTier.delete();
        }
        // The cluster is read before the instance is deleted and is removed only when no instances
        // remain in it.
        DbCluster dbCluster = dbInstance.getCluster();
        dbInstance.delete();
        if (dbCluster != null && dbCluster.getInstances(true).size() == 0) {
            dbCluster.delete();
        }
    }
    
    /**
     * Acts only when the snapshot reported dormant use: it marks the dormant feature as used and
     * raises its action item.
     */
    public void handleDormant(ActionItems mItems) throws PssInternalException {
        if(!m_dormantUsed) {
            return;
        }
        DormantActionItem.markUsed();
        DormantActionItem.createActionItem();
    }
    
    /**
     * Finds the server whose id matches getProxyServerId among the transferred records and returns
     * its full name. It throws InfraException if no such server was transferred.
     */
    public String getProxyServerName() throws PssInternalException {
        int i3fpServer = getProxyServerId();
        for(DatabaseObject databaseObject : m_dbObjects) {
            if(databaseObject instanceof DbServer) {
                DbServer dbServer = (DbServer) databaseObject;
                if(dbServer.getId() == i3fpServer) {
                    return dbServer.getFullName();
                }
            }
        }
        throw new InfraException(null, "i3fp server not found");
    }
    
    /**
     * Returns the server of the first transferred installation that has both the infrastructure
     * product code and the focal installation code, and throws InfraException when there is none.
     */
    public int getProxyServerId() throws PssInternalException {
        for(DatabaseObject databaseObject : m_dbObjects) {
            if(databaseObject instanceof DbInstallation) {
                DbInstallation dbInstallation = (DbInstallation) databaseObject;
                if(!RegisteredProductInfrastructure.PRODUCT_CODE.equals(dbInstallation.getProduct().getCode())) {
                    continue;
                }
                if(!InstallationCode.FOCAL.equals(dbInstallation.getType().getCode())) {
                    continue;
                }
                return dbInstallation.getServer().getId();
            }
        }
        throw new InfraException(null, "i3fp installation not found");
    }
}
