/*
 * For the SAP ABAP web type, makes the collector server the same machine as the focal server by
 * copying the focal machine name into collector-server-machine-name; for any other type it does
 * nothing. It asks no question, runs at dependency priority and is never mandatory.
 */
package com.sydalia.web.setup.components.entries.apptier.sap;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebSapSetCollectorServer extends CollectionEntryNoResponse {

	public EntryWebSapSetCollectorServer(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("web-type");
		addScope("focal-server-machine-name");
	}

	@Override
	protected void execute() throws PssInternalException {
		SetupParameters parameters = getParameters();
		String webType = parameters.getParameterValue("web-type", true);
		if (WebServerTypeCode.SAP_WAS_ABAP.equals(webType)) {
			String focal = parameters.getParameterValue("focal-server-machine-name", true);
			// The name is written both as the current parameter and as its default, so a later
			// default lookup returns the copied value too. For example, a focal machine "hostA"
			// gives a collector machine "hostA".
			parameters.setParameter("collector-server-machine-name", focal);
			getDefaults().setDefaultValue("collector-server-machine-name", focal, true);
		}
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.DEPENDENCIES;
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		return false;
	}
}
