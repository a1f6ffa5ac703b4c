/*
 * Detects the single instance-identifier parameter through the one-field detector base;
 * EntryClusterName and EntryInstanceNameForClusterInstance read it to derive cluster and instance
 * names.
 */
package com.sydalia.infra.cluster.core.install.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryInstanceIdentifier extends CollectionEntryDetectOneField{


	public EntryInstanceIdentifier(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "instance-identifier";
	}

}
