/*
 * Builds one dashboard item for each agent license returned for the user, under the licenses
 * category. It loads every license and, when a database proxy is given, keeps only that proxy's
 * licenses. Each remaining license is wrapped in a DashboardItemLicense, which works out its own
 * criticality and problem.
 */
package com.sydalia.infra.dashboard.core.licenses;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.dashboard.core.DashboardFactoryBase;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.infra.dashboard.core.InstanceCriticality;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.license.core.AgentLicense;
import com.sydalia.infra.license.core.Licenses;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.LinkedList;

public class DashboardFactoryLicenses implements DashboardFactoryBase
	{

	@Override
	public LinkedList<DashboardItemBase> produce(UiLanguage language, UserPermissionsManager user, boolean reportOnStoppedAgent, boolean reportNoLoad, Agents allAgents, ActionItems allPending, InstanceCriticality instanceCriticality, DbProxy dbProxy) throws PssInternalException
		{	
		Licenses licenses = new Licenses(language);
		licenses.loadAll();
		// A null proxy means no narrowing, so licenses from all proxies stay in the list.
		if (dbProxy != null)
			licenses = licenses.filterByProxy(dbProxy.getId());
		LinkedList<DashboardItemBase> result = new LinkedList<DashboardItemBase> ();
		// The user is passed to getList, so which licenses become items is decided by that call
		// and not here.
		for (AgentLicense license : licenses.getList(user))
			result.add(new DashboardItemLicense (language, license));
		return result;
		}

	}
