/*
 * Creates the environments connection table, in which each row links a producer environment id to
 * a consumer environment id and carries create, update and deleted columns.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTaskCreateNewTable;
import com.sydalia.shared.exception.PssInternalException;

public class InfraDbCreateNewTableEnvsConnection extends UpgradeTaskCreateNewTable {

	@Override
	protected String getCreateTableText() {
		// No primary key or unique constraint is declared, so the schema itself does not reject a
		// repeated producer and consumer pair.
		return "CREATE TABLE PS_INEC_ENVS_CONNECTION(" + 
				"INEC_PRODUCER_INEN_ID      INTEGER NOT NULL ," + 
				"INEC_CONSUMER_INEN_ID      INTEGER NOT NULL ," + 
				"INEC_CREATE_TIME           TIMESTAMP NOT NULL," + 
				"INEC_UPDATE_TIME           TIMESTAMP NOT NULL," + 
				"INEC_DELETED               VARCHAR(1) NOT NULL)";

	}

	@Override
	protected String getInitializeTableText() {
		return null;
	}

	@Override
	protected String getTableName() {
		return  "PS_INEC_ENVS_CONNECTION";   
	}

	@Override
	protected void postCreateActions() throws PssInternalException {
	}

}
