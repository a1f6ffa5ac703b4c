package com.sydalia.infra.sdk.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

/**
 * One message of a technology's publish file, carried out for the technology's product on a proxy.
 */
public abstract class SdkMessage {
	public abstract void perform(TechnologyCode technologyCode, String productCode, DbProxy dbproxy) throws PssInternalException;
}
