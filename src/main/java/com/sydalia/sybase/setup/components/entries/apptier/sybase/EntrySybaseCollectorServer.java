/*
 * Collects the collector database server, extending the inherited server lookup for the collector
 * type with the detected proxy id in scope and with a default machine name taken from the focal
 * product's installed server.
 */
package com.sydalia.sybase.setup.components.entries.apptier.sybase;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

import org.jdom.Element;

public class EntrySybaseCollectorServer extends EntryGetServers {

	public EntrySybaseCollectorServer(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess, RegisteredProductSybase.TYPE_COLLECTOR);
		addScope("detected-proxy-id");
	}

	protected Element getDetectedSection() throws PssInternalException {
		DbServer pwFpServer = RegisteredProductPw.TYPE_FOCAL.getInstalledDbServer(getSetupProcess().getProxy());
		boolean validServer = RegisteredProductSybase.TYPE_COLLECTOR.isServerValid(pwFpServer);
		if (validServer)
		{
			// Set before the parent call, so the default is in place when the detected section is
			// built; an invalid server leaves the default untouched.
			getDefaults().setDefaultValue("collector-server-machine-name",pwFpServer.getName());
		}
		return super.getDetectedSection();
	}
}
