/*
 * Offers a default "dbms-type" based on the configuration of the setup process's proxy: an Oracle
 * type for an Oracle environment, a SQL Server type for a SQL Server one.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.exception.PssInternalException;

/**
 * detect database management system type
 */
public class EntryTierDbmsType extends CollectionEntryDetectOneField {
	public EntryTierDbmsType(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "dbms-type";
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		// A fresh ProxyConfiguration is built from the proxy on each call.
		ProxyConfiguration config = new ProxyConfiguration(getSetupProcess().getProxy());
		// Oracle is tested first, so it wins if both flags hold; when neither holds, no default is
		// set.
		if (config.isOracleEnvironment())
			getDefaults().setDefaultValue(getRequiredField(), new DbTypeOracle());
		else if (config.isSqlServerEnvironment())
			getDefaults().setDefaultValue(getRequiredField(), new DbTypeSqlServer());
	}
}
