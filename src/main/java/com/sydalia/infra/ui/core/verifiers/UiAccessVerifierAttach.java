/*
 * Runs the attach pre-verifications when the identifier is "admin.nodes.add", and otherwise adds
 * no restriction.
 */
package com.sydalia.infra.ui.core.verifiers;

import com.sydalia.infra.main.core.attach.Attach;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.users.User;

import org.jdom.Element;

public class UiAccessVerifierAttach extends UiAccessVerifier
{
	public UiAccessVerifierAttach() throws PssInternalException {}

	@Override
	protected void loadDefinitions() throws PssInternalException {}

	@Override
	public boolean verifyFullAccess(String uiIdentifier, Element request,User user) throws PssInternalException
	{
		if(uiIdentifier.equals("admin.nodes.add"))
		{
			Attach.preAttachVerifications();
		}

		// A denial can only come as an exception from preAttachVerifications, since the result is
		// always true.
		return true;
	}
}
