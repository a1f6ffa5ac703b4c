/*
 * Offers web-server-method as a table of choices built from every type FactoryWebServerMethod
 * lists, each shown by its localized resource text. handleDefaults fills a companion "-display"
 * default, so a preset method code is shown with its readable text.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.web.setup.components.types.method.FactoryWebServerMethod;
import com.sydalia.web.setup.components.types.method.WebServerMethod;

public class EntryWebServerMethod extends CollectionEntryDetectTable {

	public EntryWebServerMethod(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-server-method";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}

	/**
	 * Returns early when there is no default code. Otherwise it looks the code up by name and
	 * stores its text under "web-server-method-display", matching the display column set in
	 * buildTable.
	 */
	@Override
	protected void handleDefaults() throws PssInternalException {
		UiLanguage language = new UiLanguage(getParameters());
		String field  = getDefaults().getParameterValue(getRequiredField());
		if (field == null || field.length() == 0) {
			return;
		}
		String name  = getRequiredField() + "-display";		
		String method = new FactoryWebServerMethod().getByName(field).getResourceText(language);
		getDefaults().setDefaultValue(name, method);
	}

	/**
	 * The columns are the code key and its "-display" key. Each row pairs a method code with its
	 * text in the language taken from the setup parameters.
	 */
	@Override
	protected void buildTable() throws PssInternalException {
		UiLanguage language = new UiLanguage(getParameters());
		setNames(getRequiredField(), getRequiredField() + "-display");
		for (WebServerMethod method : new FactoryWebServerMethod().getAllTypes()) {
			addRow(method.getCode(), method.getResourceText(language));
		}
	}
}
