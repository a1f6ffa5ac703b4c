/*
 * Enables the web-modify-instrumentation field only when the named web instance on the collector
 * server already has an instrumentation component installation recorded. The field's default is
 * the inverse of that result, so an instance with no recorded instrumentation defaults to true and
 * one with instrumentation defaults to false.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

public class EntryWebModifyInstrumentation extends CollectionEntryDetectOneField {

	public EntryWebModifyInstrumentation(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("instance-name");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-modify-instrumentation";
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		getDefaults().setDefaultValue(getRequiredField(), !isEnabled(), true);
	}

	@Override
	protected boolean isEnabled() throws PssInternalException {
		boolean staticWasInstalled = false;
		String server = getParameters().getParameterValue("collector-server-machine-name", true);
		DbProxy dbProxy = getSetupProcess().getProxy();
		// A server that is not found means nothing is recorded, which leaves the result false.
		DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, server, true, false);

		if (dbServer != null) {
			String instanceName = getParameters().getParameterValue("instance-name", true);
			DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer,
					RegisteredProductWeb.TECHNOLOGY_WEB, instanceName, true, false);
			if (dbInstance != null) {
				// Any installation of the instrumentation component type counts: one or more gives
				// true.
				if (dbInstance.getInstanceInstallations(true).filterByComponentType(RegisteredProductWeb.TYPE_INSTRUMENTATION)
						.size() > 0) {
					staticWasInstalled = true;
				}
			}
		}
		return staticWasInstalled;
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		return true;
	}

}
