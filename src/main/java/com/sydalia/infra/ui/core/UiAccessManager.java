/*
 * Decides whether the logged-in user gets full access to the UI element named by the request's
 * ui-identifier, and writes the answer as a full-access element in the response. A single lazily
 * built shared instance holds the verifiers, which load their definitions when that instance is
 * first built.
 */
package com.sydalia.infra.ui.core;

import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.infra.ui.core.verifiers.UiAccessVerifier;
import com.sydalia.infra.ui.core.verifiers.UiAccessVerifierAttach;
import com.sydalia.infra.ui.core.verifiers.permissions.UiAccessVerifierPermissions;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.LinkedList;

import org.jdom.Element;

public class UiAccessManager
{
	public static UiAccessManager m_instance = null;
	private LinkedList<UiAccessVerifier> m_verifiers;
	
	private UiAccessManager() throws PssInternalException
	{
		loadVerifiers();
	}
	
	private void loadVerifiers() throws PssInternalException
	{
		m_verifiers = new LinkedList<UiAccessVerifier>();
		m_verifiers.add(new UiAccessVerifierPermissions());
		m_verifiers.add(new UiAccessVerifierAttach());
	}
	
	public void checkAccess(Element request, Element response) throws PssInternalException
	{
		boolean fullAccess = true;
		String uiIdentifier = request.getChildText("ui-identifier");
		User user = RequestsCommonData.getUserLoggedIn(request);
		
		// The first false stops the loop, so the attach check runs only after the permissions
		// check has granted full access; an exception from any verifier propagates and nothing is
		// written.
		for(UiAccessVerifier verifier : m_verifiers)
		{
			if(!verifier.verifyFullAccess(uiIdentifier, request, user))
			{
				fullAccess = false;
				break;
			}
		}

		response.addContent(new Element("full-access").setText(Boolean.toString(fullAccess)));
	}

	public static synchronized UiAccessManager getInstance() throws PssInternalException
	{
		if(m_instance == null)
		{
			m_instance = new UiAccessManager();
		}
		return m_instance;
	}
}
