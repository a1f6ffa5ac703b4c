package com.sydalia.infra.setup.requests.selectinstaller;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.sitemap.core.Environment;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

/**
 * This request adds an environment through the setup GUI
 */

public class RequestGuiSetupAddEnvironment extends GuiApi
	{

	/** Request code */
	public static final String REQUEST_CODE = "setup-add-environment"; //$NON-NLS-1$

	/** When this request added a new environment, it stores its name in the GUI session */
	public static final String ADDED_ENVIRONMENT_NAME = RequestGuiSetupAddEnvironment.class.getName() + "." + REQUEST_CODE; //$NON-NLS-1$

	/**
	 * Constructor
	 */
	public RequestGuiSetupAddEnvironment()
		{
		// The language is read before the permission check because the new environment is built
		// with it.
		super();
		}

	//-------------------------------------------------------------------------
	/**
	 * Perform the request
	 * 
	 * @param request
	 * @param response
	 */
	@Override
	public void performRequest(Element request, Element response) throws Throwable
		{

		UiLanguage language = new UiLanguage(request);

		// Check that the connecting user has permissions to create environments
		User user = RequestsCommonData.getUserLoggedIn(request);
		// Permission is checked before any parameter is read or anything is created, so a refused
		// user changes nothing.
		user.verifyPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeTechnology.getInstance().getResourceById("IN"));

		// Get parameters from request
		SetupParameters params = new SetupParameters(request);
		String environmentName = params.getParameterValue(RequestGuiSetupGetEnvironments.ENVIRONMENT, true);
		String proxyAlias = params.getParameterValue(RequestGuiSetupGetProxies.PROXY, true);

		// Create the new environment
		DbProxy proxy = DbProxy.loadByAlias(proxyAlias, true);
		// Both parameters are mandatory; the proxy is looked up by the alias that the proxies
		// request lists.
		Environment environment = new Environment(environmentName, proxy, language);
		// The session entry below is written only after add returns, so a failed add leaves any
		// earlier stored name in place.
		environment.add();

		// Set the new environment name in the session
		setSessionObject(ADDED_ENVIRONMENT_NAME, environmentName);
		}
	}
