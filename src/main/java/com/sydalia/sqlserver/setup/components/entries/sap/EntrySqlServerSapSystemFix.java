/*
 * Normalizes the SAP system name to upper case at VALUES_BYPASS priority. execute reads the name
 * and leaves it untouched when it is already upper case. Otherwise it stores the upper-cased value
 * through setParameterAndForceDefaults. The entry is never mandatory.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntrySqlServerSapSystemFix extends CollectionEntryNoResponse
{
	public EntrySqlServerSapSystemFix(SetupProcess process) throws PssInternalException
	{
		super(process);
		addScope("sqlserver-sap-system-name");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.VALUES_BYPASS;
	}


	@Override
	protected void execute() throws PssInternalException
	{
		String name = getParameters().getParameterValue("sqlserver-sap-system-name", true);

		String upper = EnhancedString.upper(name);

		// The early return avoids rewriting an unchanged value: PRD stays as it is, while prd is
		// rewritten as PRD.
		if (name.equals(upper))
			return;

		setParameterAndForceDefaults("sqlserver-sap-system-name", upper);
	}

	@Override
	protected boolean isMandatory() throws PssInternalException
	{
		return false;
	}

	@Override
	public void setDone(boolean done, boolean simulate)
	{
		// A simulated run never marks the entry done, so it runs again in the real pass.
		if (simulate)
			return;

		super.setDone(done, simulate);
	}


}
