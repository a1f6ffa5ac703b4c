/*
 * Identifies the Siebel technology by the code "SB" and declares its capabilities. Its focal
 * product depends on the proxy's environment: Oracle when the proxy configuration reports Oracle,
 * SQL Server otherwise.
 */
package com.sydalia.siebel.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class TechnologyCodeSiebel extends TechnologyCode
{
    public TechnologyCodeSiebel()
    {
        super("SB");
    }

    @Override
    public ProductCode getFocalProductCode(DbProxy dbProxy) throws PssInternalException
    {
        ProxyConfiguration proxyConfiguration = new ProxyConfiguration(dbProxy);
        if (proxyConfiguration.isOracleEnvironment())
        {
            return RegisteredProductOracle.PRODUCT_CODE;
        }

        // Any environment not reported as Oracle falls through to SQL Server, including one that
        // is neither.
        return RegisteredProductSqlServer.PRODUCT_CODE;
    }

    @Override
    public boolean isSupportForPwOracle() throws PssInternalException
    {
        // Both Oracle and SQL Server are supported, matching the two focal products chosen above.
        return true;
    }

    @Override
    public boolean isSupportForPwSqlServer() throws PssInternalException
    {
        return true;
    }

    @Override
    public boolean isAutoAdded() throws PssInternalException {
        // Not auto-added, no cluster support and no historical data view.
        return false;
    }

    @Override
    public boolean isClusterSupport() throws PssInternalException {
        return false;
    }

    @Override
    public boolean isShowHistoricalDataSupported() throws PssInternalException {
        return false;
    }
}
