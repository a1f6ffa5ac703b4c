/*
 * Defines SQL Server product code "SQ", which maps to the product's registered SQL technology and
 * uses "sql-server" as its product folder.
 */
package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class ProductCodeSqlServer extends ProductCode
{

	public ProductCodeSqlServer()
	{
		super("SQ");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return RegisteredProductSqlServer.TECHNOLOGY_SQL;
	}

	@Override
	public String getProductFolder() throws PssInternalException
	{
		// The same folder name prefixes the default registry file path used by the symmetric
		// collector.
		return "sql-server";
	}

}
