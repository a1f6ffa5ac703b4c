/*
 * Collects the SAP connection password as a single-field entry stored under
 * web-sap-i3-encrypted-password, mandatory only when web-type is the SAP ABAP code and editable
 * after entry.
 */
package com.sydalia.web.setup.components.entries.apptier.sap;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebSapPassword extends CollectionEntryDetectOneField {

	public EntryWebSapPassword(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("web-type");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-sap-i3-encrypted-password";
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		// The base class's result alone is not enough: for any non-SAP web type this entry never
		// demands the field.
		return super.isMandatory() && WebServerTypeCode.SAP_WAS_ABAP.equals(getParameters().getParameterValue("web-type", true));
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}

}
