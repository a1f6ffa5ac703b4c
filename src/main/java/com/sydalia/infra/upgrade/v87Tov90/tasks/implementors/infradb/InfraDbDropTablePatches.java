/*
 * Upgrade task naming PS_INPI_PATCH_INSTALLATION for the base drop-table task;
 * InfraDbHandle881Version returns early once this table is gone.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTaskInfraDbDropTable;

public class InfraDbDropTablePatches extends UpgradeTaskInfraDbDropTable
{
	@Override
	protected String getTableName()
	{
		return "PS_INPI_PATCH_INSTALLATION";
	}
}
