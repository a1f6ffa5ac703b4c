/*
 * Identifies the J2EE product by the code JE, links it to the J2EE technology code, and names j2ee
 * as its product folder.
 */
package com.sydalia.j2ee.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

public class ProductCodeJ2ee extends ProductCode
{
	public ProductCodeJ2ee()
	{
		super("JE");
	}	

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return RegisteredProductJ2ee.TECHNOLOGY_J2EE;
	}

	@Override
	public String getProductFolder() throws PssInternalException
	{
		return "j2ee";
	}
}
