package com.sydalia.infra.sdk.core.technology.plugin;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.core.technology.PlugRequestResultPublish;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;

/**
 * Asks a product for the list of what it publishes for an SDK technology; the reply is parsed by PublishParser.
 */
public class PlugInPublish extends PlugRequestResultPublish {
	private static final String SUFFIX = "-plug-in-publish";

	public PlugInPublish(GuiApi guiApi, TechnologyCode technologyCode, String productCode, DbServer server) throws PssInternalException {
		super(guiApi, technologyCode, productCode, SUFFIX, server);
	}
}
