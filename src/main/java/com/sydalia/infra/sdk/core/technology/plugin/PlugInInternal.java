package com.sydalia.infra.sdk.core.technology.plugin;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.core.technology.PlugRequestResultSimple;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;

/**
 * Asks a product to register an SDK technology in its own configuration (the product's in-plug-in-internal service).
 */
public class PlugInInternal extends PlugRequestResultSimple {
	private static final String SUFFIX = "-plug-in-internal";

	public PlugInInternal(GuiApi guiApi, TechnologyCode technologyCode, String productCode, DbServer server) throws PssInternalException {
		super(guiApi, technologyCode, productCode, SUFFIX, server);
	}
}
