/*
 * Builds an instance from a name, a technology, a server and one or more environment/app-tier name
 * pairs. add() saves it, and remove() deletes it along with the records that hang off it. The two
 * name lists are kept in step by index, so the entries at one position form one pair. add() walks
 * these pairs only after the instance row is saved, and creates any environment or app tier that
 * does not yet exist. add() also marks the server monitored and may store an availability SLA. It
 * then records a per-proxy translated id and deletes install recommendations that match the new
 * instance. A static check lets callers confirm that an instance id still exists and, if asked,
 * that it has no pending action items of the kind verifyNotInRemoval looks for.
 */
package com.sydalia.infra.setup.core.entities;

import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbDowntimeCalendar;
import com.sydalia.infra.db.DbDowntimeRule;
import com.sydalia.infra.db.DbDowntimeRules;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.infra.db.DbInstallRecommends;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstanceSlaAvailability;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.EnhancedDbInstanceApptier;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.virtualization.core.InformDelayedServers;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class EntityInstance
  {
    /**
     * Environment name used by the constructor that takes an app-tier name but no environment
     * name.
     */
    public final static String DEFAULT_ENVIRONMENT = "Default";
    private String m_instanceName;
    private TechnologyCode m_technologyCode;
    private DbServer m_instanceServer;
    /**
     * Environment names, aligned by index with m_appTiersNames; every add to one list must also
     * add to the other, or addInstanceApptiers pairs the wrong names.
     */
    private LinkedList<String> m_environmentsNames = new LinkedList<>();
    private LinkedList<String> m_appTiersNames = new LinkedList<>();
    private String m_applicationCode;
    private String m_instanceVendor;
    /**
     * Boxed so that null means not set; getIdInProxy prefers this id over m_allocatedInstanceId.
     */
    private Integer m_recoveredInstanceId;
    /**
     * When null, add() writes no SLA record.
     */
    private Integer m_availabilitySlaThreshold;
    private Integer m_allocatedInstanceId;
    private DbCluster m_cluster;
    /**
     * When null, removeFulfilledRecommendations matches on m_instanceName instead.
     */
    private String m_recommendInstanceName;

    public EntityInstance( String name, TechnologyCode technologyCode, DbServer instanceDbServerName, String environmentName,
                           String appTierName )
      throws PssInternalException
      {
        m_instanceName = name;
        m_technologyCode = technologyCode;
        m_instanceServer = instanceDbServerName;

        // Both lists start with the single given pair; any further pairs come from
        // setAdditionalAppTier.
        m_environmentsNames.add( environmentName );
        m_appTiersNames.add( appTierName );
      }

    public EntityInstance( String name, TechnologyCode technologyCode, DbServer instanceDbServerName, DbAppTier dbAppTier )
      throws PssInternalException
      {
        // The app tier's own environment supplies the environment name of the pair.
        this( name, technologyCode, instanceDbServerName, dbAppTier.getEnvironment().getName(), dbAppTier.getName() );
      }

    public EntityInstance( DbInstance dbInstance )
      throws PssInternalException
      {
        // The first app tier of the stored instance goes through the main constructor, so it heads
        // both lists.
        this( dbInstance.getName(), dbInstance.getTechnology().getTechnologyCode(),
                dbInstance.getServer(), dbInstance.getAppTiers().getFirstAppTier().getEnvironment().getName(),
                dbInstance.getAppTiers().getFirstAppTier().getName() );

        boolean first = true;
        for ( DbInstanceAppTier dbInstanceAppTier : dbInstance.getAppTiers() )
          {
            // The first app tier is skipped here because the constructor call above has already
            // listed it.
            if ( first )
              {
                first = false;
                continue;
              }

            DbAppTier dbAppTier = dbInstanceAppTier.getAppTier();
            this.setAdditionalAppTier( dbAppTier.getName(), dbAppTier.getEnvironment().getName() );
          }
      }

    public EntityInstance( DbProxy dbProxy, String name, TechnologyCode technologyCode, String instanceServerName, String apptierName, String environmentName )
      throws PssInternalException
      {
        // The server is looked up by proxy and name before the pair is stored.
        this( name, technologyCode, DbServer.loadByProxyAndName( dbProxy, instanceServerName, true, true ), environmentName, apptierName );
      }

    public EntityInstance( DbProxy dbProxy, String name, TechnologyCode technologyCode, String instanceServerName,
                           String apptierName )
      throws PssInternalException
      {
        this( dbProxy, name, technologyCode, instanceServerName, apptierName, EntityInstance.DEFAULT_ENVIRONMENT );
      }

    public EntityInstance( DbProxy dbProxy, String name, TechnologyCode technologyCode, String instanceServerName )
      throws PssInternalException
      {
        // With no app tier given, the app-tier name is the technology's resource text in the
        // default UI language, and the environment is Default.
        this( dbProxy, name, technologyCode, instanceServerName, technologyCode.getResourceTextSafe( UiLanguage.DEFAULT ) );
      }

    public void setAdditionalAppTier( DbInstanceAppTiers dbInstanceAppTiers )
      throws PssInternalException
      {
        // Keeps only the first app tier met for each environment. For example, when Default is
        // already listed, a Default/web link is skipped and a Prod/db link is appended.
        for ( DbInstanceAppTier dbInstanceAppTier : dbInstanceAppTiers )
          {
            if ( !m_environmentsNames.contains( dbInstanceAppTier.getAppTier().getEnvironment().getName() ) )
              {
                m_environmentsNames.add( dbInstanceAppTier.getAppTier().getEnvironment().getName() );
                m_appTiersNames.add( dbInstanceAppTier.getAppTier().getName() );
              }
          }
      }

    public void setCluster( DbCluster cluster )
      {
        m_cluster = cluster;
      }

    public void setAdditionalAppTier( String apptierName, String environmentName )
      {
        // Appends the pair without checking whether the environment is already listed, unlike the
        // overload that takes DbInstanceAppTiers.
        m_environmentsNames.add( environmentName );
        m_appTiersNames.add( apptierName );
      }

    /**
     * If we are in the pre-determiend instance id option we need to know if among the empty ids we have a previous
     * instance that is a candidate to takeover
     *
     * @param recoveredInstanceId
     */
    public void setRecoveredInstanceId( int recoveredInstanceId )
      {
        // Boxed so that null can mean not set, which is what getIdInProxy tests.
        m_recoveredInstanceId = new Integer( recoveredInstanceId );
      }

    /**
     * If we are in the pre-determiend instance id option, we have already allocater a slot for the instance
     *
     * @param allocatedInstanceId
     */
    public void setAllocatedInstanceId( int allocatedInstanceId )
      {
        // Boxed for the same null test in getIdInProxy, where a recovered id takes precedence over
        // this one.
        m_allocatedInstanceId = new Integer( allocatedInstanceId );
      }

    public void setAvailabilitySlaThreshold( int availabilitySlaThreshold )
      {
        m_availabilitySlaThreshold = availabilitySlaThreshold;
      }

    public void setInstanceVendor( String instanceVendor )
      {
        m_instanceVendor = instanceVendor;
      }

    public void setApplicationCode( String applicationCode )
      {
        m_applicationCode = applicationCode;
      }

    /**
     * The name recommendations give this instance when it differs from the instance name, as the
     * SAP system name does for a SAP instance.
     */
    public void setRecommendInstanceName( String recommendInstanceName )
      {
        m_recommendInstanceName = recommendInstanceName;
      }

    public DbInstance add()
      throws PssInternalException
      {
        // The thread check runs before any load or write.
        MainThread.verifyMainThread();
        // Includes unmonitored rows and is not mandatory, so null means no instance exists with
        // this server, technology and name. A found row is updated in place rather than
        // duplicated.
        DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName( m_instanceServer, m_technologyCode, m_instanceName, true, false );
        if ( dbInstance == null )
          {
            dbInstance = new DbInstance();
          }

        // Each add sets criticality to 20 and clears the four free texts, including on a row that
        // was reloaded, so their earlier values are overwritten.
        dbInstance.setCriticality( 20 );
        dbInstance.setFreeText1( "" );
        dbInstance.setFreeText2( "" );
        dbInstance.setFreeText3( "" );
        dbInstance.setFreeText4( "" );
        dbInstance.setName( m_instanceName );
        dbInstance.setServer( m_instanceServer );
        dbInstance.setTechnology( new DbTechnology( m_technologyCode, true ) );
        dbInstance.setApplicationCode( m_applicationCode );
        dbInstance.setEnabled( true );
        dbInstance.setMonitored( true );
        dbInstance.setCluster( m_cluster );

        // Vendor is written only when one was set, so a reloaded row keeps the vendor it has
        // stored.
        if ( m_instanceVendor != null )
          {
            dbInstance.setVendor( m_instanceVendor );
          }

        // The server is marked monitored and saved before the instance row is written.
        m_instanceServer.setMonitored( true );
        m_instanceServer.update();

        // The row must be saved first: the steps below link the SLA and the app tiers to it, and
        // addTranslatedId reads its id.
        dbInstance.addOrUpdate();

        if ( m_availabilitySlaThreshold != null )
          {
            this.setSla( dbInstance );
          }

        this.addInstanceApptiers( dbInstance );
        this.addTranslatedId( dbInstance );
        // Runs last, once the instance and its links are in place.
        this.removeFulfilledRecommendations();

        return dbInstance;
      }

    /**
     * Recommendations to install this instance are done once it is added. They are matched by
     * technology, server (recommended server names are kept in lower case) and recommended name.
     */
    private void removeFulfilledRecommendations()
      throws PssInternalException
      {
        // For example, server Host1 matches a recommendation stored as host1, but the name PRD
        // does not match prd, because only the server comparison ignores case.
        String recommendName = ( m_recommendInstanceName == null ) ? m_instanceName : m_recommendInstanceName;
        for ( DbInstallRecommend dbInstallRecommend : DbInstallRecommends.loadByProxyAndTechnology( m_instanceServer.getProxy(), m_technologyCode ) )
          {
            if ( m_instanceServer.getName().equalsIgnoreCase( dbInstallRecommend.getServerName() )
                    && recommendName.equals( dbInstallRecommend.getInstanceName() ) )
              {
                dbInstallRecommend.delete();
              }
          }
      }

    private void addTranslatedId( DbInstance dbInstance )
      throws PssInternalException
      {
        DbProxy dbProxy = dbInstance.getServer().getProxy();
        // The id is chosen, and deleted entries are cleaned up, before the existence check below,
        // so that cleanup happens even when nothing new is added.
        int idInProxy = this.getIdInProxy( dbProxy, dbInstance );
        DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndMainId( dbProxy, dbInstance.getId(), DbInstance.class.getSimpleName(), false );
        // An existing translation for this proxy and instance is kept as it is.
        if ( dbProxyTranslatedId != null )
          {
            return;
          }

        dbProxyTranslatedId = new DbProxyTranslatedId( dbProxy, dbInstance.getId(), DbInstance.class.getSimpleName(), true );
        // The new translation maps the instance's database id to the id chosen by getIdInProxy.
        dbProxyTranslatedId.setIdProxy( idInProxy );
        dbProxyTranslatedId.add();
      }

    /**
     * Return the idInProxy for this dbInstance and proxy.
     * This method will do the clean up of any DbProxyTranslatedId that needs to be removed.
     * Case 1: recover by the old proxy idInProxy, we will delete the previous entry, we don't expect a previous entry for this dbInstance
     * Case 2: when we cleanup a previous removal we will have the deleted by id,  we expect at least one deleted record
     * Case 3: when it is our first time, we don't expect any deleted record
     *
     * @param dbProxy
     * @param dbInstance
     * @return idInProxy
     * @throws PssInternalException
     */
    private int getIdInProxy( DbProxy dbProxy, DbInstance dbInstance )
      throws PssInternalException
      {
        int idInProxy;
        // Precedence is recovered id, then allocated id, then the instance's own database id. For
        // example, recovered 7 with allocated 12 gives 7; allocated 12 alone gives 12.
        if ( m_recoveredInstanceId != null )
          {
            idInProxy = m_recoveredInstanceId;
          }
        else if ( m_allocatedInstanceId != null )
          {
            idInProxy = m_allocatedInstanceId;
          }
        else
          {
            idInProxy = dbInstance.getId();
          }

        // check if we have a previous entry for this main id
        DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadOnlyDeletedByMainId( idInProxy, DbInstance.class.getSimpleName(), false );
        if ( dbProxyTranslatedId != null )
          {
            // clean up a symmetric removal, when a recovered dbInstance was removed
            if ( m_recoveredInstanceId != null && m_allocatedInstanceId != null )
              {
                // Only when both ids are set does the proxy id stored in the deleted entry replace
                // the chosen id.
                idInProxy = dbProxyTranslatedId.getIdProxy();
              }

            // The deleted entry is removed whether or not its proxy id was taken.
            dbProxyTranslatedId.delete( false );
          }


        // Clean up a previous entry for the same proxy old idInProxy
        dbProxyTranslatedId = DbProxyTranslatedId.loadOnlyDeletedByProxyAndProxyId( dbProxy, idInProxy, DbInstance.class.getSimpleName(), false );
        if ( dbProxyTranslatedId != null )
          {
            dbProxyTranslatedId.delete( false );
          }

        return idInProxy;
      }

    private void addInstanceApptiers( DbInstance dbInstance )
      throws PssInternalException
      {
        // Each index yields one environment/app-tier pair; this relies on both lists having the
        // same length.
        for ( int index = 0; index < m_environmentsNames.size(); index++ )
          {
            this.addInstanceApptier( dbInstance, m_environmentsNames.get( index ), m_appTiersNames.get( index ) );
          }
      }

    private void addInstanceApptier( DbInstance dbInstance, String environmentName, String apptierName )
      throws PssInternalException
      {
        // Creates the environment and the app tier if they are missing.
        DbAppTier dbAppTier = this.getDbAppTier( dbInstance.getServer().getProxy(), environmentName, apptierName );
        // Connecting may also link cluster members and auto-added minor instances, as
        // EntityInstanceAppTier.add does.
        new EntityInstanceAppTier( dbInstance, dbAppTier ).add();
        // The environment is loaded as mandatory here because getDbAppTier has just made sure it
        // exists; the users data for that environment id is then marked dirty.
        Users.getInstance().setDirty( DbEnvironment.loadSystemEnvironmentByName( environmentName, true ).getId() );
      }

    private DbAppTier getDbAppTier( DbProxy dbProxy, String environmentName, String apptierName )
      throws PssInternalException
      {
        // Loaded as optional so that a missing environment is created in the instance's proxy
        // instead of causing a failure.
        DbEnvironment dbEnvironment = DbEnvironment.loadSystemEnvironmentByName( environmentName, false );
        if ( dbEnvironment == null )
          {
            EntityEnvironment environment = new EntityEnvironment( environmentName );
            dbEnvironment = environment.add( dbProxy );
          }

        // The technology and application code are used only when a new app tier has to be created.
        DbTechnology dbTechnology = new DbTechnology( m_technologyCode, false );
        DbAppTier dbAppTier = DbAppTier.loadByEnvironmentAndName( dbEnvironment, apptierName, false );
        if ( dbAppTier == null )
          {
            dbAppTier = new EntityAppTier( apptierName, dbEnvironment, dbTechnology, m_applicationCode ).add();
          }
        return dbAppTier;
      }

    private void setSla( DbInstance dbInstance )
      throws PssInternalException
      {
        // Red takes the configured threshold, and yellow is always 0.0.
        DbInstanceSlaAvailability sla = new DbInstanceSlaAvailability();
        sla.setInstance( dbInstance );
        sla.setRed( m_availabilitySlaThreshold );
        sla.setYellow( 0.0 );
        sla.addOrUpdate();
      }

    public DbInstance getDbInstance( boolean includeUnmonitored, boolean mandatory )
      throws PssInternalException
      {
        return DbInstance.loadByServerTechnologyAndName( m_instanceServer, m_technologyCode, m_instanceName, includeUnmonitored, mandatory );
      }

    public void remove( boolean autoRemoveServerOther )
      throws PssInternalException
      {
        // Passes null, so no delayed-server notifier reaches EntityRemoteServer.
        this.remove( autoRemoveServerOther, null );
      }

    public void remove( boolean autoRemoveServerOther, InformDelayedServers vmInformServers )
      throws PssInternalException
      {
        MainThread.verifyMainThread();

        // Loaded as mandatory and including unmonitored instances.
        DbInstance dbInstance = this.getDbInstance( true, true );
        // The dependent records are cleared first and the instance row last; each helper reads
        // what it needs from the loaded object.
        this.removeAppTiers( dbInstance );
        this.removeActionItem( dbInstance );
        this.removeInstallationsConnections( dbInstance );
        this.removeInstanceDependencies( dbInstance );
        this.removeInstanceSlaAvailability( dbInstance );
        this.removeInstanceDowntime( dbInstance );
        this.removeInstanceIvp( dbInstance );
        this.removeProxyTranslations( dbInstance );

        dbInstance.delete();
        if ( autoRemoveServerOther )
          {
            // The server is read from the instance object after its row has been deleted, and is
            // passed to EntityRemoteServer.removeIfRequired together with the optional notifier.
            new EntityRemoteServer( dbInstance.getServer(), vmInformServers ).removeIfRequired( true );
          }
      }

    private void removeProxyTranslations( DbInstance dbInstance )
      throws PssInternalException
      {
        DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.load( dbInstance.getServer().getProxy(), dbInstance.getId(), DbInstance.class.getSimpleName(), false );
        if ( dbProxyTranslatedId != null )
          {
            dbProxyTranslatedId.delete();
          }
      }

    private void removeAppTiers( DbInstance dbInstance )
      throws PssInternalException
      {
        // Collects environment original ids so each environment is marked dirty once, however many
        // links it has; the links loaded include user-specific ones.
        HashSet<Integer> environments = new HashSet<Integer>();
        for ( EnhancedDbInstanceApptier dbInstanceAppTier : DbInstanceAppTiers.loadByInstanceIncludingUsersSpecific( dbInstance ) )
          {
            Integer environmentOriginalId = dbInstanceAppTier.getAppTier().getEnvironment().getOriginalId();
            if ( !environments.contains( environmentOriginalId ) )
              {
                Users.getInstance().setDirtyNoRefresh( environmentOriginalId );
                environments.add( environmentOriginalId );
              }
            dbInstanceAppTier.delete();
          }
        // clear the roles cache of this proxy
        CacheManager.clearCache( false, true, dbInstance.getServer().getProxy().getId() );
      }

    private void removeActionItem( DbInstance dbInstance )
      throws PssInternalException
      {
        // Narrows the pending action items to this instance, applies the UNINSTALL-origin filter
        // with false, and deletes what remains.
        ActionItems items = ActionItems.getPendingItems();
        items = items.filter( dbInstance );
        items = items.filter( ActionItemOrigin.UNINSTALL, false );
        items.invokeDelete();
      }


    private void removeInstallationsConnections( DbInstance dbInstance )
      throws PssInternalException
      {
        for ( DbInstanceInstallation dbInstanceInstallation : dbInstance.getInstanceInstallations( true ) )
          {
            dbInstanceInstallation.delete();
          }
      }

    private void removeInstanceDependencies( DbInstance dbInstance )
      throws PssInternalException
      {
        // Both the major and the minor dependency lists of this instance are deleted.
        for ( DbInstanceDependency dbInstanceDependency : dbInstance.getDependentMajorInstances() )
          {
            dbInstanceDependency.delete();
          }

        for ( DbInstanceDependency dbInstanceDependency : dbInstance.getDependentMinorInstances() )
          {
            dbInstanceDependency.delete();
          }
      }

    private void removeInstanceSlaAvailability( DbInstance dbInstance )
      throws PssInternalException
      {
        // Optional load; an instance without an SLA record is skipped.
        DbInstanceSlaAvailability sla = DbInstanceSlaAvailability.loadByInstance( dbInstance, false );
        if ( sla != null )
          {
            sla.delete();
          }
      }

    private void removeInstanceDowntime( DbInstance dbInstance )
      throws PssInternalException
      {
        for ( DbDowntimeRule rule : DbDowntimeRules.loadByInstance( dbInstance ) )
          {
            // A rule's calendar entries are deleted before the rule itself.
            DbDowntimeCalendar.deleteByRule( rule );
            rule.delete();
          }
      }

    private void removeInstanceIvp( DbInstance dbInstance )
      throws PssInternalException
      {
        Parameters parms = new Parameters();
        // The named DeleteInstanceIvp query from in_agents.xml runs with the instance id as
        // INSTANCE_ID.
        parms.setParameter( "INSTANCE_ID", dbInstance.getId() );

        I3DbQuery.runAndCheck( "DeleteInstanceIvp", "in_agents.xml", parms );
      }

    /**
     * Verify that the instance exists,
     * no need to supply proxy here because this is a global id
     *
     * @param instanceId
     * @param verifyNotInRemoval
     * @param mustBeMonitored
     */
    public static DbInstance verifyInstanceExists( int instanceId, boolean verifyNotInRemoval, boolean mustBeMonitored )
      throws PssInternalException
      {
        DbInstance dbInstance = DbInstance.loadById( instanceId, false );
        // A missing instance and, when mustBeMonitored is set, an unmonitored one raise the same
        // error 17542 carrying the id and flagged to close the GUI.
        if ( dbInstance == null || ( mustBeMonitored && !dbInstance.getMonitored() ) )
          {
            InfraException e = new InfraException( null, "instance removed" );    //$NON-NLS-1$
            e.setErrorNumber( 17542 );
            e.setCloseGui( true );
            e.setParameter( "id", instanceId );    //$NON-NLS-1$
            throw e;
          }

        if ( verifyNotInRemoval )
          {
            verifyNotInRemoval( dbInstance );
          }
        return dbInstance;
      }

    /**
     * check that the instance is not in removal state
     *
     * @param dbInstance
     */
    private static void verifyNotInRemoval( DbInstance dbInstance )
      throws PssInternalException
      {
        // Only pending items of type 17660 that belong to this instance count; when there are
        // none, the check passes.
        ActionItems items = ActionItems.getPendingItems( 17660 );
        items = items.filter( dbInstance );
        if ( items.getSize() == 0 )
          {
            return;
          }

        // throw exception
        InfraException e = new InfraException( null, "instance in removal state" );    //$NON-NLS-1$
        // The error carries the instance name, the server name and the technology code.
        e.setCloseGui( true );
        e.setErrorNumber( 17661 );
        e.setParameter( "instance-name", dbInstance.getName() ); //$NON-NLS-1$
        e.setParameter( "server", dbInstance.getServer().getName() ); //$NON-NLS-1$
        e.setParameter( "technology-code", dbInstance.getTechnology().getCode() ); //$NON-NLS-1$
        throw e;
      }
  }
