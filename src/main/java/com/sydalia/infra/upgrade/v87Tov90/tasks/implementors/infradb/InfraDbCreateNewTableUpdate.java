/*
 * Upgrade task that gives the base create-table task the name and DDL of PS_INUI_UPDATE. The table
 * holds a code, an INSM id, a completed flag, create and update timestamps and a deleted flag, all
 * non-null; it has no seed data and no post-create steps.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTaskCreateNewTable;

public class InfraDbCreateNewTableUpdate extends UpgradeTaskCreateNewTable
{
	@Override
	protected String getTableName()
	{
		return "PS_INUI_UPDATE";
	}

	@Override
	protected void postCreateActions()
	{
	}
	
	@Override
	protected String getCreateTableText()
	{
		return "CREATE TABLE PS_INUI_UPDATE("+
					"INUI_CODE  \t\t\tVARCHAR(50) NOT NULL,"+
					"INUI_INSM_ID   \t\t\tINTEGER NOT NULL,"+
					"INUI_COMPLETED \t\t\tVARCHAR(1) NOT NULL,"+
					"INUI_CREATE_TIME\t\tTIMESTAMP NOT NULL,"+
					"INUI_UPDATE_TIME\t\tTIMESTAMP NOT NULL,"+
					"INUI_DELETED   \t\t\tVARCHAR(1) NOT NULL"+
				")";
	}

	@Override
	protected String getInitializeTableText()
	{
		return null;
	}
	
}
