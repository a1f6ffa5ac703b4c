/*
 * Adds the INCL_INPX_ID column to the cluster table and then assigns a real proxy to each cluster
 * that received the marker value. The overrides supply the base task with the new table
 * definition, the copy statement and the column and table names. After super.doWork(), all
 * clusters are loaded and each one whose proxy id is -1 gets a proxy chosen from its instances.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbClusters;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTaskInfraDbAddTableColumn;
import com.sydalia.shared.exception.PssInternalException;

public class InfraDbAddTableColumnCluster extends UpgradeTaskInfraDbAddTableColumn {

	@Override
	protected String getCreateTableText() {
		return "CREATE TABLE PS_INCL_CLUSTER ( " +
				"INCL_ID INTEGER PRIMARY KEY ," +
				" INCL_INPX_ID INTEGER NOT NULL," +
				" INCL_NAME VARCHAR(256) NOT NULL," +
				" INCL_PHYSICAL_NAME VARCHAR(256)," +
				" INCL_PHYSICAL_ID VARCHAR(256)," +
				" INCL_TYPE VARCHAR(256)," +
				" INCL_INTE_CODE VARCHAR(2) NOT NULL," +
				" INCL_CREATE_TIME TIMESTAMP NOT NULL," +
				" INCL_UPDATE_TIME TIMESTAMP NOT NULL," +
				" INCL_DELETED VARCHAR(1) NOT NULL" +
				" )";
	}

	@Override
	protected String getInitializeText(String tempTableName) {
		// Copies old rows by column position and writes -1 into INCL_INPX_ID, which is NOT NULL
		// and so needs some value; updateProxy later finds these rows by that -1.
		return "insert INTO PS_INCL_CLUSTER select INCL_ID, -1, " +
				"INCL_NAME, " +
				"INCL_PHYSICAL_NAME, " +
				"INCL_PHYSICAL_ID, " +
				"INCL_TYPE, " +
				"INCL_INTE_CODE, " +
				"INCL_CREATE_TIME, " +
				"INCL_UPDATE_TIME, " +
				"INCL_DELETED  from " + tempTableName;
	}

	@Override
	protected void postAddActions() throws PssInternalException {
	}

	@Override
	protected String getNewColumnName() {
		return "INCL_INPX_ID";
	}

	@Override
	protected String getTableName() {
		return "PS_INCL_CLUSTER";
	}
	
	@Override
	protected void doWork() throws PssInternalException {
		super.doWork();
		updateProxy();
	}


	private void updateProxy() throws PssInternalException {
		DbClusters clusters = DbClusters.loadAll();
		for(DbCluster dbCluster : clusters){
		
			if(dbCluster.getProxy().getId() == -1){
				updateProxy(dbCluster);
			}
		}
	}

	private void updateProxy(DbCluster dbCluster) throws PssInternalException {
		// Example: a cluster whose first instance runs on a server behind proxy 3 is given proxy
		// 3. A cluster with no instances is given DbProxy.loadFirst(). The change is persisted by
		// update().
		DbInstances instances = dbCluster.getInstances(true);
		if (instances.size() == 0){
			dbCluster.setProxy(DbProxy.loadFirst());
		}else{
			dbCluster.setProxy(instances.getFirst().getServer().getProxy());
		}
		dbCluster.update();
		
	}

}
