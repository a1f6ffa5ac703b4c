/*
 * One-field detector for the other-dynamic-ports-include-programs parameter, whose
 * isAllowEditChange override returns true so the value may be changed when an existing setup is
 * edited.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOtherDynamicPortsIncludePrograms extends CollectionEntryDetectOneField
{
	public EntryOtherDynamicPortsIncludePrograms(SetupProcess process) throws PssInternalException
	{
		super(process);
	}
	
	@Override
	protected boolean isAllowEditChange()
	{
		// Returning true lets the include list be edited on an existing setup, the same as the
		// exclude list.
		return true;
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "other-dynamic-ports-include-programs";
	}
}
