/*
 * Collects the SAP system number as a single-field entry, mandatory only for the SAP ABAP web
 * type. Its integer format is checked later by the syntax entry, not here.
 */
package com.sydalia.web.setup.components.entries.apptier.sap;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebSapSystemNumber extends CollectionEntryDetectOneField {

	public EntryWebSapSystemNumber(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("web-type");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-sap-system-number";
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		// With web-type set to any other code the entry is optional, even if the base marks it
		// required.
		return super.isMandatory() && WebServerTypeCode.SAP_WAS_ABAP.equals(getParameters().getParameterValue("web-type", true));
	}

}
