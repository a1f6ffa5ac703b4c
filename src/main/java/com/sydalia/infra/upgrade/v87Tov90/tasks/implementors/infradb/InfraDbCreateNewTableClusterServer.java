/*
 * Creates the cluster server table, in which each row pairs an INCS_INCL_ID with an INCS_INSM_ID
 * and carries create, update and deleted columns.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTaskCreateNewTable;

public class InfraDbCreateNewTableClusterServer extends UpgradeTaskCreateNewTable {

	@Override
	protected String getCreateTableText() {
		return 
			"CREATE TABLE PS_INCS_CLUSTER_SERVER (" +
			" INCS_INCL_ID INTEGER NOT NULL," +
			" INCS_INSM_ID INTEGER NOT NULL," +
			" INCS_CREATE_TIME TIMESTAMP NOT NULL," +
			" INCS_UPDATE_TIME TIMESTAMP NOT NULL," +			
			" INCS_DELETED VARCHAR(1) NOT NULL" +
			" )";
	}

	@Override
	protected String getInitializeTableText() {
		// Returns null because there is no statement for filling the new table.
		return null;
	}

	@Override
	protected String getTableName() {
		return "PS_INCS_CLUSTER_SERVER";
	}
	
	@Override
	protected void postCreateActions() {
	}	
}
