/*
 * Holds one cluster's name, its technology and the database instance ids that belong to it, built
 * from a single query row. Rows for the same cluster are merged through addInstance, and depends
 * tests whether a target item's database instance is among the stored ids.
 */
package com.sydalia.infra.actionitem.core.dependency.cluster;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

public class ClusterInformation {
    private String m_clusterName;
    private TechnologyCode m_technology;
    private LinkedList<Integer> m_instances;

    public ClusterInformation( Parameters parameters ) throws PssInternalException {
        m_clusterName = parameters.getParameterValue( "CLUSTER_NAME", true );
        String technology = parameters.getParameterValue( "TECHNOLOGY", true );
        m_technology = RegisteredProducts.getInstance().produceTechnology( technology );
        m_instances = new LinkedList<>();

        // Each row holds one instance, so the list starts with exactly one id.
        int instance = parameters.getParameterValueAsInteger( "INSTANCE_ID", true );
        m_instances.add( instance );
    }

    public String getKey() {
        return getKey( m_technology.getCode(), m_clusterName );
    }

    /**
     * Joins the two parts with a single space: technology T and name N give "T N".
     */
    static public String getKey( String technology, String name ) {
        return technology + " " + name;
    }

    public void addInstance( ClusterInformation other ) {
        // Ids are appended without a duplicate check, and duplicates do not change the result of
        // contains.
        m_instances.addAll( other.m_instances );
    }

    public boolean depends( ActionItem target ) throws PssInternalException {
        DbInstance dbInstance = target.getDbInstance();
        // Items without a database instance never depend through a cluster.
        if ( dbInstance == null ) {
            return false;
        }
        if ( ! m_instances.contains( dbInstance.getId() ) ) {
            return false;
        }
        return true;
    }
}
