/*
 * Drops one column from an existing table, and the metadata connection is freed before any change.
 * A missing table throws InfraException, and a missing column leaves the table untouched, so a
 * rerun after a success does nothing.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.InfraDbMetaData;

public abstract class UpgradeTaskInfraDbDropTableColumn extends UpgradeTask
{
	protected abstract String getTableName();
	
	protected abstract String getDropColumnName();

	@Override
	protected void doWork() throws PssInternalException
	{
		InfraDbMetaData dbMetaData = new InfraDbMetaData(/*useParametersCon*/false);
		boolean isOriginExists = dbMetaData.isTableExists(getTableName());
		boolean isDropColumnExists = dbMetaData.isColumnExists(getTableName(), getDropColumnName());
		dbMetaData.free();
		
		if (!isOriginExists)
		{
			throw new InfraException(null, "Table to be upgraded " + getTableName() + " does not exist in DB");
		}
		if (isOriginExists && isDropColumnExists)
		{
			runDbCommand("alter table " + getTableName() + " drop column " + getDropColumnName());
		}
	}

}
