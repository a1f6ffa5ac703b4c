/*
 * Upper-cases oracle-sap-system-name, writing the value back only when it changes, and is never
 * mandatory. It also refuses to be marked done during a simulated pass.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntryOracleSapSystemNameFix extends CollectionEntryNoResponse
{
	public EntryOracleSapSystemNameFix(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("oracle-sap-system-name");
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		// Shares VALUES_BYPASS priority with the other fix and bypass entries.
		return CollectionEntryPriority.VALUES_BYPASS;
	}
	
	@Override
	protected void execute() throws PssInternalException
	{
		String systemName = getParameters().getParameterValue("oracle-sap-system-name", true);
		String upperSystemName = EnhancedString.upper(systemName);
		// Example: "prd" is replaced by "PRD", while "PRD" returns here without writing.
		if(systemName.equals(upperSystemName))
		{
			// Both upper and local are equal, so this must be upper
			return;
		}
		
		setParameterAndForceDefaults("oracle-sap-system-name", upperSystemName);
	}
	
	@Override
	protected boolean isMandatory() throws PssInternalException
	{
		return false;
	}
	
	@Override
	public void setDone(boolean done, boolean isSimulate)
	{
		// Only non-simulated calls reach the base setDone, whatever value done has.
		if(isSimulate == true)
		{
			// Don't mark this entry as done while simulating
			return;
		}
		super.setDone(done, isSimulate);
	}
}
