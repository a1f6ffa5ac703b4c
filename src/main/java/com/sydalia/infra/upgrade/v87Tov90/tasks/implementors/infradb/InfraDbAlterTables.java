/*
 * Widens several text columns and makes INFF_INPX_ID mandatory in the informer failures table.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.exception.PssInternalException;

public class InfraDbAlterTables extends UpgradeTask {

	@Override
	protected void doWork() throws PssInternalException {
		runDbCommand("ALTER TABLE PS_INSY_SYNC_MANAGER ALTER COLUMN INSY_SRC_TABLE VARCHAR(1500)");
		runDbCommand("ALTER TABLE PS_INSY_SYNC_MANAGER ALTER COLUMN INSY_DST_TABLE VARCHAR(1500)");
		runDbCommand("ALTER TABLE PS_INVP_INSTALLATION_VERIFICATION ALTER COLUMN INVP_ERRORS VARCHAR(2000)");
		// All informer failure rows are discarded first, so that no existing row with a null
		// INFF_INPX_ID can make the following SET NOT NULL fail.
		runDbCommand("DELETE FROM PS_INFF_INFORMER_FAILURES");
		runDbCommand("ALTER TABLE PS_INFF_INFORMER_FAILURES ALTER COLUMN INFF_INPX_ID SET NOT NULL");
		runDbCommand("ALTER TABLE PS_INAI_ACTION_ITEM ALTER COLUMN INAI_SETUP_PARAMETERS VARCHAR(8000)");
	}

}
