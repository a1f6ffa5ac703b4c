package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.topology.TopologyBasicEntity;

import java.util.GregorianCalendar;

import org.hibernate.Session;

/**
 * Base class for all hibernate DAO classes.
 */
public abstract class ADDAOHibernate implements ADDAO {

	/**
	 * Saves a new entity or updates an existing one, setting its create and modify times.
	 * @param context - DB Session Wrapper
	 * @param topologyEntity - Entity to save or update
	 * @return the saved entity
	 * @throws ADException - Exception thrown when could not save or update the entity.
	 */
	public TopologyBasicEntity saveOrUpdate(ADDBContext context, TopologyBasicEntity topologyEntity) throws ADException {
	
		try {
			Session session = (Session) context.getSession();
						
			// The create time is set only on the first save. The modify time is refreshed on every
			// save, and both are epoch milliseconds.
			Long createTime = topologyEntity.getCreateTime();
			if (createTime == null){
				topologyEntity.setCreateTime(new GregorianCalendar().getTimeInMillis());
			}
			topologyEntity.setModifyTime(new GregorianCalendar().getTimeInMillis());
			
			// A non-null id means the entity is already stored, so it is updated. A null id means
			// it is new and is persisted.
			if (topologyEntity.getId() != null){
				ADLogger.focalLogger.finer("updating entity " + topologyEntity);
				session.update(topologyEntity);
			}else{
				ADLogger.focalLogger.finer("creating entity " + topologyEntity);
				session.persist(topologyEntity);
			}
			return topologyEntity;
		} catch (Exception e) {
			// Any failure is wrapped in an ADException that carries the entity.
			throw new ADException("1005177", new Object[] {topologyEntity}, 19, e);
		}
	}

	/**
	 * Updates an Session Entity, and skip the "modify-time" and "create-time" fields
	 * @param context - DB Session Wrapper
	 * @param topologyEntity - Entity to update
	 * @throws ADException - Exception thrown when could not execute the session update.
	 */
	protected void updateNoMetaFields(ADDBContext context, TopologyBasicEntity topologyEntity) throws ADException {
	
		try {
			Session session = (Session) context.getSession();
			// The create and modify times are left as stored. This suits changes that only touch
			// relations.
			session.update(topologyEntity);
		} catch (Exception e) {
			throw new ADException("1005177", new Object[] {topologyEntity}, 19, e);
		}
	}


}
