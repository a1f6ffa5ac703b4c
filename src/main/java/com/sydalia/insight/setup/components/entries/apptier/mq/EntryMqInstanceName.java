/*
 * Detects one field, "instance-name", and reports edits as not allowed. The verify entry lists
 * this name among its scopes and builds its instance folder path from it.
 */
package com.sydalia.insight.setup.components.entries.apptier.mq;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryMqInstanceName extends CollectionEntryDetectOneField
{

	public EntryMqInstanceName(SetupProcess parentProcess) throws PssInternalException
	{
		super(parentProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "instance-name";
	}

	@Override
	protected boolean isAllowEditChange()
	{
		return false;
	}
}
