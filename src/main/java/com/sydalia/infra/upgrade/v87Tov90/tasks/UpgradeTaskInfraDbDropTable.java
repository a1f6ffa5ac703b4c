/*
 * Drops the subclass's table with "if exists", so a missing table is no error and reruns are
 * harmless.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks;

import com.sydalia.shared.exception.PssInternalException;

public abstract class UpgradeTaskInfraDbDropTable extends UpgradeTask
{
	protected abstract String getTableName();

	@Override
	protected void doWork() throws PssInternalException
	{
		runDbCommand("drop table " + getTableName() + " if exists");
	}
}
