/*
 * Handles the "get-instance-apptiers" GUI request. It resolves the target instance, which may be a
 * cluster's first instance, and checks that the instance exists and that copy/move is allowed for
 * it. It then loads the environments this user may view for administration and appends the
 * instance's application tiers across those environments to the response.
 */
package com.sydalia.infra.sitemap.requests.instancesettings;

import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.sitemap.core.Environments;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

public class RequestGetInstanceAppTiers extends GuiApi
{
	public static final String REQUEST_TYPE = "get-instance-apptiers";

	@Override
	public void performRequest(Element request, Element response) throws Throwable
	{
		UiLanguage language = new UiLanguage(request);
		String userId = request.getChildText("login-user-id");
		int instanceId = RequestsHelper.getInstanceId(request);
		EntityInstance.verifyInstanceExists(instanceId, true, false);
		Environments.verifyInstanceCopyMoveAllowed(instanceId);
		Environments environments = new Environments(userId, language, true,
			UserPermissionsManager.ADMINISTRATE_VIEW, false, "", true);
		// An empty environment list means the user may see no environment at all, so the request
		// fails with error 17859 instead of returning an empty answer.
		if (environments.getEnvironmentsList().isEmpty())
		{
			throw new InfraException(17859, "no permissions");
		}
		response.addContent(environments.getInstanceEnvironmentsAppTiers(instanceId, language));
	}
}
