/*
 * Gives each J2EE and Web instance that has no cluster yet a cluster of its own, across all
 * proxies. For each such instance, getCluster looks for a name, scoped to the instance's proxy and
 * technology, that is either unused or held by a cluster with no instances. It creates a
 * STANDALONE cluster when the name is unused. updateCluster then stores the cluster on the
 * instance with empty cluster data and persists the instance.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

public class InfraDbCreateDefaultClusters extends UpgradeTask {

	@Override
	protected void doWork() throws PssInternalException {
		// For each j2ee and web instance, assign a cluster (if instance does not belong to a cluster yet)
		DbInstances dbInstances = DbInstances.loadByTechnologyOnAllProxies(DbTechnology.loadByCode(RegisteredProductJ2ee.TECHNOLOGY_J2EE.getCode(), true), false);
		updateCluster(dbInstances);
		
		dbInstances = DbInstances.loadByTechnologyOnAllProxies(DbTechnology.loadByCode(RegisteredProductWeb.TECHNOLOGY_WEB.getCode(), true), false);
		updateCluster(dbInstances);
	}

	private void updateCluster(DbInstances dbInstances) throws PssInternalException {
		for (DbInstance dbInstance : dbInstances) {
			// Instances that already belong to a cluster are left unchanged.
			if (dbInstance.getCluster() == null) {
				DbCluster dbCluster = getCluster(dbInstance);
				dbInstance.setCluster(dbCluster);
				dbInstance.setClusterData("");
				dbInstance.update();
			}
		}		
	}

	private DbCluster getCluster(
			DbInstance dbInstance) throws PssInternalException{

		int i = 0;
		DbCluster dbCluster = null;
		String clusterName = dbInstance.getServer().getName() + "_" + dbInstance.getName();
		String clusterPrefix = clusterName;
		DbProxy dbProxy = dbInstance.getServer().getProxy();
		// Find the first name that is unused or belongs to an empty cluster
		while (true) {
			dbCluster = DbCluster.loadByProxyTechnologyAndName(dbProxy, dbInstance.getTechnology(), clusterName, false);
			// An existing cluster with no instances is reused as is instead of being created
			// again.
			if (dbCluster == null || dbCluster.getInstances(true).size() == 0) {
				if (dbCluster ==null){
					
					dbCluster = new DbCluster();
					dbCluster.setName(clusterName);
					dbCluster.setProxy(dbProxy);			
					dbCluster.setPhysicalId("");
					dbCluster.setPhysicalName("");
					dbCluster.setType(ClusterType.STANDALONE.getCode());
					dbCluster.setTechnology(dbInstance.getTechnology());			
					dbCluster.add();
				}
				
				return dbCluster;
			}
			i++;
			// Suffixes start at 1 on the server_instance prefix; for example, if srv1_app holds
			// instances, srv1_app_1 is tried next, then srv1_app_2.
			clusterName = clusterPrefix + "_" +  i;
		}
	}
}
