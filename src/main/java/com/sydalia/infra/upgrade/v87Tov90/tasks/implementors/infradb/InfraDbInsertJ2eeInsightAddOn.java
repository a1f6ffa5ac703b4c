/*
 * Upgrade task that adds an Insight add-on for J2EE on every proxy that already has a J2EE add-on
 * row. It first scans all add-on rows and collects the proxies of those whose product code is
 * J2EE. Then, for each of those proxies, it builds an add-on row that pairs the J2EE product with
 * the Insight product under the FOCAL installation type, and adds it only if it does not already
 * exist.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbProduct;
import com.sydalia.infra.db.DbProductAddOn;
import com.sydalia.infra.db.DbProductAddOns;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashSet;

public class InfraDbInsertJ2eeInsightAddOn extends UpgradeTask
{
    @Override
    protected void doWork() throws PssInternalException 
    {
    	// Duplicate proxies collapse according to DbProxy's equals and hashCode, so a proxy listed
    	// in several J2EE add-on rows is visited once.
    	HashSet<DbProxy> proxies = new HashSet<>();
    	for (DbProductAddOn dbProductAddOn : DbProductAddOns.loadAll().getList())
    	{
    		if (dbProductAddOn.getProduct().getCode().equals(RegisteredProductJ2ee.PRODUCT_CODE.getCode()))
    			proxies.add(dbProductAddOn.getProxy());
    	}
    	
    	for (DbProxy dbProxy : proxies)
    	{
    		DbInstallationType dbInstallationType = new DbInstallationType(InstallationCode.FOCAL,true);
    		DbProduct dbProductJ2ee = new DbProduct(RegisteredProductJ2ee.PRODUCT_CODE,true);
    		DbProduct dbProductInsight = new DbProduct(RegisteredProductInsight.PRODUCT_CODE,true);
    		
    		DbProductAddOn dbProductAddOn = new DbProductAddOn(dbProxy, dbProductJ2ee, dbProductInsight, dbInstallationType, true);
    		dbProductAddOn.addIfNotExist();
    	}
    }
}
