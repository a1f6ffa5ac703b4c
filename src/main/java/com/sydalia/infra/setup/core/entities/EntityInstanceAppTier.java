/*
 * Connects an instance to an app tier, or disconnects it, and spreads the change to auto-added
 * minor dependent instances. For clustered instances it also spreads the change to every cluster
 * member. The recursive connect stops at any instance that already has the link, and
 * removeInstanceAppTier stops at one that lacks it; this ends the descent through dependencies. On
 * add, the cluster's app tiers are gathered as the union over its members, and each member is
 * connected to the tiers in that union it lacks. On removal, the link is deleted for the instance
 * and every cluster member, and the app tier may be removed once it has no links. The
 * environment's user data is then marked dirty and two per-environment caches are updated.
 */
package com.sydalia.infra.setup.core.entities;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.sitemap.core.EnvironmentsSliceSizesCache;
import com.sydalia.infra.sitemap.core.SmartLinkCache;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.Users;

public class EntityInstanceAppTier
  {
    private DbInstance m_instance;
    private DbAppTier m_apptier;

    public EntityInstanceAppTier( DbInstance instance, DbAppTier apptier )
      {
        m_apptier = apptier;
        m_instance = instance;
      }

    public EntityInstanceAppTier( DbInstanceAppTier dbInstanceApptier )
      throws PssInternalException
      {
        this( dbInstanceApptier.getInstance(), dbInstanceApptier.getAppTier() );
      }

    public void add()
      throws PssInternalException
      {
        // Connects first and then balances the cluster, so the new tier is already part of the
        // union gathered from the members.
        EntityInstanceAppTier.connect( m_instance, m_apptier );
        this.connectClusterInstances();
      }

    private void connectClusterInstances()
      throws PssInternalException
      {
        DbCluster dbCluster = m_instance.getCluster();
        if ( dbCluster == null )
          {
            return;
          }

        EntityInstanceAppTier.handleCluster( dbCluster );
      }

    public static void handleCluster( DbCluster dbCluster )
      throws PssInternalException
      {
        // Gathers the union of the members' tiers, then fills each member's gaps.
        DbAppTiers clusterAppTiers = EntityInstanceAppTier.getClusterAppTiers( dbCluster );
        EntityInstanceAppTier.updateInstanceAppTiers( dbCluster, clusterAppTiers );
      }

    private static void updateInstanceAppTiers( DbCluster dbCluster, DbAppTiers clusterAppTiers )
      throws PssInternalException
      {
        for ( DbInstance dbInstance : dbCluster.getInstances( true ) )
          {
            DbAppTiers instanceAppTiers = dbInstance.getAppTiers().getApptiers();
            DbAppTiers requiredAppTiers = new DbAppTiers();

            requiredAppTiers.addAll( clusterAppTiers );
            // For example, a union of {A,B,C} and a member holding {A} leaves {B,C} to connect.
            requiredAppTiers.removeAll( instanceAppTiers );

            for ( DbAppTier dbAppTier : requiredAppTiers )
              {
                EntityInstanceAppTier.connect( dbInstance, dbAppTier );
              }
          }
      }

    private static DbAppTiers getClusterAppTiers( DbCluster dbCluster )
      throws PssInternalException
      {
        DbAppTiers appTiers = new DbAppTiers();

        for ( DbInstance dbInstance : dbCluster.getInstances( true ) )
          {
            // addIfNotExist keeps the union free of duplicates.
            appTiers.addIfNotExist( dbInstance.getAppTiers().getApptiers() );
          }

        return appTiers;
      }

    private static void connect( DbInstance dbInstance, DbAppTier dbAppTier )
      throws PssInternalException
      {
        DbInstanceAppTier dbInstanceAppTier = DbInstanceAppTier.load( dbInstance, dbAppTier, false );
        if ( dbInstanceAppTier != null )
          {
            // do not propagate from an instance to his dependencies, if we already connected this instance
            return;
          }

        // The link is added before recursing, so a dependency cycle meets the existing link and
        // stops.
        dbInstanceAppTier = new DbInstanceAppTier( dbInstance, dbAppTier, true );
        dbInstanceAppTier.add();

        // propagate apptier to minor instances
        for ( DbInstanceDependency dbInstanceDependency : dbInstance.getDependentMinorInstances() )
          {
            // Only minor instances whose technology is auto-added inherit the tier.
            if ( dbInstanceDependency.getMinorInstance().getTechnology().getTechnologyCode().isAutoAdded() )
              {
                EntityInstanceAppTier.connect( dbInstanceDependency.getMinorInstance(), dbAppTier );
              }
          }
      }

    public void remove( boolean removeEmptyAppTier, boolean updateRolesCache, boolean setDirty )
      throws PssInternalException
      {
        // disconnect the instance from the instance->apptier tables
        this.removeInstanceAppTier( m_instance );

        // for cluster instances propagate the changes to the other cluster instances
        this.removeClusterAppTier();

        // remove the instances apptier
        this.removeHandleAppTier( removeEmptyAppTier, updateRolesCache, setDirty );

        // The caches are updated only for this instance and environment, not for the other cluster
        // members.
        EntityInstanceAppTier.updateCacheDisconnect( m_apptier.getEnvironment().getId(), m_instance.getId() );
      }

    public static void updateCacheDisconnect( Integer environmentId, Integer instanceId )
      throws PssInternalException
      {
        // Keeps both caches in step; updateCacheConnect is the matching call for new links.
        SmartLinkCache.getInstance().disconnectInstanceFromEnvironment( environmentId, instanceId );
        EnvironmentsSliceSizesCache.getInstance().disconnectInstanceFromEnvironment( environmentId, instanceId );
      }

    public static void updateCacheConnect( Integer environmentId, Integer instanceId, String instanceTechnology )
      throws PssInternalException
      {
        SmartLinkCache.getInstance().connectInstanceToEnvironment( environmentId, instanceId, instanceTechnology );
        EnvironmentsSliceSizesCache.getInstance().connectInstanceToEnvironment( environmentId, instanceId, instanceTechnology );
      }

    private void removeHandleAppTier( boolean removeEmptyAppTier, boolean updateRolesCache, boolean setDirty )
      throws PssInternalException
      {
        // The environment id is read before the app tier may be removed below.
        int environmentId = m_apptier.getEnvironment().getId();

        // handle the apptier removal
        DbAppTier updatedAppTier = DbAppTier.loadById( m_apptier.getId(), true ); // needs to be reloaded from the db
        // The reload reflects the deletions just made, so the tier is removed only if the caller
        // asked for it and no instance, cluster members included, still links to it.
        if ( removeEmptyAppTier && updatedAppTier.getInstanceAppTiers().size() == 0 )
          {
            new EntityAppTier( updatedAppTier ).remove();
          }

        // we are disconnnecting an apptier so dirty the file
        if ( setDirty )
          {
            // updateRolesCache chooses setDirty over setDirtyNoRefresh; when setDirty is false,
            // neither runs.
            if ( updateRolesCache )
              {
                Users.getInstance().setDirty( environmentId );
              }
            else
              {
                Users.getInstance().setDirtyNoRefresh( environmentId );
              }
          }
      }

    private void removeClusterAppTier()
      throws PssInternalException
      {
        DbCluster dbCluster = m_instance.getCluster();
        if ( dbCluster == null )
          {
            return;
          }

        for ( DbInstance dbInstance : dbCluster.getInstances( true ) )
          {
            // The loop includes m_instance, whose link is already gone, so its load returns null
            // and it is skipped.
            this.removeInstanceAppTier( dbInstance );
          }
      }

    private void removeInstanceAppTier( DbInstance dbInstance )
      throws PssInternalException
      {
        DbInstanceAppTier dbInstanceAppTier = DbInstanceAppTier.load( dbInstance, m_apptier, false );
        // A missing link ends the recursion, the same stop rule that connect applies to an
        // existing link.
        if ( dbInstanceAppTier == null )
          {
            return;
          }

        dbInstanceAppTier.delete();

        // propagate instance->apptier to minor instances
        for ( DbInstanceDependency dbInstanceDependency : dbInstance.getDependentMinorInstances() )
          {
            if ( dbInstanceDependency.getMinorInstance().getTechnology().getTechnologyCode().isAutoAdded() )
              {
                this.removeInstanceAppTier( dbInstanceDependency.getMinorInstance() );
              }
          }
      }

    /**
     * Return an exception that informs the user that there are multiple cluster members, and therefore he must approve
     *
     * @param dbInstance
     * @param isCli:
     *            when executed from the UI we have one error code, cannot show all the instance names and require
     *            approval
     *            in a second error when executed from the CLI, this is when a specific error code is required, this is
     *            not
     *            required from planning (GUI) because multiple cluster members change is not an option there
     * @return
     */
    public static InfraException getClusterChangeError( DbInstance dbInstance, boolean isCli )
      throws PssInternalException
      {
        // Returns null when the instance has no cluster or its cluster has at most one member;
        // otherwise the resource is 17911 for the CLI and 17910 for other callers.
        if ( dbInstance.getCluster() == null )
          {
            return null;
          }

        if ( dbInstance.getCluster().getInstances( true ).size() <= 1 )
          {
            return null;
          }

        int resource;
        if ( isCli )
          {
            resource = 17911;
          }
        else
          {
            resource = 17910;
          }

        InfraException e = new InfraException( resource, "approve cluster change" );
        return e;
      }
  }
