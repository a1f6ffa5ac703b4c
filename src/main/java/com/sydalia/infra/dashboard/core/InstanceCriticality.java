package com.sydalia.infra.dashboard.core;

import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;

import java.util.HashMap;
import java.util.Map;

/**
 * A POJO object: It builds a map of which instance ID belongs to which criticality
 */
public final class InstanceCriticality {
	
    private final Map<Integer,Integer> m_instances = new HashMap<Integer,Integer>();

    /** CTOR */
    public InstanceCriticality () throws PssInternalException {
        // Reads every instance once per dashboard build, so items look up criticality without
        // further queries.
        I3DbResultSetQuery q = new I3DbResultSetQuery("GetAllInstances", "in_dashboard.xml");
        try {
            HashMap<String,String> row;
            for (;;) {
                row = q.getNext();
                if (row == null)
                    break;
                // A null or non-numeric column makes Integer.valueOf throw a
                // NumberFormatException, which ends the load.
                Integer id = Integer.valueOf(row.get("INSTANCE_ID"));
                Integer criticality = Integer.valueOf(row.get("INSTANCE_CRITICALITY"));
                // For a duplicate instance ID, the last row read wins.
                m_instances.put (id,criticality);
            }
        }
        finally {
            // Runs even when a row fails to parse.
            q.free();
        }
    }
    /**
     * Return the criticality of this instance
     * If the value is not found, then return MEDIUM
     */
    public Criticality getCriticality (int instanceId) throws PssInternalException {
        Integer code = m_instances.get (instanceId);
    	// An instance missing from the map counts as MEDIUM, not OK.
    	if (code == null)
    		return Criticality.MEDIUM;
    	return Criticality.produce (code);
    }
}
