/*
 * Detects one field, "mq-library", and reports edits as allowed. EntryMqQueueManagerName's
 * detection fills this key from its "mq_lib" output.
 */
package com.sydalia.insight.setup.components.entries.apptier.mq;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryMqLibrary extends CollectionEntryDetectOneField
{

	public EntryMqLibrary(SetupProcess parentProcess) throws PssInternalException
	{
		super(parentProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "mq-library";
	}

	@Override
	protected boolean isAllowEditChange()
	{
		return true;
	}
}
