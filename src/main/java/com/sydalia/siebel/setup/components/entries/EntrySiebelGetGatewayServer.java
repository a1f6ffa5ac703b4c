/*
 * Detects a single field, the Siebel gateway server parameter, and lets the user edit the detected
 * value afterwards.
 */
package com.sydalia.siebel.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessAppTierSiebel;

public class EntrySiebelGetGatewayServer extends CollectionEntryDetectOneField
{
	public EntrySiebelGetGatewayServer(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return SetupProcessAppTierSiebel.PARAMETER_SIEBEL_GATEWAY_SERVER;
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}
}
