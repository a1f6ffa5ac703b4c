package com.sydalia.shared.util.roles.core.users;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbApptiersConnection;
import com.sydalia.infra.db.DbApptiersConnections;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.db.EnhancedDbApptier;
import com.sydalia.infra.db.EnhancedDbEnvironment;
import com.sydalia.infra.db.EnhancedDbInstanceApptier;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.insight.smartlink.correlation.CorrelationNone;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeApptier;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * This class is responsible for creating the user-specific environments for each user; these environments hold only
 * the apptiers and instances the user is permitted to view.
 * <p>
 * We keep the environments as a HashMap of name and environment in order to retrieve them by name.
 */
public class UserSiteMap {
  private User m_user;
  /**
   * Keyed by environment name. It holds both original environments the user fully sees and
   * per-user copies built for partial views.
   */
  private HashMap<String, EnhancedDbEnvironment> m_environments;
  /**
   * Names of environments flagged as new. A non-empty set makes isDirty() true.
   */
  private HashSet<String> m_newEnvironments;
  private boolean m_userPermissionsChanged;
  private boolean m_systemEnvironmentChanged;

  /**
   * Construct the UserSiteMap for the given user.
   * 
   * @param user
   *          The user for whom we need to create the site map.
   * @throws PssInternalException
   *           when fail to create the site map.
   */
  public UserSiteMap(User user) throws PssInternalException {
    m_user = user;
    m_environments = new HashMap<String, EnhancedDbEnvironment>();
    m_newEnvironments = new HashSet<String>();
    m_userPermissionsChanged = false;
    m_systemEnvironmentChanged = false;
    // Building the map writes to the database: it deletes dirty per-user copies and adds new ones.
    createSiteMap();
  }

  private void createSiteMap() throws PssInternalException {
    // First pass, over environments already owned by this user. Clean ones are reused and dirty
    // ones are deleted.
    LinkedList<EnhancedDbEnvironment> environments = DbEnvironments.loadAllForUser(m_user.getKey()).getList();
    boolean needCacheRefresh = false;
    for (EnhancedDbEnvironment environment : environments) {
      // handleUserEnvironment must stay on the left of ||. Otherwise, once a refresh is needed,
      // short-circuiting would skip the calls that delete the remaining dirty environments.
      needCacheRefresh = handleUserEnvironment(environment) || needCacheRefresh;
    }

    // Second pass, over all environments. A name already mapped in the first pass is skipped by
    // addEnvironment, so a clean copy is not rebuilt.
    environments = DbEnvironments.loadAll().getList();
    for (EnhancedDbEnvironment environment : environments) {
      addEnvironment(environment);
    }

    // no need to refresh cache.
    if (!needCacheRefresh) { return; }

    // not main thread.
    if (!MainThread.isMainThread()) { return; }

    // Reached only when a dirty copy was deleted and the call runs on the main thread. A child JVM
    // asks the main JVM to clear its cache instead.
    if (MainThread.isMainJvm()) {
      // on the main JVM the cache is cleared directly.
      CacheManager.clearCache(false, true, null);
    } else {
      // we are on a child JVM.
      CacheManager.sendToMain();
    }
  }

  private boolean handleUserEnvironment(EnhancedDbEnvironment environment) throws PssInternalException {
    // A dirty per-user environment is removed with its dependents and left out of the map, and the
    // caller is told a cache refresh is needed.
    if (environment.getDirty()) {
      environment.deleteCascade();
      return true;
    } else {
      m_environments.put(environment.getName(), environment);
    }
    return false;
  }

  private void addEnvironment(EnhancedDbEnvironment environment) throws PssInternalException {
    String environmentName = environment.getName();
    // The first environment mapped under a name wins. Later ones with the same name are ignored.
    if (m_environments.containsKey(environmentName)) { return; }

    // Complete view maps the original itself. Partial view maps a filtered copy. No view leaves
    // the environment out.
    if (hasCompletePermissionOnEnvironment(environment.getId())) {
      m_environments.put(environmentName, environment);
    } else if (hasPartialPermissionOnEnvironment(environment.getId())) {
      buildUserSpecificEnvironment(environment, m_environments);
    }
  }

