/*
 * Upgrade task that sets installations to version 8.8.1 on servers found to have taken the
 * BU_I3_v881_UPGRADE patch. It runs only on the main thread and only while the patch-installation
 * table still exists. It runs SQL to list server ids, then for each row issues an update that sets
 * INLL_VERSION to 8.8.1 and refreshes the update time on that server's non-deleted installations.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.util.dbms.InfraDbMetaData;

public class InfraDbHandle881Version extends UpgradeTask
{
	public InfraDbHandle881Version()
	{
	}
	
	public static final String SERVER_ID = "SERVER_ID";
	public static final String SERVER_NAME = "SERVER_NAME";
	
	/**
	 * The union gathers servers with a successful, non-deleted patch row for that code, plus
	 * servers whose non-deleted 'IN' installation was created after the earliest such patch. UNION
	 * drops duplicate id and name pairs, so a server matched by both halves yields one row.
	 */
	public static final String SQL = 
		"select distinct INSM_ID as SERVER_ID , INSM_NAME as SERVER_NAME "+
		"from PS_INPI_PATCH_INSTALLATION "+
		"join PS_INSM_SERVER_MACHINE on INSM_ID = INPI_INSM_ID and INSM_DELETED = 'F' "+
		"where INPI_STATUS = 'S' and INPI_DELETED = 'F'  and INPI_CODE = 'BU_I3_v881_UPGRADE' "+
		"union "+
		
		" select distinct INSM_ID as SERVER_ID , INSM_NAME as SERVER_NAME "+
		"from PS_INSM_SERVER_MACHINE  "+
		"join PS_INLL_INSTALLATION on INLL_INSM_ID = INSM_ID  " +
		"where INSM_DELETED = 'F' and INLL_DELETED = 'F' and INLL_INPR_CODE = 'IN'  "+
		"and INLL_CREATE_TIME >  "+
		"(   "+
			"select min(INPI_CREATE_TIME)      "+
			"from PS_INPI_PATCH_INSTALLATION      " + 
			"where INPI_CODE = 'BU_I3_v881_UPGRADE'      "+
			"and INPI_STATUS = 'S' and INPI_DELETED = 'F' "+
		")";
			
	@Override
	protected void doWork() throws PssInternalException
	{
		if (!MainThread.isMainThread())
			return;
		
		InfraDbMetaData meta = new InfraDbMetaData(true);
		// The query reads this table, so once it has been dropped the task returns without
		// updating anything.
		if (!meta.isTableExists("PS_INPI_PATCH_INSTALLATION"))
			return;
		
		updateByQuery(SQL);
	}
	
	private void updateByQuery(String sql) throws PssInternalException
	{
		I3DbFreeQuery query = new I3DbFreeQuery(sql);
		while (true)
		{
			Parameters parameters = query.getNextRow();
			// A null row ends the loop.
			if (parameters == null)
				break;
			
			int serverId = parameters.getParameterValueAsInteger(SERVER_ID,true);
			updateServer(serverId);
		}
		
		// The select is freed only after every row has been read and each server has been updated.
		query.free();
	}
	
	private void updateServer(int serverId) throws PssInternalException
	{
		String sql ="update PS_INLL_INSTALLATION set INLL_VERSION='8.8.1', INLL_UPDATE_TIME = nowgmt() "+
			"where INLL_DELETED = 'F' and INLL_INSM_ID='"+serverId+"'";
		
		new I3DbFreeQuery(sql).free();
	}
}
