/*
 * Rebuilds the installation table to add INLL_MONITORED and copies the old rows across, rewriting
 * two values on the way; nothing runs after the copy.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTaskInfraDbAddTableColumn;
import com.sydalia.shared.exception.PssInternalException;

public class InfraDbAddTableColumnInstallations extends UpgradeTaskInfraDbAddTableColumn {

	@Override
	protected String getCreateTableText() {
		return
		"CREATE TABLE PS_INLL_INSTALLATION("+
		"INLL_ID			INTEGER PRIMARY KEY,"+
		"INLL_INIT_CODE		VARCHAR(5)  NOT NULL,"+
		"INLL_INPR_CODE		VARCHAR(2),"+
		"INLL_INSM_ID		INTEGER  NOT NULL,"+
		"INLL_STATUS		VARCHAR(1),"+
		"INLL_ERRORS		VARCHAR(256),"+
		"INLL_ENABLED		VARCHAR(1),"+
		"INLL_VERSION		VARCHAR(10),"+
		"INLL_FP_ID		INTEGER,"+
		"INLL_VENDOR		VARCHAR(64),"+
		"INLL_MONITORED		VARCHAR(1) DEFAULT 'T' NOT NULL,"+
		"INLL_CREATE_TIME	TIMESTAMP NOT NULL,"+
		"INLL_UPDATE_TIME	TIMESTAMP NOT NULL,"+
		"INLL_DELETED		VARCHAR(1) NOT NULL"+
		")";	}

	@Override
	protected String getInitializeText(String tempTableName) {
		// Values follow the CREATE TABLE order by position, with INLL_MONITORED eleventh. A stored
		// version of '8.5.0' becomes '8.7.0', and other versions pass unchanged. INLL_MONITORED is
		// 'T' when INLL_DELETED is 'F' and 'F' for any other value, so a row with INLL_DELETED='T'
		// comes across unmonitored.
		return "insert INTO PS_INLL_INSTALLATION select INLL_ID," +
						"INLL_INIT_CODE," +
						"INLL_INPR_CODE," +
						"INLL_INSM_ID," +
						"INLL_STATUS," +
						"INLL_ERRORS," +
						"INLL_ENABLED," +
						"CASE WHEN INLL_VERSION='8.5.0' THEN '8.7.0' ELSE INLL_VERSION END," +
						"INLL_FP_ID," +
						"INLL_VENDOR," +
						"CASE WHEN INLL_DELETED='F' THEN 'T' ELSE 'F' END," +
						"INLL_CREATE_TIME," +
						"INLL_UPDATE_TIME," +
						"INLL_DELETED " +
						"from " + tempTableName;
	}

	@Override
	protected void postAddActions() throws PssInternalException {
	}

	@Override
	protected String getNewColumnName() {
		return "INLL_MONITORED";
	}
	
	@Override
	protected String getTableName() {
		return "PS_INLL_INSTALLATION";
	}
}