  /**
   * Builds the user specific environment and adds it to the hash map of environments.
   * 
   * @param environment
   *          The environment to build the user specific silo from.
   * @param environments
   *          The map of environments to which the new silo is added.
   * @throws PssInternalException
   *           when there's a problem in creating the environment.
   */
  private void buildUserSpecificEnvironment(EnhancedDbEnvironment environment, HashMap<String, EnhancedDbEnvironment> environments)
      throws PssInternalException {
    EnhancedDbEnvironment userSpecificEnvironment = new EnhancedDbEnvironment();
    environment.clone(userSpecificEnvironment);
    // The copy is owned by this user, which is what delete() later matches on through
    // ENVIRONMENT_OWNER_ID. The user key must parse as an int.
    userSpecificEnvironment.setOwnerId(Integer.parseInt(m_user.getKey()));
    userSpecificEnvironment.setTacApplication(null);
    userSpecificEnvironment.setCorrelationCode(new CorrelationNone().toString());
    // Stored before any apptier copy is pointed at it.
    userSpecificEnvironment.add();

    environments.put(userSpecificEnvironment.getName(), userSpecificEnvironment);

    // Apptiers must be copied before connecting: connectApptiers finds the copies by name in the
    // new environment and would find none otherwise.
    buildApptiers(environment, userSpecificEnvironment);
    connectApptiers(environment, userSpecificEnvironment);
  }

  /**
   * Connects the new user-specific apptiers to all their producers, as per the original ones.
   * 
   * @param originalEnvironment
   *          The original environment whose apptiers need to be connected as per the user-specific ones.
   * @param userSpecificEnvironment
   *          The new user-specific environment which will hold the user-specific apptiers to be
   *          connected.
   * @throws PssInternalException
   *           when there's a problem in connecting the apptiers.
   */
  private void connectApptiers(EnhancedDbEnvironment originalEnvironment, EnhancedDbEnvironment userSpecificEnvironment)
      throws PssInternalException {
    LinkedList<DbAppTier> originalApptiers = originalEnvironment.getAppTiersSorted();
    for (DbAppTier originalApptier : originalApptiers) {
      EnhancedDbApptier userSpecificConsumer = EnhancedDbApptier.loadByEnvironmentAndName(userSpecificEnvironment, originalApptier.getName(), false);
      // Null means the user lacked even partial view on that apptier, so it was never copied and
      // has no connections.
      if (userSpecificConsumer == null) {
        continue;
      }
      connectProducers(originalApptier, userSpecificConsumer, userSpecificEnvironment);
    }
  }

  /**
   * Connects the consumer apptier with its corresponding producers.
   * 
   * @throws PssInternalException
   *           when can't create apptiers connection.
   */
  private void connectProducers(DbAppTier originalConsumer, DbAppTier userSpecificConsumer, EnhancedDbEnvironment userSpecificEnvironment)
      throws PssInternalException {
    DbApptiersConnections originalApptiersConnections = DbApptiersConnections.loadByConsumer(originalConsumer);
    for (DbApptiersConnection apptiersConnection : originalApptiersConnections.getList()) {
      DbAppTier originalProducer = apptiersConnection.getProducer();
      DbAppTier userSpecificProducer = DbAppTier.loadByEnvironmentAndName(userSpecificEnvironment, originalProducer.getName(), false);
      // A connection is copied only when the producer was copied too, so links to hidden apptiers
      // are dropped.
      if (userSpecificProducer != null) {
        DbApptiersConnection userApptiersConnection = new DbApptiersConnection(userSpecificConsumer, userSpecificProducer, true);
        userApptiersConnection.add();
      }
    }
  }

  /**
   * Builds a user-specific copy of each apptier in the environment the user has partial permission on.
   * 
   * @param environment
   *          The environment to retrieve the apptiers from.
   * @param userSpecificEnvironment
   *          The new user-specific environment to which the apptiers are added.
   * @throws PssInternalException
   *           when there's a problem in adding the user-specific apptier to the new environment
   */
  private void buildApptiers(EnhancedDbEnvironment environment, EnhancedDbEnvironment userSpecificEnvironment) throws PssInternalException {
    LinkedList<DbAppTier> apptiers = environment.getAppTiersSorted();
    for (DbAppTier apptier : apptiers) {
      buildApptier(apptier, userSpecificEnvironment);
    }
  }

