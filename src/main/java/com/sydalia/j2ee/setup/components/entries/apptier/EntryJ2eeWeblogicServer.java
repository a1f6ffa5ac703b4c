/*
 * Sets the default of j2ee-weblogic-server to the name EntryJ2eeDetectedApplicationInstance
 * reports for the selected j2ee-application-instance. It asks nothing itself and is not mandatory.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryJ2eeWeblogicServer extends CollectionEntryNoResponse {
	public EntryJ2eeWeblogicServer(SetupProcess process)
			throws PssInternalException {
		super(process);

		addScope("j2ee-application-instance");
	}

	@Override
	protected boolean isMandatory() throws PssInternalException {
		return false;
	}

	@Override
	protected void execute() throws PssInternalException {
		// Requires that detection entry in the same collection; the selected instance string is
		// the key passed to its getName.
		EntryJ2eeDetectedApplicationInstance detect = getEntries()
				.getFirstEntryByClass(EntryJ2eeDetectedApplicationInstance.class);
		String selectedInstance = getParameters().getParameterValue(
				"j2ee-application-instance", true);
		String name = detect.getName(selectedInstance);

		// Only the default is set; the parameter value itself is not written here.
		getDefaults().setDefaultValue("j2ee-weblogic-server", name);
	}
}
