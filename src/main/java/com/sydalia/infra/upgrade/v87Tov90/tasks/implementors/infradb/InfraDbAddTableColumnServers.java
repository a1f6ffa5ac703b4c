/*
 * Rebuilds the server machine table with a new INSM_MONITORED column by giving the upgrade base
 * class the new table definition, the column name and a copy statement. The copy statement reads
 * every row from the table whose name it is given and inserts the rows by position into the new
 * table. Existing rows get INSM_MONITORED 'T' when not deleted and 'F' otherwise. INSM_JRE is set
 * to 'F' for existing rows, even though its default for new rows is 'T'.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTaskInfraDbAddTableColumn;
import com.sydalia.shared.exception.PssInternalException;

public class InfraDbAddTableColumnServers extends UpgradeTaskInfraDbAddTableColumn {

	@Override
	protected String getCreateTableText() {
		return
			"CREATE TABLE PS_INSM_SERVER_MACHINE (" +
			"INSM_ID INTEGER PRIMARY KEY ," +
			"INSM_INPX_ID		INTEGER DEFAULT 0 NOT NULL," +
			"INSM_NAME		VARCHAR(256) NOT NULL," +
			"INSM_FULL_NAME		VARCHAR(256) NOT NULL," +
			"INSM_INSTALLATION_AGENT	VARCHAR(1) NOT NULL," +
			"INSM_JRE		VARCHAR(1) DEFAULT 'T' NOT NULL," +
			"INSM_PORT		INTEGER NOT NULL," +
			"INSM_PRECISE_HOME	VARCHAR(256) NOT NULL," +
			"INSM_PLATFORM_FLAVOR	VARCHAR(100) NOT NULL," +
			"INSM_PLATFORM_OS	VARCHAR(100)," +
			"INSM_PLATFORM_MODEL	VARCHAR(100)," +
			"INSM_PLATFORM_CPUS	INTEGER," +
			"INSM_PLATFORM_CORES	INTEGER," +
			"INSM_PLATFORM_BITS	INTEGER," +
			"INSM_PLATFORM_VERSION	VARCHAR(100)," +
			"INSM_TIME_OFFSET	BIGINT DEFAULT 0 NOT NULL," +
			"INSM_TZ_OFFSET		INTEGER DEFAULT 0 NOT NULL," +
			"INSM_DAYLIGHT		INTEGER DEFAULT 0 NOT NULL," +
			"INSM_RELAY		VARCHAR(1) DEFAULT 'F' NOT NULL," +
			"INSM_ENABLED		VARCHAR(1) DEFAULT 'T' NOT NULL," +
			"INSM_MONITORED		VARCHAR(1) DEFAULT 'T' NOT NULL," +
			"INSM_CREATE_TIME	TIMESTAMP NOT NULL," +
			"INSM_UPDATE_TIME	TIMESTAMP NOT NULL," +
			"INSM_DELETED		VARCHAR(1) NOT NULL)";
	}

	@Override
	protected String getInitializeText(String tempTableName) {
		// The insert has no column list, so each selected value lands by position; adding or
		// reordering a column in getCreateTableText needs the same change in this select list.
		return
			"insert INTO PS_INSM_SERVER_MACHINE " +
			"select INSM_ID,INSM_INPX_ID,INSM_NAME,INSM_FULL_NAME,INSM_INSTALLATION_AGENT,'F'," +
			"INSM_PORT,INSM_PRECISE_HOME,INSM_PLATFORM_FLAVOR," +
			"INSM_PLATFORM_OS,INSM_PLATFORM_MODEL,INSM_PLATFORM_CPUS,INSM_PLATFORM_CPUS," +
			"INSM_PLATFORM_BITS,INSM_PLATFORM_VERSION,INSM_TIME_OFFSET,INSM_TZ_OFFSET," +
			"INSM_DAYLIGHT,INSM_RELAY,INSM_ENABLED," +
			"CASE WHEN INSM_DELETED='F' THEN 'T' ELSE 'F' END," +
			"INSM_CREATE_TIME,INSM_UPDATE_TIME,INSM_DELETED from " + tempTableName;
	}

	@Override
	protected String getNewColumnName() {
		return "INSM_MONITORED";
	}

	@Override
	protected String getTableName() {
		return "PS_INSM_SERVER_MACHINE";
	}
	
	/**
	 * Nothing more is done once the rows have been copied.
	 */
	@Override
	protected void postAddActions() throws PssInternalException {
	}	

}
