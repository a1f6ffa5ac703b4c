/*
 * Product code "UD" for DB2. It points to the DB2 technology code and uses the same defaults
 * folder constant that the focal type uses to find focalpoint.xml.
 */
package com.sydalia.db2.setup.components.types;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Product code "UD" of the DB2 product, with product folder "db2".
 */
public class ProductCodeDb2 extends ProductCode
{
	public ProductCodeDb2()
	{
		super("UD");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		// Returns the shared constant, not a new instance.
		return RegisteredProductDb2.TECHNOLOGY_DB2;
	}

	@Override
	public String getProductFolder() throws PssInternalException
	{
		// The value is DB2_DEFAULTS_FOLDER, not DB2_PRODUCT_FOLDER, which is the one used to build
		// the registry path.
		return RegisteredProductDb2.DB2_DEFAULTS_FOLDER;
	}
}
