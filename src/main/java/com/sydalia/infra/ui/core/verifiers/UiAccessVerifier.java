/*
 * Base for checks that say whether a user has full access to a named UI element.
 */
package com.sydalia.infra.ui.core.verifiers;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.users.User;

import org.jdom.Element;

public abstract class UiAccessVerifier
{
	/**
	 * This runs before subclass field initializers, which would overwrite anything loadDefinitions
	 * sets.
	 */
	public UiAccessVerifier() throws PssInternalException
	{
		loadDefinitions();
	}
	
	public abstract boolean verifyFullAccess(String uiIdentifier, Element request,User user) throws PssInternalException;
	
	protected abstract void loadDefinitions() throws PssInternalException; 
}
