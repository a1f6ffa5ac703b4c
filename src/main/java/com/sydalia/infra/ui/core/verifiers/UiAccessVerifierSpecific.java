/*
 * Grants UI requests full access, running edition checks first when a node or an environment is
 * being added.
 */
package com.sydalia.infra.ui.core.verifiers;

import com.sydalia.infra.edition.FactoryEdition;
import com.sydalia.infra.main.core.attach.Attach;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.users.User;

import org.jdom.Element;

public class UiAccessVerifierSpecific extends UiAccessVerifier {
	public UiAccessVerifierSpecific() throws PssInternalException {}

	@Override
	protected void loadDefinitions() throws PssInternalException {}

	@Override
	public boolean verifyFullAccess(String requestId, Element request, User user) throws PssInternalException{		
				
		// Pre-attach verifications run before the edition's attach check; every path returns true,
		// so a refusal can only surface as a thrown exception.
		if(requestId.equals("admin.nodes.add"))
		{				
			Attach.preAttachVerifications();
			FactoryEdition.getEdition().verifyAttachAllowed();
			return true;
		}
		
		if(requestId.equals("admin.environments.add")){
			FactoryEdition.getEdition().verifyApplicationAddAllowed();
			return true;
		}
		
		// Any other request id passes without checks.
		return true;
	}
	
}
