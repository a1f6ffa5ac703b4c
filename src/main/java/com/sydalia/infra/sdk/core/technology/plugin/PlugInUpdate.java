/*
 * Binds the base plug request to the plug-in-update suffix; the constructor only forwards its
 * arguments, so all behaviour comes from the base class.
 */
package com.sydalia.infra.sdk.core.technology.plugin;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.core.technology.PlugRequestResultSimple;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;

/**
 * Asks a product to update its installations for a plugged-in SDK technology.
 */
public class PlugInUpdate extends PlugRequestResultSimple {
	/**
	 * The only difference from the plug-out sibling classes.
	 */
	private static final String SUFFIX = "-plug-in-update";

	public PlugInUpdate(GuiApi guiApi, TechnologyCode technologyCode, String productCode, DbServer server) throws PssInternalException {
		super(guiApi, technologyCode, productCode, SUFFIX, server);
	}
}
