/*
 * Handles "set-instance-apptiers". It resolves the instance or cluster from the request and loads
 * the environments the user may view for administration. It then passes the whole request to that
 * environments object, which applies the app-tier assignment; this handler adds nothing to the
 * response itself.
 */
package com.sydalia.infra.sitemap.requests.instancesettings;

import com.sydalia.infra.sitemap.core.Environments;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

public class RequestSetInstanceAppTiers extends GuiApi
{
	public static final String REQUEST_TYPE = "set-instance-apptiers";

	@Override
	public void performRequest(Element request, Element response) throws Throwable
	{
		UiLanguage language = new UiLanguage(request);
		String userId = request.getChildText("login-user-id");
		int instanceId = RequestsHelper.getInstanceId(request);
		Environments environments = new Environments(userId, language, true,
			UserPermissionsManager.ADMINISTRATE_VIEW, false, "", true);
		environments.setInstanceAppTiers(instanceId, request, this);
	}
}
