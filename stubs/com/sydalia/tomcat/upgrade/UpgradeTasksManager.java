/*
 * Stand-in for the web GUI's upgrade tasks manager (a host program, not part of this code): the
 * 8.7 to 9.0 upgrade's HandleUI calls doWork(), which here only says that it ran.
 */
package com.sydalia.tomcat.upgrade;

public class UpgradeTasksManager
{
	public static void doWork()
	{
		System.out.println("UpgradeTasksManager.doWork: the web GUI's upgrade tasks (stand-in, nothing done)");
	}
}
