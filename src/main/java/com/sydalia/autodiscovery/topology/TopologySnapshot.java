/*
 * Holds one snapshot of entities and the connections between them, and answers which entities and
 * connections are reachable from a given entity. The constructor indexes every connection under
 * both of its end entities. getConnectionGroup then walks that index breadth-first from a root and
 * caches the resulting ConnectionGroup under each entity it contains, so a later call for any
 * member returns the same group without another walk.
 */
package com.sydalia.autodiscovery.topology;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class TopologySnapshot {
	protected TopologyEntity[] m_entities;
	protected Connection[] m_outgoingConnections;
	
	/**
	 * Adjacency index from each entity to every connection touching it; a connection whose two
	 * ends are the same entity appears twice in that entity's list.
	 */
	Map<TopologyBasicEntity, LinkedList<Connection>> m_connectionsMap;
	/**
	 * Filled lazily by getConnectionGroup; one group object is shared by all of its member
	 * entities.
	 */
	Map<TopologyBasicEntity, ConnectionGroup> m_connectionGroupsMap;
	
	public TopologyEntity[] getEntities() {return m_entities;}
	public Connection[] getConnections() {return m_outgoingConnections;}
	
	public TopologySnapshot(TopologyEntity[] entities, Connection[] outgoingConnections) {
		m_entities = entities;
		m_outgoingConnections = outgoingConnections;
		
		m_connectionGroupsMap = new HashMap<TopologyBasicEntity, ConnectionGroup>();
		
		// create m_connectionsMap
		m_connectionsMap = new HashMap<TopologyBasicEntity, LinkedList<Connection>>();
		for (Connection connection : getConnections()) {
			TopologyBasicEntity aSide = connection.getLocalEntity();
			if (!m_connectionsMap.containsKey(aSide))
				m_connectionsMap.put(aSide, new LinkedList<Connection>());
			m_connectionsMap.get(aSide).add(connection);
			
			TopologyBasicEntity bSide = connection.getRemoteEntity();
			if (!m_connectionsMap.containsKey(bSide))
				m_connectionsMap.put(bSide, new LinkedList<Connection>());
			m_connectionsMap.get(bSide).add(connection);
		}
	}
	
	/**
	 * For connections A-B and B-C with root A: grey {A} takes A-B and yields {B}; grey {B} skips
	 * A-B, takes B-C and yields {C}; grey {C} finds only B-C, already taken, so the loop ends with
	 * entities A, B, C and two connections. A root with no connections gives a group of itself
	 * alone.
	 */
	public ConnectionGroup getConnectionGroup(TopologyEntity rootEntity) {
		
		if (m_connectionGroupsMap.containsKey(rootEntity)) {
			return m_connectionGroupsMap.get(rootEntity);
		}
		
		Set<Connection> connectionsSet = new HashSet<Connection>();
		Set<TopologyBasicEntity> blackSet = new HashSet<TopologyBasicEntity>();
		Set<TopologyBasicEntity> greySet = new HashSet<TopologyBasicEntity>(); // next in branch
		greySet.add(rootEntity);

		Set<TopologyBasicEntity> whiteSet = new HashSet<TopologyBasicEntity>(); // temporary set of all next in branch (= new grey Set)
		do {
			for (TopologyBasicEntity entity : greySet) {
				LinkedList<Connection> instanceConnections = m_connectionsMap.get(entity);
				
				if (instanceConnections != null) {
					for (Connection currentConnection : instanceConnections) {
						if (connectionsSet.contains(currentConnection))
							continue;
						
						connectionsSet.add(currentConnection);
						
						TopologyBasicEntity local = currentConnection.getLocalEntity();
						TopologyBasicEntity remote = currentConnection.getRemoteEntity();
						
						TopologyBasicEntity newEntity;
						if (local.equals(entity))
							newEntity = remote;
						else
							newEntity = local;
						
						// Only the current frontier is excluded, so an entity already done may
						// return to the frontier; it then adds nothing, since all its connections
						// are already in connectionsSet.
						if (!greySet.contains(newEntity))
							whiteSet.add(newEntity);						
					}					
				}
				blackSet.add(entity);
			}
			
			greySet = whiteSet;
			whiteSet = new HashSet<TopologyBasicEntity>();
			
		} while(!greySet.isEmpty());
		
		//	convert sets to relevant arrays
		TopologyBasicEntity[] resultEntities = new TopologyEntity[blackSet.size()];
		// The array's runtime type is TopologyEntity[], so every reached entity must be a
		// TopologyEntity or the store below throws ArrayStoreException.
		int i = 0;
		
		for (TopologyBasicEntity entity : blackSet) {
			resultEntities[i] = entity;
			i++;
		}
		
		Connection[] resultConnections = new Connection[connectionsSet.size()];
		i = 0;
		for (Connection connection : connectionsSet) {
			resultConnections[i] = connection;
			i++;
		}

		// create connection group and update connectionGroupsMap
		ConnectionGroup connectionGroup = new ConnectionGroup(resultEntities, resultConnections);
		
		for (TopologyBasicEntity entity : connectionGroup.getEntities())
			m_connectionGroupsMap.put(entity, connectionGroup);
		
		return connectionGroup;
	}
	
	public String toString()
	{
	   return m_entities.length + " entities, " + m_outgoingConnections.length + " connections";
	}
}
