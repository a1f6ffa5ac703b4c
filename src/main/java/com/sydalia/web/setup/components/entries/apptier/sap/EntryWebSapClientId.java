/*
 * Collects the SAP client id as a single-field entry that is mandatory only for the SAP ABAP web
 * server type and whose value may be changed by editing.
 */
package com.sydalia.web.setup.components.entries.apptier.sap;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebSapClientId extends CollectionEntryDetectOneField {

	public EntryWebSapClientId(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("web-type");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-sap-client-id";
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		// Any other web-type, or a null one, makes the entry optional whatever the base class
		// returns.
		return super.isMandatory() && WebServerTypeCode.SAP_WAS_ABAP.equals(getParameters().getParameterValue("web-type", true));
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}
}
