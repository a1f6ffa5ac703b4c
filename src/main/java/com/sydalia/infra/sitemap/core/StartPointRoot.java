/*
 * Builds the per-user starting point of the site map, which holds the environments visible to the
 * login user, and returns instance and environment lists from it. load reuses a copy kept in the
 * caller's session when the request carries a session id; otherwise it builds a new one from
 * options in the request. Roots stored in sessions have their sessions recorded in a static list
 * so that clearCache can destroy them all. getInstances returns all instances or only those of one
 * environment, depending on the request's env-id.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.sitemap.requests.startpoint.RequestEnvironmentSiteMap;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.I3Instances;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.session.SessionManager;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class StartPointRoot
{
	public static final String 		ENV_ID = "env-id";
	private static final String 	INCLUDE_EMPTY = "include-empty"; 
	private static final String 	NO = "n"; 
	private static final String 	YES = "y"; 
	private static final String 	ALERTS = "alerts"; 
	
	private String						m_loginUserId;
	private UiLanguage				m_uiLanguage;
	private Environments				m_environments;

	/**
	 * Sessions that hold a stored root; guarded by synchronizing on the list itself.
	 */
	private static volatile List<Session>	m_sessions = new LinkedList<Session> ();


	/**
	 * Without a session-id a new root is built on every call and is neither stored nor tracked.
	 */
	public static StartPointRoot load (Element request) throws PssInternalException
	{
		StartPointRoot root = null;
		String sessionId = request.getChildText("session-id");
		if (sessionId != null)
		{
			Session session = GuiApi.getSession(request);
			root = (StartPointRoot)session.getSessionObject(StartPointRoot.class, false);
		}
		if (root == null)
		{
			root = new StartPointRoot (getLoginUserIdFromRequest(request), new UiLanguage (request), getIncludeEmptyElementsInd(request), getIncludeAlertsInd (request), getUrlGroup(request));
			if (sessionId != null)
			{
				Session session = GuiApi.getSession(request);
				session.setSessionObjectByClass (root);
				synchronized (m_sessions)
				{
					m_sessions.add (session);
				}
			}
		}

		return root;
	}

	public static void clearCache() throws PssInternalException
	{
		synchronized (m_sessions)
		{
			for (Session session : m_sessions)
			{
				SessionManager.destroy(session);
			}
			m_sessions.clear();
		}
	}

	private StartPointRoot (String loginUserId, UiLanguage uiLanguage, boolean includeEmptyElementsInd, boolean includeAlertsInd, String urlGroup) throws PssInternalException
	{
		m_loginUserId = loginUserId;
		m_uiLanguage = uiLanguage;
		// The permission level required is chosen from the include-empty flag, and the final
		// argument is fixed to false.
		m_environments = new Environments (m_loginUserId, m_uiLanguage, includeEmptyElementsInd, Environments.getRequiredPermissionStandard(includeEmptyElementsInd), includeAlertsInd, urlGroup, false);
	}

	private static String getLoginUserIdFromRequest(Element request)
	{
		return request.getChildText ("login-user-id");
	}

	/**
	 * Defaults to true; only "n" in any letter case turns it off, and any other value keeps it on.
	 */
	private static boolean getIncludeEmptyElementsInd(Element request)
	{
		boolean includeEmptyElementsInd = true;
		
		String includeEmptyString = request.getChildText (INCLUDE_EMPTY);
		if (includeEmptyString != null)
		{
			if (EnhancedString.lower(includeEmptyString).equals(NO))
				includeEmptyElementsInd = false;
		}

		return includeEmptyElementsInd;
	}
	
	/**
	 * Defaults to false; only "y" in any letter case turns it on.
	 */
	private static boolean getIncludeAlertsInd(Element request)
	{
		boolean includeAlertsInd = false;
		
		String alertsInd = request.getChildText (ALERTS);
		if (alertsInd != null)
		{
			if (EnhancedString.lower(alertsInd).equals(YES))
				includeAlertsInd = true;
		}

		return includeAlertsInd;
	}

	private static String getUrlGroup (Element request)
	{
		String urlGroup = request.getChildText ("url-group");
		if (urlGroup == null)
		{
			urlGroup = "";
		}
		
		return (urlGroup);
	}

	public Environments getEnvironments()
	{
		return m_environments;
	}

	public I3Instances getInstances(Element request) throws PssInternalException
	{
		I3Instances instancesList = new I3Instances ();

		String envIdStr = request.getChildText (ENV_ID);
		// A missing, empty or "0" env-id means all instances across the user's environments.
		if (new EnhancedString(envIdStr).isEmptyOrNull() || envIdStr.equals("0"))
		{
			instancesList.addAll(getEnvironments().getInstances());
		}
		else
		{
			int envId = Integer.parseInt(envIdStr);
			// if this is "New Environment" environment then it has no instances
			if (!RequestEnvironmentSiteMap.isGuiEmptyEnvironments(request))
			{
				// Collects the instances from every application tier of the environment.
				Environment env = m_environments.getEnvironment(envId, true);
				for (AppTier appTier : env.getAppTiers().values())
				{
					for (I3Instance instance : appTier.getInstances().values())
					{
						instancesList.add(instance);
					}
				}
			}
		}
		return instancesList;
	}

	public LinkedList<Environment> getEnvironments(Element request) throws PssInternalException
	{
		LinkedList<Environment> environmentsList = new LinkedList<Environment> ();
		// The caller gets a new list, so adding or removing entries does not change the cached
		// environments.
		environmentsList.addAll(getEnvironments().getEnvironmentsList());
		return environmentsList;
	}
	
}
