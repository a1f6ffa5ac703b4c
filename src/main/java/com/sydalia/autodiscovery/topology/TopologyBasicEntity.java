package com.sydalia.autodiscovery.topology;

/**
 * An element of the discovered topology (server, instance, socket, connection), persisted with an
 * id and its create and modify times (epoch milliseconds).
 */
public interface TopologyBasicEntity {
	/**
	 * FULL when the entity was detected on its own host, PARTIAL when it is only known from
	 * another host (a remote end of a connection, a name resolved from an IP).
	 */
	public enum DiscoveryStatus {
		FULL,
		PARTIAL
	}

	public enum Type {
		SERVER,
		INSTANCE,
		SOCKET,
		CONNECTION
	}

	public Long getId();

	public void setId(Long id);

	public Long getCreateTime();

	public void setCreateTime(Long createTime);

	public Long getModifyTime();

	public void setModifyTime(Long modifyTime);

	public DiscoveryStatus getDiscoveryStatus();

	public void setDiscoveryStatus(DiscoveryStatus discoveryStatus);

	public Type getType();

	/**
	 * @return the name of the server the entity lives on
	 */
	public String getServerName();
}
