/*
 * Checks that the logged-in user holds the install-administration permission on the "IN"
 * technology resource, and throws from verifyPermission otherwise. The check runs in every mode. A
 * process that is not a server process skips it when a listener for this server name already
 * exists on the proxy.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;

public class EntryServerPermissionsCheck extends CollectionEntryVerifierNoResponse
{
    private ServerEntryUtil m_util;
    
    public EntryServerPermissionsCheck(SetupProcess process, String prefix, String existsParameter) throws PssInternalException
    {
        super(process);

        addScope("detected-proxy-id");
        // The "login-user-id" scope is added so that the user id read in execute is in scope.
        addScope("login-user-id");

        m_util = new ServerEntryUtil(prefix, existsParameter);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isMandatory() throws PssInternalException
    {
        return m_util.isMandatory(this);
    }

    @Override
    protected boolean runInMode(SetupMode mode) throws PssInternalException
    {
        return true;
    }

    @Override
    protected void execute() throws PssInternalException
    {
        // Only processes that are not server setups may skip the check, and only when the proxy
        // already has a listener for this server name. Server setups always verify.
        if (!(getSetupProcess() instanceof SetupProcessServer))
        {
            if (RegisteredProductInfrastructure.containsListener(getSetupProcess().getProxy(), m_util.getServerName(this), true))
            {
                return ;
            }
        }

        String userId = getParameters().getParameterValue("login-user-id", true);
        // The user id parameter is mandatory. The loaded user is then checked for the
        // install-administration permission on the technology resource "IN".
        User manager = Users.getInstance().loadUserById(userId);
        manager.verifyPermission(UserPermissionsManager.ADMINISTRATE_INSTALL, ResourceTypeTechnology.getInstance().getResourceById("IN"));
    }
}
