/*
 * Binds the base plug request to the plug-out-publish suffix; the constructor forwards its
 * arguments unchanged, so behaviour, and any PssInternalException, comes from the base class.
 */
package com.sydalia.infra.sdk.core.technology.plugout;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.core.technology.PlugRequestResultSimple;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;

/**
 * Asks a product to withdraw what it published for an SDK technology.
 */
public class PlugOutPublish extends PlugRequestResultSimple {
	/**
	 * Plug-out update and publish share one base class and differ only in this suffix.
	 */
	private static final String SUFFIX = "-plug-out-publish";

	public PlugOutPublish(GuiApi guiApi, TechnologyCode technologyCode, String productCode, DbServer server) throws PssInternalException {
		super(guiApi, technologyCode, productCode, SUFFIX, server);
	}
}
