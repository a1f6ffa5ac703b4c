/*
 * Upgrade task that links J2EE instances to their proxy's Insight FOCAL installation. For each
 * proxy loaded it looks up that installation; when one is found, it builds an
 * instance-installation row for each J2EE instance of that proxy and adds the row only if it does
 * not already exist.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

public class InfraDbInsertJ2eeInsightConnections extends UpgradeTask
{
    @Override
    protected void doWork() throws PssInternalException 
    {
    	for (DbProxy dbProxy : DbProxies.loadAll(true))
    	{
            DbInstallation dbInstallationInsightFocal = DbInstallation.loadByProductAndType(dbProxy, RegisteredProductInsight.PRODUCT_CODE, InstallationCode.FOCAL, true, false);
            // Proxies without an Insight FOCAL installation get no links, and their J2EE instances
            // are not loaded.
            if (dbInstallationInsightFocal==null)
            	continue;
            
            for (DbInstance dbInstance : DbInstances.loadByTechnology(dbProxy, RegisteredProductJ2ee.TECHNOLOGY_J2EE, true))
            {
                DbInstanceInstallation dbInstanceInstallation = new DbInstanceInstallation(dbInstance,dbInstallationInsightFocal,true);
                dbInstanceInstallation.addIfNotExist();
            }
    	}
    }
}
