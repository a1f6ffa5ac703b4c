/*
 * Collects the web site name as a single editable field tied to the web-type scope.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebSiteName extends CollectionEntryDetectOneField {
	
	public EntryWebSiteName(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("web-type");
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-site-name";
	}
	
	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException {
        // The default is always the root path "/", whatever the web type.
        getDefaults().setDefaultValue(getRequiredField(),"/");
    }
}
