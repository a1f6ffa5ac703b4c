/*
 * Checks the web-server-method value, only when the web server uses authentication, by looking it
 * up in FactoryWebServerMethod.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.types.method.FactoryWebServerMethod;

public class EntryWebServerMethodValidate extends CollectionEntryNoResponse {

	public EntryWebServerMethodValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);

		addScope("web-type");
		addScope("web-server-uses-authentication");
	}

	/**
	 * The flag defaults to false. When it is true, the method is read as required and passed to
	 * getByName, whose result is not kept, so the call is made only for the lookup itself.
	 */
	@Override
	protected void execute() throws PssInternalException {
		SetupParameters parameters = getParameters();		
		boolean useAuhentication = parameters.getParameterValueAsBooleanWithDefault("web-server-uses-authentication", false);
		if (useAuhentication) {
			String method = parameters.getParameterValue("web-server-method", true);
			new FactoryWebServerMethod().getByName(method);
		}

	}
}
