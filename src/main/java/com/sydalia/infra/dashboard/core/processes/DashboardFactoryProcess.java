/*
 * Builds process dashboard items from the cached rows read by the GetProcessesFromCache query in
 * in_dashboard.xml. Each row becomes a DashboardItemProcess. The item is kept only if the user may
 * view it and, when a proxy is given, only if it belongs to that proxy. The query is freed in a
 * finally block, so it is released even when building an item throws.
 */
package com.sydalia.infra.dashboard.core.processes;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.dashboard.core.DashboardFactoryBase;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.infra.dashboard.core.InstanceCriticality;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public final class DashboardFactoryProcess implements DashboardFactoryBase
	{

	public DashboardFactoryProcess ()
		{
		}

	@Override
	public LinkedList<DashboardItemBase> produce (UiLanguage language, UserPermissionsManager user, boolean reportOnStoppedAgent, boolean reportNoLoad, Agents allAgents, ActionItems actionItems, InstanceCriticality instanceCriticality, DbProxy dbProxy) throws PssInternalException	
		{
		LinkedList<DashboardItemBase> result = new LinkedList<DashboardItemBase> ();

		I3DbResultSetQuery query = new I3DbResultSetQuery ("GetProcessesFromCache","in_dashboard.xml");

		try
			{
			HashMap<String,String> row;
			// getNext returns null after the last row, which ends the loop. Each row maps column
			// names to string values.
			while ((row = query.getNext()) != null)	
				{
				processRow (language, row, result, reportNoLoad, allAgents, user, dbProxy);
				}
			}
		finally
			{
			query.free();
			}

		return result;
		}

	private void processRow (UiLanguage language, HashMap<String,String> row, List<DashboardItemBase> result, boolean reportNoLoad, Agents allAgents, UserPermissionsManager user, DbProxy dbProxy) throws PssInternalException
		{
		// The item is fully built, including its row parsing, before permission is checked. A
		// malformed row therefore throws even if the user could not see it.
		DashboardItemProcess item = new DashboardItemProcess (language, row,reportNoLoad,allAgents);
		if (!item.hasPermission(user))
			return;
		// With a null proxy, every item the user is permitted to see is kept.
		if (dbProxy != null)
			{
			if  (item.getProxyId() != dbProxy.getId())
				return;
			}
		result.add(item);
		}

	}
