/*
 * Decides whether setup asks the yes/no field "recovered-instance-id-enabled", which lets an
 * install reuse the id of a deleted instance. The field is offered only in install mode, outside a
 * cluster, to a user with the required permission, and only when the proxy holds at least one
 * deleted instance of the process's technology. The static permission check is shared with the
 * recovered-id list and its validation entry.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;

public class EntryAppTierRecoveredInstanceEnabled extends CollectionEntryDetectOneField
{
	public EntryAppTierRecoveredInstanceEnabled(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("detected-proxy-id");
		addScope("recovered-instance-id");
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "recovered-instance-id-enabled";
	}
	
	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		if (!super.isEnabled())
		{
			return false;
		}
		
		// Any mode other than install hides the field, so upgrades and uninstalls never offer
		// recovery.
		if (!getSetupProcess().getMode().equals(FactorySetupMode.INSTALL)) 
		{
			return false;
		}
		
		// A missing "is-cluster" parameter counts as false, so only an explicit true hides the
		// field.
		if (getParameters().getParameterValueAsBooleanWithDefault("is-cluster", false))
		{
			return false;
		}
		
		// Passing false asks for a silent check: a user without the permission simply does not see
		// the field instead of getting an error.
		if (!hasPermissions(getParameters(), false))
		{
			return false;
		}
		
		SetupProcessAppTier process = (SetupProcessAppTier)getSetupProcess();
		I3DbQuery query = DbInstances.getDeletedInstances(process.getProxy(), process.getInstanceTechnology());
		// Only whether a first row exists matters here; the rows themselves are listed by the
		// recovered-id entry.
		return query.skipToNextRow();
	}
	
	@Override
	protected boolean isMandatory() throws PssInternalException
	{
		return false;
	}

	// can be used in other class too!
	public static boolean hasPermissions(SetupParameters setupParameters, boolean throwWhenInvalidPermissions) throws PssInternalException
	{
		String userId = setupParameters.getParameterValue("login-user-id", true);
		User user = Users.getInstance().loadUserById(userId) ;
		Permission permission = UserPermissionsManager.ADMINISTRATE_EXECUTE;
		Resource<?> resource = ResourceTypeTechnology.getInstance().getResourceById("IN");
		// In throwing mode the result comes from verifyPermission alone: if it returns normally
		// the method returns true; otherwise hasPermission's answer is returned unchanged.
		if (throwWhenInvalidPermissions)
		{
			user.verifyPermission(permission, resource);
			return true;
		}
		else
		{
			return user.hasPermission(permission,  resource);
		}
	}
}
