/*
 * Creates the limit violation table, which holds a limit amount and an expiration date for a
 * two-character technology code, plus create, update and deleted columns. No initialization
 * statement is given, and nothing runs after creation.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTaskCreateNewTable;
import com.sydalia.shared.exception.PssInternalException;

public class InfraDbCreateNewTableLimitViolation extends
		UpgradeTaskCreateNewTable {

	@Override
	protected String getTableName() {
		return "PS_INLV_LIMIT_VIOLATION";
	}

	@Override
	protected String getCreateTableText() {
		return 	"CREATE TABLE PS_INLV_LIMIT_VIOLATION(" +
					" INLV_INTE_CODE VARCHAR(2) NOT NULL," + 
					" INLV_LIMIT_AMOUNT INTEGER NOT NULL," +
					" INLV_EXPIRATION_DATE TIMESTAMP NOT NULL," +
					" INLV_CREATE_TIME TIMESTAMP NOT NULL," +
					" INLV_UPDATE_TIME TIMESTAMP NOT NULL," +					
					" INLV_DELETED VARCHAR(1) NOT NULL)";
	}

	@Override
	protected String getInitializeTableText() {
		// Returns null because no statement fills the new table.
		return null;
	}

	@Override
	protected void postCreateActions() throws PssInternalException {
	}

}
