package com.sydalia.infra.downtime;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.downtime.rule.DTRules;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;

/***********************************************************************************************
task that reads the downtime rules from the database and updates the downtime calendar.
***********************************************************************************************/
public class DTUpdater implements Runnable
{
	public static boolean updateRunning = false;

	@Override
	public void run()
	{
		// Every Throwable is caught, so a failed run is logged as a warning instead of escaping
		// the thread. Both arguments are null.
		try
		{
			update(null,null);
		}
		catch(Throwable e)
		{
			DTLogger.logWarning(e,"1001402");	// could not complete the update of downtime calendar
		}
	}

	/******************************************************************************************
	loads all rules and updates the calendar with them, up to toTime when it is set.
	******************************************************************************************/
	public void update(DTTime toTime, DbProxy dbProxy) throws PssInternalException
	{
		// Entered before the try, so leaveCritical runs only after a successful enter, and also on
		// the early return.
		DTMonitor.enterCritical();
		try
		{
			// cancel if the main scheduled task should not run now
			if (MainThread.handleMainScheduledTask() == false)
				return;

			// Rule loading and the calendar update both happen inside the critical section.
			DTRules rules = new DTRules();
			rules.loadAll();
			rules.updateCalendar(toTime, dbProxy);
		}
		finally
		{DTMonitor.leaveCritical();}
	}
}
