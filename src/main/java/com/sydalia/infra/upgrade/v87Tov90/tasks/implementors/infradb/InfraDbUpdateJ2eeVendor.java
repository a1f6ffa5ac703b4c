/*
 * Upgrade task that fills in a missing vendor on J2EE instances across all proxies. On the main
 * thread it loads those instances and skips any whose vendor is already set. For each of the rest
 * it reads app_server_vendor from the registry, under the instance's path and on the proxy of the
 * instance's server, then stores that value and updates the instance.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.processes.SetupProcessAppTierJ2ee;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;

public class InfraDbUpdateJ2eeVendor extends UpgradeTask {

	@Override
	protected void doWork() throws PssInternalException {

		if (!MainThread.isMainThread())
    		return;

		for (DbInstance dbInstance : DbInstances.loadByTechnologyOnAllProxies(RegisteredProductJ2ee.TECHNOLOGY_J2EE, true)) {
			String vendor = dbInstance.getVendor();

			// Null and empty vendors are both treated as missing; any other value is left
			// unchanged.
			if (!new EnhancedString(vendor).isEmptyOrNull())
				continue;

			updateVendor(dbInstance);
		}

	}

	private void updateVendor(DbInstance dbInstance) throws PssInternalException {

		String path = SetupProcessAppTierJ2ee.getInstanceRegistryPath(dbInstance);

		String type = QuickRegistry.getValue(path + "app_server_vendor", dbInstance.getServer().getProxy());

		// Whatever the registry returns is stored as it is, before the instance is updated.
		dbInstance.setVendor(type);
		dbInstance.update();

	}
}
