/*
 * Describes the "SM" technology: it supports the Oracle and SQL Server flows but not historical
 * data, automatic adding or clusters. It also picks the focal product from the proxy's environment
 * and accepts only Oracle or SQL Server technology codes when the current edition allows it.
 */
package com.sydalia.storage.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.edition.FactoryEdition;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class TechnologyCodeStorageMapping extends TechnologyCode {

	public TechnologyCodeStorageMapping() {
		super("SM");
	}

	@Override
	public boolean isSupportForPwOracle() throws PssInternalException {
		return true;
	}

	@Override
	public boolean isSupportForPwSqlServer() throws PssInternalException {
		return true;
	}

	@Override
	public boolean isShowHistoricalDataSupported() throws PssInternalException {
		return false;
	}

	@Override
	public boolean isAutoAdded() throws PssInternalException {
		// A mapping instance is set up by its own process, one per server.
		return false;
	}

	@Override
	public boolean isClusterSupport() throws PssInternalException {
		return false;
	}

	@Override
	public ProductCode getFocalProductCode(DbProxy proxy) throws PssInternalException {
		// An Oracle proxy maps to the Oracle product code, and any other proxy falls back to SQL
		// Server.
		boolean isProxyOracle = new ProxyConfiguration(proxy).isOracleEnvironment();
		if (isProxyOracle) {
			return RegisteredProductOracle.PRODUCT_CODE;
		} else {
			return RegisteredProductSqlServer.PRODUCT_CODE;
		}
	}

	/**
	 * The edition check runs first, so a disallowed edition rejects even Oracle and SQL Server
	 * codes; a null techCode fails on equals with a NullPointerException.
	 */
	public boolean isTechnologySupported(TechnologyCode techCode) throws PssInternalException {
		if (!FactoryEdition.getEdition().isTechnologyAllowed(this)) {
			return false;
		}
		if (techCode.equals(RegisteredProductOracle.TECHNOLOGY_ORACLE)) {
			return true;
		}
		if (techCode.equals(RegisteredProductSqlServer.TECHNOLOGY_SQL)) {
			return true;
		}
		return false;
	}
}
