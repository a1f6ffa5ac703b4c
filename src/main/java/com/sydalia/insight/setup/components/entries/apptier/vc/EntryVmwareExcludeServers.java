/*
 * Setup collection entry that detects a list-valued parameter, "vmware-center-exclude-servers",
 * and lets it be edited. When no value exists, handleDefaults supplies a complex parameter under
 * the same key.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryVmwareExcludeServers extends CollectionEntryDetectList
{
	public EntryVmwareExcludeServers(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// The default is a ComplexParameter keyed by the same string that getRequiredField
		// returns, with an empty string as its value; if one key is renamed, the other must change
		// with it.
		ComplexParameter excludeServers = new ComplexParameter("vmware-center-exclude-servers", "");
		getDefaults().setDefaultValue(excludeServers);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "vmware-center-exclude-servers";
	}

	@Override
	protected boolean isAllowEditChange()
	{
		return true;
	}
}
