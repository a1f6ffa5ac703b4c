/*
 * Defines the Insight product code "IS", whose files sit under the "insight" folder. The product
 * itself maps to no technology, so getTechnologyCode returns null.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class ProductCodeInsight extends ProductCode
{
	public ProductCodeInsight()
	{
		super("IS");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return null;
	}

	@Override
	public String getProductFolder() throws PssInternalException
	{
		return "insight";
	}
}