  /**
   * Add an unique copy of the apptier for every user, in case he or she has permissions on any of its instances.
   * 
   * @param apptier
   *          The original apptier that the user-specific one will be based on.
   * @param userSpecificEnvironment
   *          The user-specific environment to which the silo is held in.
   * @throws PssInternalException
   *           when there's a problem in adding the user-specific apptier to the new environment
   */
  private void buildApptier(DbAppTier apptier, EnhancedDbEnvironment userSpecificEnvironment) throws PssInternalException {
    Resource<?> resourceApptier = ResourceTypeApptier.getInstance().getResourceById(apptier.getId());
    // Partial view is enough to copy the apptier. Each instance is then checked separately.
    if (m_user.hasPartialPermission(UserPermissionsManager.MONITOR_VIEW, resourceApptier)) {
      EnhancedDbApptier userSpecificApptier = new EnhancedDbApptier();
      apptier.clone(userSpecificApptier);
      // The copy is attached to the user's environment before add(), and is stored before
      // instances are linked to it.
      userSpecificApptier.setEnvironment(userSpecificEnvironment);
      userSpecificApptier.add();
      connectInstances(apptier, userSpecificApptier);
    }
  }

  /**
   * Connects between all user-specific instances and their corresponding apptier.
   * 
   * @param apptier
   *          The original apptier to retrieve the instances from.
   * @param userSpecificApptier
   *          The user-specific apptier used to connect between the instances and their apptier.
   * @throws PssInternalException
   *           when there's a problem in connecting the instances to a user-specific apptier.
   */
  private void connectInstances(DbAppTier apptier, EnhancedDbApptier userSpecificApptier) throws PssInternalException {
    LinkedList<EnhancedDbInstanceApptier> apptierInstances = DbInstanceAppTiers.loadByAppTier(apptier);
    for (EnhancedDbInstanceApptier instanceApptier : apptierInstances) {
      connectInstance(instanceApptier.getInstance(), userSpecificApptier);
    }
  }

  // connects the instance to the user-specific apptier if the user may view it.
  private void connectInstance(DbInstance instance, EnhancedDbApptier userSpecificApptier) throws PssInternalException {
    Resource<?> resourceInstance = ResourceTypeInstance.getInstance().getResourceById(instance.getId());
    // An instance needs full MONITOR_VIEW, which is stricter than the partial view that let its
    // apptier be copied.
    if (m_user.hasPermission(UserPermissionsManager.MONITOR_VIEW, resourceInstance)) {
      DbInstanceAppTier instanceApptier = new DbInstanceAppTier(instance, userSpecificApptier, true);
      instanceApptier.addOrUpdate();
    }
  }

  /**
   * If new environments exist, or user roles or permissions had been modified, we need to refresh the user site map.
   * 
   * @return True if a refresh is required, false otherwise.
   * @throws PssInternalException
   *           when fail to check if it is dirty.
   */
  private boolean isDirty() throws PssInternalException {
    // Dirty when any flag is set, or when a per-user environment in the map carries the persisted
    // dirty mark. Dirty marks on original environments are ignored.
    if (m_newEnvironments.isEmpty() && !m_userPermissionsChanged && !m_systemEnvironmentChanged) {
      for (EnhancedDbEnvironment environment : m_environments.values()) {
        if (environment.isPerUser() && environment.getDirty()) { return true; }
      }

      return false;
    }

    return true;
  }

  /**
   * Retrieves the site map environment corresponding to the environment with the given id.
   * 
   * @param originalEnvironmentId
   *          The id of the environment to look for.
   * @return The site map environment with the same name or original id, null if none found.
   * @throws PssInternalException
   *           when can't load orginal environment.
   */
  private EnhancedDbEnvironment get(int originalEnvironmentId) throws PssInternalException {
    EnhancedDbEnvironment environment = EnhancedDbEnvironment.loadById(originalEnvironmentId, true);
    // Looks up by the original's name first. If that fails, it falls back to matching original
    // ids.
    String environmentName = environment.getName();
    EnhancedDbEnvironment environmentToGet = m_environments.get(environmentName);
    if (environmentToGet != null) { return environmentToGet; }

    return findById(environment);
  }

  /**
   * Retrieves a site map environment by the original id of the given environment.
   * 
   * @param environment
   *          The environment to retrieve.
   * @return The environment (if exists), null otherwise.
   * @throws PssInternalException
   *           when fail to load the environment by id.
   */
  private EnhancedDbEnvironment findById(DbEnvironment environment) throws PssInternalException {
    for (EnhancedDbEnvironment siteMapEnvironment : m_environments.values()) {
      if (siteMapEnvironment.getOriginalId() == environment.getOriginalId()) { return siteMapEnvironment; }
    }

    return null;
  }

