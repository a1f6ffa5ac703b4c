/*
 * After the general handling, adds a "NETWORK" parameter through the parent's
 * connected-installation helper, keyed to RegisteredProductInsight's network installation code.
 */
package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

public class TuxedoAdditionalParameters extends GeneralAdditionalParameters {
	
	/**
	 * Handle parameters
	 */
	@Override
	public void handleParameters(Integer instanceId, HashMap<String, String> columns,
			HashMap<Integer, Parameters> additionalParameters) 
					throws PssInternalException {
		super.handleParameters(instanceId, columns, additionalParameters);
		addConnectedInstallationParameter(instanceId, columns, additionalParameters, 
				RegisteredProductInsight.INSTALLATION_NETWORK, "NETWORK");
	}

}
