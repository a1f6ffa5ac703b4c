/*
 * Rewrites "sap-system" in upper case, asking the user nothing. It runs at VALUES_BYPASS priority
 * and is marked not mandatory, so it does not block collection.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * sometimes the system name is given with lower case characters, so it is fixed to be upper case.
 */
public class EntrySapSystemFix extends CollectionEntryNoResponse {

	public EntrySapSystemFix(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("sap-system");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.VALUES_BYPASS;
	}

	@Override
	protected void execute() throws PssInternalException {
		// The value is read with the same flag that the validate entry uses, so both entries see
		// the same stored value.
		String paramValue = getParameters().getParameterValue("sap-system", true);
		String upper = EnhancedString.upper(paramValue);
		// A value already in upper case, such as "ABC", is left alone, so defaults are not forced
		// again. A value such as "abc" goes on to be stored as "ABC".
		if (paramValue.equals(upper))
			return;
		setParameterAndForceDefaults("sap-system", upper);
	}

	@Override
	protected boolean isMandatory() throws PssInternalException {
		return false;
	}

}
