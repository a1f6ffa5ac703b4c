/*
 * Supplies the table name, the full CREATE statement and the copy query that the inherited
 * column-adding upgrade step uses to rebuild the group rules table.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTaskInfraDbAddTableColumn;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Rebuilds PS_INGR_GROUPS_RULES; INGR_FOR_SLA is the column reported as new.
 */
public class InfraDbAddTableColumnGroupRules extends UpgradeTaskInfraDbAddTableColumn {

	@Override
	protected String getCreateTableText() {
		// Both flag columns are NOT NULL with default 'T', so later inserts that leave them out
		// still get a value.
		return
		"CREATE CACHED TABLE PS_INGR_GROUPS_RULES("+
		"INGR_ID INTEGER PRIMARY KEY,"+
		"INGR_INGD_ID INTEGER NOT NULL,"+
		"INGR_RULE_TYPE INTEGER NOT NULL,"+
		"INGR_RULE VARCHAR (1000) NOT NULL,"+
		"INGR_FOR_SLA VARCHAR (1) DEFAULT 'T' NOT NULL,"+
		"INGR_FOR_VOLUME VARCHAR (1) DEFAULT 'T' NOT NULL,"+
		"INGR_CUSTOM1 DOUBLE NULL,"+
		"INGR_CUSTOM2 DOUBLE NULL,"+
		"INGR_CUSTOM3 DOUBLE NULL,"+
		"INGR_CREATE_TIME TIMESTAMP NOT NULL,"+
		"INGR_UPDATE_TIME TIMESTAMP NOT NULL,"+
		"INGR_DELETED VARCHAR (1) NOT NULL"+
		")";
	}

	/**
	 * The twelve selected values line up one to one with the twelve columns above, so any column
	 * added or reordered there needs the same change here.
	 */
	@Override
	protected String getInitializeText(String tempTableName) {
		// Copied by position in CREATE order. Existing rules get 'T' for both INGR_FOR_SLA and
		// INGR_FOR_VOLUME, and NULL in the three custom columns.
		return "insert INTO PS_INGR_GROUPS_RULES select INGR_ID," +
				"INGR_INGD_ID," +
				"INGR_RULE_TYPE," +
				"INGR_RULE," +
				"'T',"	+
				"'T',"+
				"NULL," +
				"NULL," +
				"NULL," +
				"INGR_CREATE_TIME," +
				"INGR_UPDATE_TIME," +
				"INGR_DELETED "+
				"from " + tempTableName;
	}

	/**
	 * Nothing further runs after the copy.
	 */
	@Override
	protected void postAddActions() throws PssInternalException {
	}

	@Override
	protected String getNewColumnName() {
		return "INGR_FOR_SLA";
	}
	
	@Override
	protected String getTableName() {
		// Must match the table named in both SQL strings.
		return "PS_INGR_GROUPS_RULES";
	}

}
