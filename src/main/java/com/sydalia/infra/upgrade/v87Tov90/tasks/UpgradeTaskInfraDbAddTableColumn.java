/*
 * Adds a column by rebuilding the table. The old table is renamed to NAME_RENAMED and recreated by
 * the subclass's create statement, then refilled from the renamed copy through getInitializeText,
 * and the copy is dropped before postAddActions. The three metadata flags are read once and then
 * updated by hand, so a rerun after a partial failure resumes at the first missing step.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.util.dbms.InfraDbMetaData;

public abstract class UpgradeTaskInfraDbAddTableColumn extends UpgradeTask
{
	protected abstract String getTableName();
	
	protected abstract String getNewColumnName();

	protected abstract String getCreateTableText();
	
	protected abstract String getInitializeText(String renamedTableName);
	
	protected abstract void postAddActions() throws PssInternalException;

	@Override
	protected void doWork() throws PssInternalException
	{
		// For a table FOO the temporary copy is FOO_RENAMED.
		String renamedTableName = getTableName() + "_RENAMED";

		InfraDbMetaData dbMetaData = new InfraDbMetaData(/*useParametersCon*/false);
		boolean isRenamedExists = dbMetaData.isTableExists(renamedTableName);
		boolean isOriginExists = dbMetaData.isTableExists(getTableName());
		boolean isNewColumnExists = dbMetaData.isColumnExists(getTableName(), getNewColumnName());	
		dbMetaData.free();

		// A present new column and no leftover copy mean an earlier run finished, and
		// postAddActions is not repeated.
		if (isNewColumnExists && !isRenamedExists)
		{
			return;
		}

		// Rename the old table, recreate it with the new column and copy the old rows into it;
		// each step is skipped if an earlier interrupted run already did it
		if (isOriginExists && !isNewColumnExists)
		{
			runDbCommand("alter table " + getTableName() + " rename to " + renamedTableName);
			// The metadata is not queried again, so the flags are set to what the rename produced
			// for the checks below.
			isRenamedExists = true;
			isNewColumnExists = false;
			isOriginExists = false;
		}
		if (isRenamedExists && !isOriginExists)
		{
			runDbCommand(getCreateTableText());
			isNewColumnExists = true;
			isOriginExists = true;
		}
		// Rows are copied only into an empty table. For example, after a run that failed between
		// copy and drop with 10 rows copied, the rerun sees the table, the column and the copy,
		// skips the rename and create, counts 10 and goes straight to the drop without duplicating
		// rows.
		if (isNewColumnExists && getTableLinesAmount(getTableName()) == 0)
		{
			runDbCommand(getInitializeText(renamedTableName));
		}
		runDbCommand("drop table " + renamedTableName + " if exists");
		postAddActions();
	}
	
	private int getTableLinesAmount(String tableName) throws PssInternalException
	{
		// Reads the first result row; the count is required, and the query is freed even when
		// reading fails.
		I3DbFreeQuery dbFQ = new I3DbFreeQuery("select count(*) as AMOUNT from " + tableName);
        try
        {
        	Parameters parameters = dbFQ.getNextRow();
        	return parameters.getParameterValueAsInteger("AMOUNT", /*isMust*/true);
        }
        finally
        {
        	dbFQ.free();
        }
	}

}
