/*
 * Detector for the single field oracle-sap-default-application-server, enabled only while the SAP
 * inter-point addon is chosen.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleSapApplicationServer extends CollectionEntryDetectOneField
{
	public EntryOracleSapApplicationServer(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
    protected String getRequiredField() throws PssInternalException
    {
		return "oracle-sap-default-application-server";
    }

    @Override
    protected boolean isEnabled() throws PssInternalException
    {
    	// Reads install-sap-inter-point with false as the default, so the entry stays disabled
    	// until that flag is true.
    	return getParameters().getParameterValueAsBooleanWithDefault("install-sap-inter-point", false);
    }	
}
