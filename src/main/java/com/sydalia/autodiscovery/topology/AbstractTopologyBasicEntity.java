/*
 * Keeps the id, creation and modification times, discovery status and type that topology entities
 * have in common, as plain fields behind getters and setters. All of them start null except the
 * discovery status, which the second constructor sets.
 */
package com.sydalia.autodiscovery.topology;

import java.io.Serializable;

/**
 * Holds the persisted fields every topology entity shares.
 */
public abstract class AbstractTopologyBasicEntity implements TopologyBasicEntity, Serializable {
	private static final long serialVersionUID = 1526312470395113371L;

	private Long m_id;
	private Long m_createTime;
	private Long m_modifyTime;
	private DiscoveryStatus m_discoveryStatus;
	private Type m_type;

	protected AbstractTopologyBasicEntity() {
	}

	protected AbstractTopologyBasicEntity(DiscoveryStatus discoveryStatus) {
		m_discoveryStatus = discoveryStatus;
	}

	public Long getId() {
		return m_id;
	}

	public void setId(Long id) {
		m_id = id;
	}

	public Long getCreateTime() {
		return m_createTime;
	}

	public void setCreateTime(Long createTime) {
		m_createTime = createTime;
	}

	public Long getModifyTime() {
		return m_modifyTime;
	}

	public void setModifyTime(Long modifyTime) {
		m_modifyTime = modifyTime;
	}

	public DiscoveryStatus getDiscoveryStatus() {
		return m_discoveryStatus;
	}

	public void setDiscoveryStatus(DiscoveryStatus discoveryStatus) {
		m_discoveryStatus = discoveryStatus;
	}

	/**
	 * The type as stored; subclasses return their fixed type from getType.
	 */
	public Type getType() {
		return m_type;
	}

	/**
	 * Protected, so only subclasses and classes in this package can change the stored type; other
	 * callers can only read it.
	 */
	protected void setType(Type type) {
		m_type = type;
	}
}
