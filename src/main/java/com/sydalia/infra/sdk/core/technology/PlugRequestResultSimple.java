/*
 * Accepts a product reply only when its text begins with "+OK". Any other reply raises an
 * InfraException that carries the whole output, which the base class then wraps with error 17508.
 */
package com.sydalia.infra.sdk.core.technology;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;

/**
 * request a plug in from a product
 */
public class PlugRequestResultSimple extends PlugRequest {
	public PlugRequestResultSimple(GuiApi guiApi, TechnologyCode technologyCode, String productCode, String suffix, DbServer server) throws PssInternalException {
		super(guiApi, technologyCode, productCode, suffix, server);
	}

	@Override
	protected void analyzeResult(String result) throws PssInternalException {
		// For example, "+OK done" passes, while "+ERROR x" or an empty string throws.
		if (result.startsWith("+OK")) {
			// fine
			return;
		}
		// error - see details in output
		throw new InfraException(null, "error returned:\n" + result);
	}
}
