/*
 * Collects the web instrumentation directories as a single editable field with no scopes of its
 * own; EntryWebStaticInstrumentationSyntax requires it to be non-empty when static instrumentation
 * is installed.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebServerDirectories extends CollectionEntryDetectOneField {
	
	public EntryWebServerDirectories(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-instrumentation-directories";
	}
	
	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}
}