  /**
   * Sets the environment dirty if needed.
   * 
   * @param environment
   *          The environment to set as dirty.
   * @param isNew
   *          A flag for storing that the environment is new.
   * @throws PssInternalException
   *           when fail to set the environment dirty.
   */
  private void setDirty(EnhancedDbEnvironment environment, boolean isNew) throws PssInternalException {
    // Environments are handled by kind. A new environment is recorded by name. A change to an
    // original environment flags the whole map. A per-user copy gets a persisted dirty mark,
    // written only once.
    if (isNew) {
      m_newEnvironments.add(environment.getName());
    } else if (!environment.isPerUser()) {
      m_systemEnvironmentChanged = true;
    } else if (!environment.getDirty()) {
      environment.setDirty(true);
      environment.update();
    }
  }

  /**
   * Update all per-user environments to be dirty.
   * 
   * @throws PssInternalException
   *           when fail to change environments state.
   */
  public void userPermissionsChanged() throws PssInternalException {
    for (EnhancedDbEnvironment environment : m_environments.values()) {
      setDirty(environment, false);
    }

    // Set even when the map is empty, so the next update() still rebuilds.
    m_userPermissionsChanged = true;
  }

  /**
   * Checks whether this user has permissions for the environment with the given Id and name, and if so, updates the
   * user
   * site map (if needed).
   * 
   * @param environmentId
   *          The environment Id to look for.
   * @param environmentName
   *          The environment name to look for.
   * @return True if the environment with the given name and Id is part of this user site map, otherwise false.
   * @throws PssInternalException
   *           when fail to get environment.
   */
  public boolean contains(int environmentId, String environmentName) throws PssInternalException {
    // May rebuild the whole site map first. A match needs both the name and the id of the
    // environment held under that name.
    update();
    EnhancedDbEnvironment environment = m_environments.get(environmentName);
    if (environment != null && environment.getId() == environmentId) { return true; }

    return false;
  }

  /**
   * If the user site map is dirty, delete it and then recreate a new fresh one.
   * 
   * @return True if this user site map was updated, and false otherwise.
   * @throws PssInternalException
   *           when fail to update site map.
   */
  public boolean update() throws PssInternalException {
    if (!isDirty()) { return false; }
    // delete and recreate site map.
    delete();
    createSiteMap();
    // Flags are cleared only after a successful rebuild. If createSiteMap throws, the map stays
    // dirty and the next call retries.
    siteMapReady();
    return true;
  }

  private void siteMapReady() {
    m_newEnvironments.clear();
    m_systemEnvironmentChanged = false;
    m_userPermissionsChanged = false;
  }

  /**
   * Adds the given environment to the user site map and removes it from the new environments.
   * 
   * @param environmentId
   *          The id of the environment to add.
   * @throws PssInternalException
   *           when fail to retrieve the environment updated.
   */
  private void updateOnNewEnvironment(int environmentId) throws PssInternalException {
    EnhancedDbEnvironment newEnvironment = EnhancedDbEnvironment.loadById(environmentId, true);
    // Does nothing if the name is already mapped, but the name still leaves the new-environment
    // set.
    addEnvironment(newEnvironment);
    m_newEnvironments.remove(newEnvironment.getName());
  }

  /**
   * Whether this user has permissions on the environment.
   * 
   * @param environmentId
   *          The environment id to check permissions for.
   * @return True if the user has a complete permission on the environment, able to view all instances / apptiers, and
   *         false if he doesn't.
   * @throws PssInternalException
   *           when fail to check resource for permissions.
   */
  private boolean hasCompletePermissionOnEnvironment(int environmentId) throws PssInternalException {
    return m_user.hasCompletePermission(UserPermissionsManager.MONITOR_VIEW, ResourceTypeEnvironment.getInstance().getResourceById(environmentId));
  }

  /**
   * Whether this user has partial permissions on the environment.
   * 
   * @param environmentId
   *          The environment id to check permissions for.
   * @return True if the user has a partial permission on the environment for some instances or apptiers, and false if he
   *         doesn't.
   * @throws PssInternalException
   *           when fail to check resource for permissions.
   */
  private boolean hasPartialPermissionOnEnvironment(int environmentId) throws PssInternalException {
    return m_user.hasPartialPermission(UserPermissionsManager.MONITOR_VIEW, ResourceTypeEnvironment.getInstance().getResourceById(environmentId));
  }

