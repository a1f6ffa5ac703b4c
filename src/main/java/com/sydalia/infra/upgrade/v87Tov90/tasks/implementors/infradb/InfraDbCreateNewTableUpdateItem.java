/*
 * Upgrade task that gives the base create-table task the name and DDL of PS_INUT_UPDATE_ITEM. Its
 * three non-null columns tie an INUI code to an INSM id and an INAI id; there is no initialization
 * text and no post-create work.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTaskCreateNewTable;

public class InfraDbCreateNewTableUpdateItem extends UpgradeTaskCreateNewTable
{
	@Override
	protected String getTableName()
	{
		return "PS_INUT_UPDATE_ITEM";
	}

	@Override
	protected void postCreateActions()
	{
	}
	
	@Override
	protected String getCreateTableText()
	{
		return "CREATE TABLE PS_INUT_UPDATE_ITEM ("+
    				"INUT_INUI_CODE VARCHAR(50) NOT NULL,"+
					"INUT_INSM_ID INTEGER NOT NULL,"+
					"INUT_INAI_ID INTEGER NOT NULL "+
				")";
	}

	@Override
	protected String getInitializeTableText()
	{
		return null;
	}
	
}
