/*
 * Rebuilds the instance table to add INCE_MONITORED, copying each old row through the select
 * below; postAddActions does nothing. The table name and the new column name are returned for the
 * base task.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTaskInfraDbAddTableColumn;
import com.sydalia.shared.exception.PssInternalException;

public class InfraDbAddTableColumnInstances extends UpgradeTaskInfraDbAddTableColumn {

	@Override
	protected String getCreateTableText() {
		return
		"CREATE TABLE PS_INCE_INSTANCE("+
		"INCE_ID INTEGER,"+
		"INCE_NAME		VARCHAR(256) NOT NULL,"+
		"INCE_INTE_CODE	VARCHAR(2) NOT NULL,"+
		"INCE_INSM_ID		INTEGER,"+
		"INCE_VENDOR		VARCHAR(64),"+
		"INCE_ENABLED		VARCHAR(1) DEFAULT 'T' NOT NULL,"+
		"INCE_INCL_ID		INTEGER,"+
		"INCE_INCL_INFO		VARCHAR(256),"+
		"INCE_INAN_CODE	VARCHAR(3),"+
		"INCE_CRITICALITY	INTEGER DEFAULT 20 NOT NULL,"+
		"INCE_FREE_TEXT1	VARCHAR(1024) NOT NULL,"+
		"INCE_FREE_TEXT2	VARCHAR(1024) NOT NULL,"+
		"INCE_FREE_TEXT3	VARCHAR(1024) NOT NULL,"+
		"INCE_FREE_TEXT4	VARCHAR(1024) NOT NULL,"+
		"INCE_MONITORED	VARCHAR(1) DEFAULT 'T' NOT NULL,"+
		"INCE_CREATE_TIME	TIMESTAMP NOT NULL,"+
		"INCE_UPDATE_TIME	TIMESTAMP NOT NULL,"+
		"INCE_DELETED		VARCHAR(1) NOT NULL"+
		")";	}

	@Override
	protected String getInitializeText(String tempTableName) {
		// The insert relies on column position, so this list must match the CREATE TABLE order,
		// with the derived INCE_MONITORED value fifteenth, before INCE_CREATE_TIME. Example: an
		// instance with INCE_DELETED='F' is copied with INCE_MONITORED='T', while one with 'T',
		// null or any other value gets 'F'. The column's DEFAULT 'T' never applies here because a
		// value is always supplied.
		return "insert INTO PS_INCE_INSTANCE select INCE_ID," +
						"INCE_NAME," +
						"INCE_INTE_CODE," +
						"INCE_INSM_ID," +
						"INCE_VENDOR," +
						"INCE_ENABLED," +
						"INCE_INCL_ID," +
						"INCE_INCL_INFO," +
						"INCE_INAN_CODE," +
						"INCE_CRITICALITY," +
						"INCE_FREE_TEXT1," +
						"INCE_FREE_TEXT2," +
						"INCE_FREE_TEXT3," +
						"INCE_FREE_TEXT4," +
						"CASE WHEN INCE_DELETED='F' THEN 'T' ELSE 'F' END," +
						"INCE_CREATE_TIME," +
						"INCE_UPDATE_TIME," +
						"INCE_DELETED "+
						"from " + tempTableName;
	}

	@Override
	protected void postAddActions() throws PssInternalException {
	}

	@Override
	protected String getNewColumnName() {
		return "INCE_MONITORED";
	}

	@Override
	protected String getTableName() {
		return "PS_INCE_INSTANCE";
	}
}
