/*
 * Defines the contract for a discovered link between a local and a remote topology entity with a
 * direction, plus the enums that select how connections are grouped and filtered.
 */
package com.sydalia.autodiscovery.topology;

public interface Connection extends TopologyBasicEntity, Cloneable
{
	public enum ConnectionGroupingMethod 
	{
		NO_GROUP,
		GROUP_BY_TARGET_ENTITY,
		GROUP_UNKNOWN_BY_SERVER
	}

	public static enum ConnectionDirection 
	{
		INCOMING, 
		OUTGOING,
		/**
		 * ALL lets callers ask for both directions at once instead of naming one direction.
		 */
		ALL;
	}
	
	public enum InstanceConnectionType
	{
		INSTANCE_INSTANCE,
		INSTANCE_REGISTERED_SERVER,
		INSTANCE_NON_REGISTERED_SERVER,
		/**
		 * INSTANCE_ALL likewise matches every instance connection type.
		 */
		INSTANCE_ALL;
	}
	
	ConnectionDirection getDirection();
	void setDirection(ConnectionDirection direction);
	//as source if out connection
	TopologyBasicEntity getLocalEntity();
	
	//as target in only out connection
	TopologyBasicEntity getRemoteEntity();
	
	void setRemoteEntity(TopologyBasicEntity remoteEntity);
	void setLocalEntity(TopologyBasicEntity localEntity);
	Object clone();
	
	
	
}
