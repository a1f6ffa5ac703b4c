/*
 * Decides whether the network-ports syntax entry applies to the current setup process, with
 * install-network and network-ports added to its scope.
 */
package com.sydalia.insight.setup.components.entries.apptier.network;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Syntax entry for network-ports. It depends on install-network and network-ports.
 */
public class EntryInsightNetworkPortsSyntax extends CollectionEntryNoResponse
{
	public EntryInsightNetworkPortsSyntax(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("install-network");
		addScope("network-ports");
	}
	
	/**
	 * Mandatory only when four checks pass in order: the base rule, network support for this
	 * process, install-network set to true, and network ports being required. The first check that
	 * fails returns false, so the later ones are never evaluated.
	 */
	@Override
	public boolean isMandatory() throws PssInternalException
	{
		if (! super.isMandatory())
			return false;
		
		if (! RegisteredProductInsight.TYPE_NETWORK.isNetworkSupported(getSetupProcess()))
			return false;
		
		if (! getSetupProcess().getParameters().getParameterValueAsBoolean("install-network", true))
			return false;
		
		if (! RegisteredProductInsight.TYPE_NETWORK.isNetworkPortsRequired(getSetupProcess()))
			return false;

		return true;
	}
	
	@Override
	protected void execute() throws PssInternalException
	{
		if (! isMandatory())
			return;
	}
}
