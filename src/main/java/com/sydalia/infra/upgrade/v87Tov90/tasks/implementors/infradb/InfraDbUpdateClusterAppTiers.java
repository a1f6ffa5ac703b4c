/*
 * Upgrade task that, on the main thread only, loads all clusters and passes each one in turn to
 * EntityInstanceAppTier.handleCluster.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbClusters;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.entities.EntityInstanceAppTier;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.exception.PssInternalException;

public class InfraDbUpdateClusterAppTiers extends UpgradeTask
{
    @Override
    protected void doWork() throws PssInternalException 
    {
    	// Other threads return without handling any cluster.
    	if (!MainThread.isMainThread())
    		return;
    	
        for (DbCluster dbCluster : DbClusters.loadAll())
        	handleCluster(dbCluster);
    }

	private void handleCluster(DbCluster dbCluster) throws PssInternalException 
	{
		EntityInstanceAppTier.handleCluster(dbCluster);
	}

}
