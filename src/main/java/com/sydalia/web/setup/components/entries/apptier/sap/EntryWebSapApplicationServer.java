/*
 * Collects the default SAP application server name as a single-field entry that is required only
 * when the chosen web server type is the SAP ABAP one, and gives it an empty default value.
 */
package com.sydalia.web.setup.components.entries.apptier.sap;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebSapApplicationServer extends CollectionEntryDetectOneField {

	public EntryWebSapApplicationServer(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("web-type");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-sap-default-application-server";
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		// Both the base result and the type check must hold. Calling equals on the constant means
		// a missing web-type yields false instead of throwing.
		return super.isMandatory() && WebServerTypeCode.SAP_WAS_ABAP.equals(getParameters().getParameterValue("web-type", true));
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		getDefaults().setDefaultValue("web-sap-default-application-server", "");
	}
}
