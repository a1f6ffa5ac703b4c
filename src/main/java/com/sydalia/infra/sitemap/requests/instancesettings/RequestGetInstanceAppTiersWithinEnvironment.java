/*
 * Handles "get-instance-apptiers-within-environment" and returns only the application tiers
 * suitable for the instance inside the one environment named by the request. Unlike the sibling
 * request, it runs no existence, copy/move or empty-list checks before answering.
 */
package com.sydalia.infra.sitemap.requests.instancesettings;

import com.sydalia.infra.sitemap.core.Environment;
import com.sydalia.infra.sitemap.core.Environments;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

public class RequestGetInstanceAppTiersWithinEnvironment extends GuiApi
{
	public static final String REQUEST_TYPE = "get-instance-apptiers-within-environment";

	@Override
	public void performRequest(Element request, Element response) throws Throwable
	{
		UiLanguage language = new UiLanguage(request);
		String userId = request.getChildText("login-user-id");
		int instanceId = RequestsHelper.getInstanceId(request);
		Environments environments = new Environments(userId, language, true,
			UserPermissionsManager.ADMINISTRATE_VIEW, false, "", true);
		// The environment is looked up by the id read from the request, among the environments
		// this user may view for administration.
		Environment environment = environments.getEnvironment(Environment.getId(request), true);
		response.addContent(environment.getSuitableAppTiers(instanceId, language));
	}
}
