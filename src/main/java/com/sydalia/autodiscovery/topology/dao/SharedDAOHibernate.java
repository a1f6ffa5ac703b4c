/*
 * Loads an entity's property set on demand. It runs a named query only when the Hibernate
 * collection behind getAdProperties is not yet initialized, then stores the result on the entity
 * with setAdProperties. Query failures are logged at WARNING and rethrown as ADException "1005179"
 * with the query name.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.topology.AbstractTopologyEntity;
import com.sydalia.autodiscovery.topology.Property;
import com.sydalia.autodiscovery.topology.TopologyEntity;
import com.sydalia.shared.logger.Level;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.classic.Session;

public class SharedDAOHibernate extends ADDAOHibernate implements SharedDAO {

    private static final String QUERY_GET_ENTITY_PROPERTIES = "entity.getEntityProperties";
    public static final String DELETE_ENTITY_DELETE_ENTITIES_BY_IDS = "entity.deleteEntitiesByIDs";

    public void initEntityProperties(ADDBContext context, TopologyEntity entity) throws ADException {
        // The cast sits outside the try block, so an entity that is not an AbstractTopologyEntity
        // throws ClassCastException, not ADException. Once the set is initialized, later calls
        // skip the query.
        if (!Hibernate.isInitialized(((AbstractTopologyEntity) entity).getAdProperties())) {
            try {
                Set<Property> rc = null;
                Session session = (Session) context.getSession();

                Query query = session.getNamedQuery(QUERY_GET_ENTITY_PROPERTIES);
                query.setParameter("entity", entity);
                // Copying into a HashSet removes duplicate rows. An empty result is still stored
                // as an empty set, so the entity ends up with an initialized, empty collection.
                rc = new HashSet<Property>(query.list());
                if (rc.size() == 0) {
                    ADLogger.ADTLogger.finer("No properties for entity " + entity + " was found in the DB");
                }
                entity.setAdProperties(rc);
            }
            catch (Exception e) {
                ADLogger.focalLogger.log(Level.WARNING, "1005179", new Object[] { QUERY_GET_ENTITY_PROPERTIES }, e);
                throw new ADException("1005179", new Object[] { QUERY_GET_ENTITY_PROPERTIES }, 19, e);
            }
        }
    }
}
