/*
 * Identifies the SAP product by the code SP, links it to the SAP technology and names sap as its
 * product folder.
 */
package com.sydalia.sap.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.PssInternalException;

public class ProductCodeSap extends ProductCode
{
	public ProductCodeSap()
	{
		// The same two-letter code as the SAP technology code.
		super("SP");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return RegisteredProductSap.TECHNOLOGY_SAP;
	}

	@Override
	public String getProductFolder() throws PssInternalException
	{
		return "sap";
	}
}
