/*
 * Handles "get-technologies" by building the technologies visible to the logged-in user and
 * appending them to the response in the request's UI language.
 */
package com.sydalia.infra.sitemap.requests.instancesettings;

import com.sydalia.infra.sitemap.core.Technologies;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

public class RequestGetTechnologies extends GuiApi
{
	public static final String REQUEST_TYPE = "get-technologies";

	@Override
	public void performRequest(Element request, Element response) throws Throwable
	{
		UiLanguage language = new UiLanguage(request);
		String userId = request.getChildText("login-user-id");
		response.addContent(new Technologies(userId, language).getTechnologies(language));
	}
}
