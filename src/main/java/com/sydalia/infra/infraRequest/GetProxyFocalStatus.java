package com.sydalia.infra.infraRequest;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.agents.Agent;
import com.sydalia.shared.util.cli.ProductCliAction;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Run fp on the main proxy and return a message with the status.
 *
 */
public class GetProxyFocalStatus extends ProductCliAction {

    /**
     * <p>infra request type = {@value}. {@see GetProxyFocalStatus}</p>
     */
    public static final String REQUEST_TYPE = "in-get-proxy-focal-status";// NOI18N

    /** {@inheritDoc} */
    @Override
    protected void doCli() throws PssInternalException {
        MainThread.setMainThread(true);// runs on the main proxy.
        Agent agent = new Agent(RegisteredProductInfrastructure.TYPE_MAIN.getProxy(),"IN", "FP");
        UiMessage message = new UiMessage("The status is "+agent.getStatus(null));
        addMessage(message);
    }

    /** {@inheritDoc} */
    @Override
    protected void verifyPermission() throws PssInternalException {
        UserPermissionsManager permissions = getUserPermissionsManager();
        
        //Run GetProxyFocalStatus request
        //    Technology: infrastructure
        //    Permission: Administrate | Execute
        permissions.verifyCompletePermission(ResourceTypeTechnology.getInstance(), "IN", 
                new Permission[] { UserPermissionsManager.ADMINISTRATE_EXECUTE });
    }

}
