/*
 * A single-field detection entry whose only DB2-specific choice is the field it fills,
 * instance-name. Detection and storage of the value come from the base class.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDb2InstanceName extends CollectionEntryDetectOneField
{

	public EntryDb2InstanceName(SetupProcess p_setupProcess) throws PssInternalException
	{
		super( p_setupProcess );
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "instance-name";
	}

}
