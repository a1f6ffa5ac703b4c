/*
 * Adds COLLECTOR_SERVER_NAME to a Sybase instance's parameters after the general handling. It
 * defaults to "None" when absent and is copied from the row's column when the installation is a
 * Sybase collector.
 */
package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

import java.util.HashMap;

public class SybaseAdditionalParameters extends GeneralAdditionalParameters {

	private static final String COLLECTOR_SERVER_NAME = "COLLECTOR_SERVER_NAME";

	/**
	 * Handle parameters
	 */
	@Override
	public void handleParameters(Integer instanceId, HashMap<String, String> columns,
			HashMap<Integer, Parameters> additionalParameters) throws PssInternalException {
		super.handleParameters(instanceId, columns, additionalParameters);
		
		Parameters params = additionalParameters.get(instanceId);
		// An instance with no entry in the map gets no default here, and an existing value is
		// kept.
		if (params != null) {
			if(params.getParameter(COLLECTOR_SERVER_NAME, false)==null)
				setParameterInAdditionalParameters(instanceId, COLLECTOR_SERVER_NAME, "None", additionalParameters);
		}
		
		String installationCode = columns.get("INSTALLATION_CODE");
		// A null installation code skips this step, so only the default, if any, remains.
		if(installationCode!=null && RegisteredProductSybase.INSTALLATION_COLLECTOR.equals(installationCode)) {
			String dbServer = columns.get(COLLECTOR_SERVER_NAME);
			setParameterInAdditionalParameters(instanceId, COLLECTOR_SERVER_NAME, dbServer, additionalParameters);
		}
	}

}
