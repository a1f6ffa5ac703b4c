/*
 * Upgrade task that names PS_INVB_VERSION_BUNDLE as the table for the base drop-table task to
 * drop.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTaskInfraDbDropTable;

public class InfraDbDropTableVersionBundle extends UpgradeTaskInfraDbDropTable
{
	@Override
	protected String getTableName()
	{
		return "PS_INVB_VERSION_BUNDLE";
	}
}
