/*
 * Base class for upgrade steps. Callers use invoke, which prints a timestamped "Running" line with
 * the task's short class name and then calls the subclass's doWork, and exceptions pass through
 * unchanged.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.util.jre.EnhancedClass;
import com.sydalia.shared.util.time.EnhancedTime;

public abstract class UpgradeTask
{
	protected abstract void doWork() throws PssInternalException;

	public final void invoke() throws PssInternalException
	{
		System.out.println(
			new EnhancedTime().getTimeForTextMessage() +
			" Running " + new EnhancedClass(this.getClass()).getShortName());
		doWork();
	}

    protected void runDbCommand(String sqlText) throws PssInternalException
    {
    	// A null statement is a no-op, so subclasses may return null for optional SQL.
    	if (sqlText == null)
        	return;

        new I3DbFreeQuery(sqlText).free();

    }
}