  /**
   * Updates an environment in the user site map.
   * 
   * @param environmentId
   *          The environment Id to update.
   * @throws PssInternalException
   *           when fail to update the environment.
   */
  public void update(int environmentId) throws PssInternalException {
    // The original id must be read before delete(environmentId), which may remove this per-user
    // row so it can no longer be loaded.
    int originalId = EnhancedDbEnvironment.loadById(environmentId, true).getOriginalId();
    delete(environmentId);
    updateOnNewEnvironment(originalId);
  }

  /**
   * Deletes an environment from the user site map.
   * 
   * @param environmentId
   *          The environment Id to delete.
   * @throws PssInternalException
   *           when fail to delete the environment.
   */
  public void delete(int environmentId) throws PssInternalException {
    EnhancedDbEnvironment environment = get(environmentId);
    if (environment == null) { return; }
    // Only per-user copies are deleted from the database. An original environment is just dropped
    // from the map.
    if (environment.isPerUser()) {
      environment.deleteCascade();
    }
    m_environments.remove(environment.getName());
  }

  /**
   * determines whether the user with which this site map is constructed has system-wide monitor view permissions.
   * 
   * @param proxyId
   *          indicates whether this method should check full-view for a specific proxy. may be null to indicate that we
   *          check across all proxies.
   * @return true if user has full view, false otherwise.
   * @throws PssInternalException
   *           when fail to check user roles.
   */

  public boolean isFullView(Integer proxyId) throws PssInternalException {
    update();
    for (EnhancedDbEnvironment environment : m_environments.values()) {
      // Any per-user copy means a partial view. With a null proxyId every environment counts. An
      // empty map yields true.
      if ((null == proxyId || environment.getProxy().getId() == proxyId) && environment.isPerUser()) { return false; }
    }

    return true;
  }

  /**
   * return the user-specific environment id corresponding to the original environment id.
   * 
   * @param originalEnvironmentId
   *          id of the original id to which the environment we want is based on.
   * @return return the user-specific environment id corresponding to the original environment id or null if cannot be
   *         found (which can happen if user does not have any permission to relevant instances).
   * @throws PssInternalException
   *           when fail to get environment by id.
   */
  public String getUserEnvironmentId(String originalEnvironmentId) throws PssInternalException {
    update();
    EnhancedDbEnvironment environment = get(originalEnvironmentId);
    // Null when the user sees nothing of that environment. The argument must parse as an int.
    if (environment != null) { return Integer.toString(environment.getId()); }
    return null;
  }

  private EnhancedDbEnvironment get(String originalEnvironmentId) throws PssInternalException {
    return get(Integer.parseInt(originalEnvironmentId));
  }

  /**
   * Deletes the user site map.
   * 
   * @throws PssInternalException
   *           when failed to delete site map from database.
   */
  public void delete() throws PssInternalException {
    Hashtable<String, String> parameters = new Hashtable<String, String>();
    parameters.put("ENVIRONMENT_OWNER_ID", m_user.getKey());

    // Deletes run children first: instance-apptier links, then apptiers, then environments. Only
    // rows owned by this user are touched.
    runQuery("deleteSiteMapInstancesApptiersByOwnerId", parameters, "sitemap deletion failed - deleting instances apptiers connection failed for user '" +
        m_user.getName() + "'");
    runQuery("deleteSiteMapApptiersByOwnerId", parameters, "sitemap deletion failed - deleting apptiers failed for user '" + m_user.getName() + "'");
    runQuery("deleteSiteMapEnvironmentsByOwnerId", parameters, "sitemap deletion failed - deleting environments failed for user '" + m_user.getName() + "'");

    // Original environments are cleared from the map as well, so the map stays empty until
    // createSiteMap runs.
    m_environments.clear();
  }

  // runs the query with provided parameters and throws exception on failure.
  private void runQuery(String queryName, Hashtable<String, String> parameters, String errorDefaultText) throws PssInternalException {
    try {
      // run query.
      I3DbQuery.runAndCheck(queryName, "in_roles.xml", parameters);
    } catch (RetrieverException e) {
      // Unlike the user-roles delete, no error number is set here. The caller's text and the cause
      // carry the details.
      InfraException exception = new InfraException(e, errorDefaultText);
      throw exception;
    }
  }
}
