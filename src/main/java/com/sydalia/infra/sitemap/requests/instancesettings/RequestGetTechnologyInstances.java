/*
 * Handles "get-technology-instances". It reads a technology code from the request, looks that
 * technology up among those visible to the user, and appends its instances to the response.
 */
package com.sydalia.infra.sitemap.requests.instancesettings;

import com.sydalia.infra.sitemap.core.Technologies;
import com.sydalia.infra.sitemap.core.Technology;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

public class RequestGetTechnologyInstances extends GuiApi
{
	public static final String REQUEST_TYPE = "get-technology-instances";

	@Override
	public void performRequest(Element request, Element response) throws Throwable
	{
		UiLanguage language = new UiLanguage(request);
		String userId = request.getChildText("login-user-id");
		String technologyCode = Technology.getTechnologyCode(request);
		Technology technology = new Technologies(userId, language).getTechnology(technologyCode);
		// An unknown or unavailable technology code leaves the response empty instead of raising
		// an error.
		if (technology != null)
		{
			response.addContent(technology.getInstances(language));
		}
	}
}
