/*
 * Rebuilds the downtime rules table so that it gains the INDR_COMMENT column. The overrides supply
 * the new table definition, the statement that copies existing rows from the table named by the
 * base task, and the table and column names. No extra work follows the copy.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTaskInfraDbAddTableColumn;
import com.sydalia.shared.exception.PssInternalException;

public class InfraDbAddTableColumnDowntimeRules extends UpgradeTaskInfraDbAddTableColumn {

	@Override
	protected String getCreateTableText() {
		return
		"CREATE TABLE PS_INDR_DOWNTIME_RULES("+
		"INDR_ID				INTEGER PRIMARY KEY,"+
		"INDR_INCE_ID			INTEGER NOT NULL,"+
		"INDR_START_TIME			TIMESTAMP NOT NULL,"+
		"INDR_END_TIME			TIMESTAMP,"+
		"INDR_REOCCURING_TYPE		CHAR(1),"+
		"INDR_REOCCURING_START_HOUR	CHAR(5),"+
		"INDR_REOCCURING_END_HOUR	CHAR(5),"+
		"INDR_DAILY_SKIP			INTEGER,"+
		"INDR_WEEKLY_DAYS_MASK		CHAR(7),"+
		"INDR_WEEKLY_SKIP_WEEKS		INTEGER,"+
		"INDR_MONTHLY_MONTH_DAY		INTEGER,"+
		"INDR_MONTHLY_START_WEEKDAY	INTEGER,"+
		"INDR_MONTHLY_WEEK_NUMBER	INTEGER,"+
		"INDR_MONTHLY_SKIP_MONTHS	INTEGER,"+
		"INDR_COMMENT	 		VARCHAR(1000) NOT NULL,"+
		"INDR_CREATE_TIME		TIMESTAMP NOT NULL,"+
		"INDR_UPDATE_TIME		TIMESTAMP NOT NULL,"+
		"INDR_DELETED			CHAR(1) NOT NULL"+
		")";
	}


	@Override
	protected String getInitializeText(String tempTableName) {
		
		// The insert has no column list, so the select must give values in exactly the CREATE
		// TABLE order. The new INDR_COMMENT takes an empty string literal at the fifteenth
		// position, between INDR_MONTHLY_SKIP_MONTHS and INDR_CREATE_TIME, because that column is
		// NOT NULL with no default.
		return "insert INTO PS_INDR_DOWNTIME_RULES select INDR_ID," +
						"INDR_INCE_ID," +
						"INDR_START_TIME," +
						"INDR_END_TIME," +
						"INDR_REOCCURING_TYPE," +
						"INDR_REOCCURING_START_HOUR," +
						"INDR_REOCCURING_END_HOUR," +
						"INDR_DAILY_SKIP," +
						"INDR_WEEKLY_DAYS_MASK," +
						"INDR_WEEKLY_SKIP_WEEKS," +
						"INDR_MONTHLY_MONTH_DAY," +
						"INDR_MONTHLY_START_WEEKDAY," +
						"INDR_MONTHLY_WEEK_NUMBER," +
						"INDR_MONTHLY_SKIP_MONTHS," +
						"'',"+
						"INDR_CREATE_TIME," +
						"INDR_UPDATE_TIME," +
						"INDR_DELETED " +
						"from " + tempTableName;
	}

	@Override
	protected void postAddActions() throws PssInternalException {
	}

	@Override
	protected String getNewColumnName() {
		return "INDR_COMMENT";
	}
	
	@Override
	protected String getTableName() {
		return "PS_INDR_DOWNTIME_RULES";
	}

}
