/*
 * Decides whether one action item depends on another through database cluster membership, using
 * cluster rows loaded once. getInstance creates the instance lazily, and loading runs the
 * LoadClusters query and merges rows that share a technology and name key into one
 * ClusterInformation, so each cluster gathers all its instance ids. clearCache drops the instance,
 * so the next getInstance loads again. depends is true if either of two resource-code rules holds.
 */
package com.sydalia.infra.actionitem.core.dependency.cluster;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;

import java.util.Hashtable;

public class ClusterActionItemsDependency {
    private static volatile ClusterActionItemsDependency m_instance = null;
    /**
     * Keyed by ClusterInformation.getKey, which is technology code and cluster name.
     */
    private Hashtable<String, ClusterInformation> m_clusters = new Hashtable<>();

    private ClusterActionItemsDependency() throws PssInternalException {
        load();
    }

    private void load() throws PssInternalException {
        I3DbResultSetQuery query = new I3DbResultSetQuery("LoadClusters", "in_action_item.xml");
        try {
            while (true) {
                Parameters parameters = query.getNextRow();
                if (parameters == null) {
                    break;
                }
                load(parameters);
            }
        } finally {
            // The query is freed even when reading or merging a row throws.
            query.free();
        }
    }

    private void load( Parameters parameters ) throws PssInternalException {
        ClusterInformation information = new ClusterInformation( parameters );
        ClusterInformation existing = m_clusters.get( information.getKey() );
        if ( existing == null ) {
            // first item
            m_clusters.put( information.getKey(), information );
        } else {
            // A repeated key adds the row's instance ids to the first entry and drops the rest of
            // the new row.
            existing.addInstance( information );
        }
    }

    public static ClusterActionItemsDependency getInstance() throws PssInternalException {
        if ( m_instance == null ) {
            m_instance = new ClusterActionItemsDependency();
        }
        return m_instance;
    }

    public static void clearCache() throws PssInternalException {
        // The next getInstance call builds a new instance and queries the database again.
        m_instance = null;
    }

    public boolean depends( ActionItem source, ActionItem target ) throws PssInternalException {
        if ( isDependByInstances( source, target ) ) {
            return true;
        }
        if ( isDependBySameCluster( source, target ) ) {
            return true;
        }
        return false;
    }

    /**
     * Only the two source codes qualify here, together with target code 17915, and the two items
     * must also resolve to the same cluster key.
     */
    private boolean isDependBySameCluster( ActionItem source, ActionItem target ) throws PssInternalException {
        int sourceResource = source.getResource().getCode();
        if ( sourceResource != 17914 &&
             sourceResource != 17913 ) {
            return false;
        }
        int targetResource = target.getResource().getCode();
        if ( targetResource != 17915 ) {
            return false;
        }
        if ( ! getClusterKey( target ).equals( getClusterKey( source ) ) ) {
            return false;
        }
        return true;
    }

    /**
     * Applies to all three codes. The target depends when its database instance is one of the ids
     * loaded for the source's cluster, and an unknown cluster gives false.
     */
    private boolean isDependByInstances( ActionItem source, ActionItem target ) throws PssInternalException {
        int sourceResource = source.getResource().getCode();
        if ( sourceResource != 17915 &&
             sourceResource != 17914 &&
             sourceResource != 17913 ) {
            return false;
        }
        String key = getClusterKey( source );
        ClusterInformation cluster = m_clusters.get( key );
        if ( cluster == null ) {
            return false;
        }
        return cluster.depends( target );
    }

    /**
     * Built from the resource's cluster-name and cluster-technology parameters, so it matches a
     * loaded key only if the technology value equals the code that produceTechnology gave the
     * database row.
     */
    private String getClusterKey( ActionItem item ) throws PssInternalException {
        String clusterName = item.getResource().getParameters().getParameterValue( "cluster-name", true );
        String clusterTechnology = item.getResource().getParameters().getParameterValue( "cluster-technology", true );
        return ClusterInformation.getKey( clusterTechnology, clusterName );
    }
}
