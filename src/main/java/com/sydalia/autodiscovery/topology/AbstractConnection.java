/*
 * Base for connection entities that link a local and a remote topology entity, with a direction
 * that is read from the local entity's side. The type is fixed to CONNECTION, and the server name
 * is taken from the local entity, so a connection reports the server of its local end. The
 * discovery status goes to the superclass constructor, while the two ends and the direction stay
 * mutable through setters.
 */
package com.sydalia.autodiscovery.topology;

import java.io.Serializable;

/**
 * Extends AbstractTopologyEntity in order to add connection specific fields.
 *
 */

public abstract class AbstractConnection extends AbstractTopologyEntity implements Connection, Serializable {
	
	private static final long serialVersionUID = 3411214175335675526L;
	private TopologyBasicEntity m_localEntity;
	private TopologyBasicEntity m_remoteEntity;

	/** Connection direction according to the local entity*/
	private Connection.ConnectionDirection m_direction;

	/**
	 * Creates a new <code>AbstractConnection</code> instance.
	 *
	 */
	protected AbstractConnection(){
		
	}
      
	
	/**
	 * Creates a new <code>AbstractConnection</code> instance.
	 *
	 */
	public AbstractConnection(TopologyBasicEntity _localEntity,TopologyBasicEntity _remoteEntity,
			Connection.ConnectionDirection direction,TopologyEntity.DiscoveryStatus discoveryStatus) {
		// Only the discovery status is passed up; the entities and direction are stored here as
		// given, with no null checks.
		super(discoveryStatus);
		m_localEntity = _localEntity;
		m_remoteEntity = _remoteEntity;
		m_direction = direction;
	}

	@Override
	public TopologyEntity.Type getType() {
		return TopologyEntity.Type.CONNECTION;
	}

	@Override
	public String getServerName() {
		// Needs a local entity to be set; after the protected no-argument constructor it stays
		// null until setLocalEntity is called.
		return m_localEntity.getServerName();
	}

	@Override
	public TopologyBasicEntity getLocalEntity() {
		return m_localEntity;
	}

	@Override
	public TopologyBasicEntity getRemoteEntity() {
		return m_remoteEntity;
	}

	@Override
	public Connection.ConnectionDirection getDirection() {
		return m_direction;
	}


	@Override
	public void setDirection(Connection.ConnectionDirection _direction) {
		m_direction = _direction;
	}

	@Override
	public String toString()  {
		StringBuffer strBuff = new StringBuffer();
		if(m_localEntity != null) {
			strBuff.append(m_localEntity.toString());
		}
		// m_direction must be non-null here, though either entity may be null. INCOMING renders as
		// local<==remote, and every other direction renders as local==>remote.
		if(m_direction.equals(Connection.ConnectionDirection.INCOMING)) {
			strBuff.append("<==");
		}
		else {
			strBuff.append("==>");
		}
		if(m_remoteEntity != null) {
			strBuff.append(m_remoteEntity.toString());
		}
		return strBuff.toString();
	}


	@Override
	public Object clone() {
		try {
			// Delegates to the superclass clone and rethrows a CloneNotSupportedException as an
			// unchecked RuntimeException, so callers need no checked-exception handling.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Clone not supported", e);
		}
	}


	@Override
	public void setRemoteEntity(TopologyBasicEntity remoteEntity) {
		m_remoteEntity = remoteEntity;
	}


	@Override
	public void setLocalEntity(TopologyBasicEntity localEntity) {
		m_localEntity = localEntity;
	}

}
