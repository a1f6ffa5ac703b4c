/*
 * Rebuilds the SLA definitions table with a new INAD_NOT_RESPONDING column and copies the existing
 * rows into it through the upgrade base class. The new column is derived during the copy: rows
 * whose INAD_INTE_CODE is 'WW' get four times their INAD_RED value, and all other rows get NULL,
 * which the column allows.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTaskInfraDbAddTableColumn;
import com.sydalia.shared.exception.PssInternalException;

public class InfraDbAddTableColumnSlaDefs extends UpgradeTaskInfraDbAddTableColumn {

	@Override
	protected String getCreateTableText() {
		return 
			"CREATE CACHED TABLE PS_INAD_SLA_DEFS ( INAD_ID INTEGER PRIMARY KEY, INAD_INPX_ID INTEGER NOT NULL, " +
			"INAD_NAME VARCHAR (100) NOT NULL, INAD_ENTITY_ID VARCHAR (4) NOT NULL, " +
			"INAD_SLA_TYPE VARCHAR (1) NOT NULL,  " +
			"INAD_INTE_CODE VARCHAR (2) NOT NULL, INAD_INAN_CODE VARCHAR (3), " +
			"INAD_RED INTEGER NOT NULL, INAD_YELLOW INTEGER NOT NULL, " +
			"INAD_NOT_RESPONDING INTEGER NULL, " +
			"INAD_RFC_IND VARCHAR(1) DEFAULT 'F' NOT NULL, " +
			"INAD_CREATE_TIME TIMESTAMP NOT NULL, INAD_UPDATE_TIME TIMESTAMP NOT NULL, " +
			"INAD_DELETED VARCHAR (1) NOT NULL )";
	}

	@Override
	protected String getInitializeText(String tempTableName) {
		// This is a positional insert, so the select order mirrors the create order; for example,
		// a 'WW' row with INAD_RED 30 gets INAD_NOT_RESPONDING 120.
		return 
			"insert INTO PS_INAD_SLA_DEFS " +
			" select INAD_ID,INAD_INPX_ID,INAD_NAME,INAD_ENTITY_ID, " +
			"INAD_SLA_TYPE,INAD_INTE_CODE,INAD_INAN_CODE,INAD_RED, " +
			"INAD_YELLOW, CASE WHEN INAD_INTE_CODE='WW' THEN (INAD_RED*4) ELSE NULL END, " +
			"INAD_RFC_IND,INAD_CREATE_TIME, INAD_UPDATE_TIME,INAD_DELETED " +
			"from  " + tempTableName;
	}

	@Override
	protected String getNewColumnName() {
		return "INAD_NOT_RESPONDING";
	}

	@Override
	protected String getTableName() {
		return "PS_INAD_SLA_DEFS";
	}
	
	@Override
	protected void postAddActions() throws PssInternalException {
	}	

}
