/*
 * Produces one dashboard item for each license limit, under the License Limits category. Items are
 * built only when no database proxy is requested and the user holds ADMINISTRATE_VIEW on the "IN"
 * technology resource. In every other case an empty list is returned.
 */
package com.sydalia.infra.dashboard.core.limits;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.dashboard.core.DashboardFactoryBase;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.infra.dashboard.core.InstanceCriticality;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.license.core.LicenseLimit;
import com.sydalia.infra.license.core.LicenseLimits;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.LinkedList;

public class DashboardFactoryLicenseLimits implements DashboardFactoryBase
	{

	@Override
	public LinkedList<DashboardItemBase> produce(UiLanguage language, UserPermissionsManager user, boolean reportOnStoppedAgent, boolean reportNoLoad, Agents allAgents, ActionItems allPending, InstanceCriticality instanceCriticality, DbProxy dbProxy) throws PssInternalException
		{
		LinkedList<DashboardItemBase> result = new LinkedList<DashboardItemBase> ();	
		// Both conditions must hold. Asking for a specific proxy yields an empty list even for an
		// administrator, because limit items carry no proxy id (DashboardItemLicenseLimit passes
		// -1).
		if ((dbProxy == null) && (user.hasPermission(ResourceTypeTechnology.getInstance (), "IN" , new Permission[] {UserPermissionsManager.ADMINISTRATE_VIEW})))
			{
			LicenseLimits licenseLimits = new LicenseLimits();
			licenseLimits.loadAll();
			for (LicenseLimit licenseLimit : licenseLimits.getList())
				result.add(new DashboardItemLicenseLimit (language, licenseLimit));
			}
		return result;
		}

	}
