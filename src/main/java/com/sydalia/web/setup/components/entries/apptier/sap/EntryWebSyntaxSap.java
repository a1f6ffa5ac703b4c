/*
 * Checks the collected SAP connection values for the SAP ABAP web type. The system name,
 * application server, user and password must be non-empty, and the client id and system number
 * must be integers. It runs at syntax priority and asks nothing itself.
 */
package com.sydalia.web.setup.components.entries.apptier.sap;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebSyntaxSap extends CollectionEntryNoResponse {

	public EntryWebSyntaxSap(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		// Every parameter that execute validates is declared as a scope, together with web-type,
		// which decides whether any check runs.
		addScope("web-type");
		addScope("web-sap-system-name");
		addScope("web-sap-default-application-server");
		addScope("web-sap-system-number");
		addScope("web-sap-i3-user");
		addScope("web-sap-i3-encrypted-password");
		addScope("web-sap-client-id");
	}

	@Override
	protected void execute() throws PssInternalException {
		SetupParameters parameters = getParameters();

		String type = parameters.getParameterValue("web-type", true);
		// For any other web type execute returns without checking anything, and isMandatory
		// reports the entry as optional.
		if (WebServerTypeCode.SAP_WAS_ABAP.equals(type)) {
			parameters.validateNotEmpty("web-sap-system-name");
			parameters.validateNotEmpty("web-sap-default-application-server");
			parameters.validateNotEmpty("web-sap-i3-user");
			parameters.validateNotEmpty("web-sap-i3-encrypted-password");
			parameters.validateInteger("web-sap-client-id", true);
			parameters.validateInteger("web-sap-system-number", true);
		}
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		return super.isMandatory() && WebServerTypeCode.SAP_WAS_ABAP.equals(getParameters().getParameterValue("web-type", true));
	}
}
