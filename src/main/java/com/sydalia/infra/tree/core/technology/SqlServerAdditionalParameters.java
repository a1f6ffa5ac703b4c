/*
 * Adds COLLECTOR_SERVER_NAME to a SQL Server instance's parameters after the general handling. It
 * is defaulted to "None" when absent, and for a collector installation it is taken from the row's
 * column of the same name.
 */
package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

import java.util.HashMap;

/**
 * Retrieves additional parameters per SQL Server type
 */
public class SqlServerAdditionalParameters extends GeneralAdditionalParameters {

	/**
	 * The same key names both the parameter written and the column read from the row.
	 */
	private static final String COLLECTOR_SERVER_NAME = "COLLECTOR_SERVER_NAME";

	/**
	 * Handle parameters
	 */
	@Override
	public void handleParameters(Integer instanceId, HashMap<String, String> columns,
			HashMap<Integer, Parameters> additionalParameters) throws PssInternalException {
		super.handleParameters(instanceId, columns, additionalParameters);

		Parameters params = additionalParameters.get(instanceId);
		// The "None" default is written only when the map already holds an entry for this instance
		// and that entry lacks the collector name.
		if (params != null) {
			if(params.getParameter(COLLECTOR_SERVER_NAME, false)==null)
				setParameterInAdditionalParameters(instanceId, COLLECTOR_SERVER_NAME, "None", additionalParameters);
		}
		
		String installationCode = columns.get("INSTALLATION_CODE");
		// For a collector installation the column value is written unconditionally, replacing the
		// "None" default or any earlier value.
		if(installationCode!=null && RegisteredProductSqlServer.INSTALLATION_COLLECTOR.equals(installationCode)) {
			String dbServer = columns.get(COLLECTOR_SERVER_NAME);
			setParameterInAdditionalParameters(instanceId, COLLECTOR_SERVER_NAME, dbServer, additionalParameters);
		}
	}
}
