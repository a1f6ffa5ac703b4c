/*
 * Defines the infrastructure product code under the code "IN". It reports no technology code and
 * always uses the fixed product folder "i3fp".
 */
package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class ProductCodeInfrastructure extends ProductCode
{
	public ProductCodeInfrastructure()
	{
		super("IN");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		//this is not focal product code !
		return null;
	}

	@Override
	public String getProductFolder() throws PssInternalException
	{
		return "i3fp";
	}
}
