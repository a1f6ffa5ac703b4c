/*
 * Makes a replication server instance's apptier connections follow the environments of a given set
 * of Sybase instances. updateConnections first loads the server's current connections. Then, for
 * each Sybase instance, it connects the server to every environment that instance belongs to,
 * creating an apptier of the server's technology when the environment has none. Apptier ids of
 * connections that already existed go into a shared list, and afterwards each earlier connection
 * whose apptier is not in that list is removed.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.EnhancedDbEnvironment;
import com.sydalia.infra.db.EnhancedDbInstanceApptier;
import com.sydalia.infra.setup.core.entities.EntityAppTier;
import com.sydalia.infra.setup.core.entities.EntityInstanceAppTier;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.types.TechnologyCodeSybaseReplicationServer;

import java.util.Iterator;
import java.util.LinkedList;

public class ReplicationServerConnections {
	
	public static void updateConnections (DbProxy dbProxy, Integer replicationServerId, 
			LinkedList<Integer> sybaseInstancesIds) throws PssInternalException {
		// A null or empty list returns before anything is loaded, so the existing connections stay
		// as they are instead of all being removed.
		if(sybaseInstancesIds == null || sybaseInstancesIds.isEmpty()){
			return;
		}
		DbInstance dbInstanceReplicationServer = DbInstance.loadById(replicationServerId, true);
		// Loaded before any additions, so the snapshot holds only the connections that existed on
		// entry; connections added in this run are not in it and survive the removal step.
		DbInstanceAppTiers currentConnections = DbInstanceAppTiers.loadByInstance(dbInstanceReplicationServer);
		LinkedList<Integer> commonConnections = new  LinkedList<Integer>();
		for (Integer sybaseInstanceId: sybaseInstancesIds) {
			DbInstance dbInstanceSybase = DbInstance.loadById(sybaseInstanceId, true);
			handleConnection(dbProxy , dbInstanceReplicationServer, dbInstanceSybase, commonConnections);
		}
		removeOldConnections(dbProxy ,currentConnections, commonConnections);
	}


	private static void removeOldConnections(DbProxy dbProxy, 
			LinkedList<EnhancedDbInstanceApptier> oldConnections,
			LinkedList<Integer> commonConnections) throws PssInternalException {
		
		for (EnhancedDbInstanceApptier dbInstanceApptier :oldConnections) {
			// Skips connections whose apptier some Sybase instance's environment still uses.
			if (commonConnections.contains(dbInstanceApptier.getAppTier().getId())) {
				continue;
			}
			EntityInstanceAppTier entity = new EntityInstanceAppTier(dbInstanceApptier);
			entity.remove(true, false, false);
		}
	}

	// connects the replication server to the environments of the sybase instance
	// and collects the apptiers of connections that already exist
	private static void handleConnection(DbProxy dbProxy, 
			DbInstance dbInstanceReplicationServer,
			DbInstance dbInstanceSybase, 
			LinkedList<Integer> commonConnections) throws PssInternalException {
		
		for (EnhancedDbInstanceApptier dbInstanceApptier : DbInstanceAppTiers.loadByInstance(dbInstanceSybase)) {
			EnhancedDbEnvironment environment = dbInstanceApptier.getAppTier().getEnvironment();
			// Searches all of the environment's instance-apptiers for the replication server
			// itself.
			DbInstanceAppTier instanceApptierReplicationServer = 
					getIfConnectedToEnvironment(environment, dbInstanceReplicationServer);
			
			if(instanceApptierReplicationServer == null) {
				DbAppTier dbAppTier =  getApptier (environment, dbInstanceReplicationServer);
				EntityInstanceAppTier entity = new EntityInstanceAppTier(dbInstanceReplicationServer
						, dbAppTier);
				entity.add();
			}
			else {
				// One apptier id can be added more than once when several Sybase instances share
				// an environment; the contains check in removeOldConnections is unaffected.
				commonConnections.add(instanceApptierReplicationServer.getAppTier().getId());
			}
			
		}
	}


	private static DbInstanceAppTier getIfConnectedToEnvironment( EnhancedDbEnvironment environment,
			DbInstance dbInstance) throws PssInternalException {
		LinkedList<EnhancedDbInstanceApptier> instanceApptiers = DbInstanceAppTiers.loadByEnvironment(environment);
		for (EnhancedDbInstanceApptier instanceApptier : instanceApptiers) {
			if(instanceApptier.getInstance().equals(dbInstance)) {
				return instanceApptier;
			}
		}
		
		return null;
	}


	private static DbAppTier getApptier(DbEnvironment environment,DbInstance dbInstanceReplicationServer) throws PssInternalException {
		LinkedList<DbAppTier> apptiers = environment.getAppTiersSorted();
		
		// delete apptier with different technology
		for (Iterator<DbAppTier> apptiersIterator = apptiers.iterator(); apptiersIterator.hasNext();) {
			DbAppTier dbAppTier = apptiersIterator.next();
			if(!dbAppTier.getTechnology().equals(dbInstanceReplicationServer.getTechnology())) {
				apptiersIterator.remove();
			}
		}
		if(!apptiers.isEmpty())
			return apptiers.getFirst();
		
		// environment doesn't have an apptier that fits the replication server instance
		// -> add a default replication server apptier
		String defaultApptierName = new TechnologyCodeSybaseReplicationServer().getResourceTextSafe(); 
		// Creates the new apptier in that environment, named after the replication server
		// technology text and given the server's technology.
		return (new EntityAppTier(defaultApptierName, environment, dbInstanceReplicationServer.getTechnology())).add();
		
		
	}
	
}
