/*
 * Upgrade task that names PS_INSG_STAGING_AGENTS as the table for the base drop-table task to
 * drop.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTaskInfraDbDropTable;

public class InfraDbDropTableStagingAgents extends UpgradeTaskInfraDbDropTable
{
	@Override
	protected String getTableName()
	{
		return "PS_INSG_STAGING_AGENTS";
	}
}
