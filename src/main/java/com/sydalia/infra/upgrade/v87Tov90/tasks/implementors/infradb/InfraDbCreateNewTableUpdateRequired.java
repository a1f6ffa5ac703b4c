/*
 * Upgrade task that gives the base create-table task the name and DDL of PS_INRU_REQUIRED_UPDATE,
 * with no seed data and no post-create steps.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTaskCreateNewTable;

public class InfraDbCreateNewTableUpdateRequired extends UpgradeTaskCreateNewTable
{
	@Override
	protected String getTableName()
	{
		return "PS_INRU_REQUIRED_UPDATE";
	}

	@Override
	protected void postCreateActions()
	{
	}
	
	@Override
	protected String getCreateTableText()
	{
		// Same layout as PS_INUI_UPDATE except that it has no completed flag, and every column is
		// declared NOT NULL.
		return "CREATE TABLE PS_INRU_REQUIRED_UPDATE("+
					"INRU_CODE  \t\t\tVARCHAR(50) NOT NULL,"+
					"INRU_INSM_ID   \t\tINTEGER NOT NULL,"+
					"INRU_CREATE_TIME\t\tTIMESTAMP NOT NULL,"+
					"INRU_UPDATE_TIME\t\tTIMESTAMP NOT NULL,"+
					"INRU_DELETED   \t\tVARCHAR(1) NOT NULL"+
				")";
	}

	@Override
	protected String getInitializeTableText()
	{
		return null;
	}
	
}
