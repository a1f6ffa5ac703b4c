/*
 * Supplies the product code "OR", links it to the Oracle technology constant held in
 * RegisteredProductOracle, and names "oracle" as its product folder.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class ProductCodeOracle extends ProductCode
{
	public ProductCodeOracle()
	{
		super("OR");
	}
	
	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		// Returns the shared constant rather than building a new technology object, so every call
		// yields the same reference.
		return RegisteredProductOracle.TECHNOLOGY_ORACLE;
	}

	@Override
	public String getProductFolder() throws PssInternalException
	{
		return "oracle";
	}
}
