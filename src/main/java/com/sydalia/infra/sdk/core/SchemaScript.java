/*
 * Runs a schema script on a remote service for one database proxy, or for every proxy loaded by
 * DbProxies.loadAll(true) when none is given. For each proxy it builds a script input holding a
 * "product" line and the DBMS parameters, and sends it as UTF-8 to the service named in the
 * constructor. The request is addressed to the installed database server of that proxy. The reply
 * is read into a string and logged, and a reply containing "FAIL-RESOURCE" is raised as an
 * InfraException.
 */
package com.sydalia.infra.sdk.core;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashSet;

public class SchemaScript extends SdkMessage {

	/**
	 * Serves both as the service name for the requestor and as the name in the wrapped error
	 * message.
	 */
	private String m_serviceId;

	public SchemaScript(String serviceId) {
		m_serviceId = serviceId;
	}

	@Override
	public void perform(TechnologyCode technologyCode, String productCode, DbProxy dbproxy) throws PssInternalException {
		// A HashSet merges proxies that are equal and gives no defined processing order.
		HashSet<DbProxy> proxiesList = new HashSet<>();
		if (dbproxy != null) {
			proxiesList.add(dbproxy);
		} else {
			proxiesList.addAll(DbProxies.loadAll(true));
		}
		// The first proxy that throws stops the loop, so the remaining proxies are not processed.
		for (DbProxy proxy : proxiesList) {
			performPerProxy(proxy, technologyCode, productCode);
		}
	}

	private void performPerProxy(DbProxy proxy, TechnologyCode technologyCode, String productCode) throws PssInternalException {
		InputStream result;
		String output;
		ScriptInput scriptInput = new ScriptInput();
		// The value is the product code followed by the technology code's string form.
		scriptInput.addLine("product", productCode + technologyCode);
		new DbmsParameters(proxy).addParametersForScript(scriptInput, false, false);
		String input = scriptInput.getInputForScript();
		SdkLogger.getLogger().fine("parameters for sdk schema are:\n" + scriptInput.getInputForLog());
		try {
			ClientData data = new ClientData(new ByteArrayInputStream(input.getBytes("UTF-8")));
			DbServer serverPw = RegisteredProductPw.TYPE_FOCAL.getInstalledDbServer(proxy);
			// The request is routed by a path built from the id of the installed database server.
			ClientRequestor requestor = new ClientRequestor(m_serviceId, "/server_id/" + serverPw.getId());
			data = requestor.sendAndReceive(data);

			result = data.getReturnedInputStream();
			output = new EnhancedInputStream(result).loadToString();
			SdkLogger.getLogger().fine("output from schema script:\n" + output);
		} catch (Exception e) {
			throw new InfraException(e, "error in sending " + m_serviceId + " message");
		}
		// This check sits outside the try block, so its InfraException is not caught and wrapped
		// again by the handler above.
		if (output.contains("FAIL-RESOURCE")) {
			throw new InfraException(null, "error from script:\n" + output);
		}
	}

}
