/*
 * Upgrade task that names PS_INOT_PRODUCT_ADD_ON_TECHNOLOGY as the table for the base drop-table
 * task to drop.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTaskInfraDbDropTable;

public class InfraDbDropTableProductTechnology extends UpgradeTaskInfraDbDropTable
{
	@Override
	protected String getTableName()
	{
		return "PS_INOT_PRODUCT_ADD_ON_TECHNOLOGY";
	}
}
