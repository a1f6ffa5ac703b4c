/*
 * Sets the default text of the monitoring options note from web-type. IIS, and Apache or iPlanet,
 * each get their own localized note, SAP WAS ABAP gets an empty note, and any other type gets the
 * generic note.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebMonitoringOptionsNote extends CollectionEntryDetectOneField {

	public EntryWebMonitoringOptionsNote(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("web-type");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-monitoring-options-note";
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		SetupParameters parameters = getParameters();
		String type = parameters.getParameterValue("web-type", true);
		String note = "";
		// Messages are looked up in the language taken from the setup parameters.
		UiLanguage language = new UiLanguage(getParameters());
		UiMessageConstants constants = new UiMessageConstants(language);
		if (WebServerTypeCode.IIS.equals(type)) {
			note = constants.getConstantSafe("WEB_MONITORING_OPTIONS_NOTE_IIS");
		} else if (WebServerTypeCode.APACHE.equals(type) || WebServerTypeCode.IPLANET.equals(type)) {
			note = constants.getConstantSafe("WEB_MONITORING_OPTIONS_NOTE_APACHE_IPLANET");
		} else if (WebServerTypeCode.SAP_WAS_ABAP.equals(type)) {
			// do nothing
		} else {
			note = constants.getConstantSafe("WEB_MONITORING_OPTIONS_NOTE");
		}

		// For SAP WAS ABAP the empty string is still stored as the default.
		getDefaults().setDefaultValue(getRequiredField(), note);
	}

}
