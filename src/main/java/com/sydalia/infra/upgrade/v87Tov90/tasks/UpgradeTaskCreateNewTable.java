/*
 * Creates a table only when it is missing. The existence check comes first, then the create
 * statement, the optional initializing statement and postCreateActions, in that order.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.InfraDbMetaData;

public abstract class UpgradeTaskCreateNewTable extends UpgradeTask
{
	protected abstract String getTableName();

	protected abstract String getCreateTableText();
	
	protected abstract String getInitializeTableText();
	
	protected abstract void postCreateActions() throws PssInternalException;

	@Override
	protected void doWork() throws PssInternalException
	{
		InfraDbMetaData dbMetaData = new InfraDbMetaData(true);

		boolean isNewTableExists = dbMetaData.isTableExists(getTableName());

		// An existing table skips everything, postCreateActions included, so rerunning the task
		// after a success changes nothing.
		if (isNewTableExists) return;
		
		runDbCommand(getCreateTableText());
		String initializeText = getInitializeTableText();
		if (initializeText != null)
		{
			runDbCommand(initializeText);
		}
		postCreateActions();
	}

}
