package com.sydalia.tpm.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Product code "TP" of the TPM focal, folder "tpm". Its technology is J2EE, the first of the two
 * technologies it serves.
 */
public class ProductCodeTpm extends ProductCode
{
	public ProductCodeTpm()
	{
		super("TP");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return RegisteredProductJ2ee.TECHNOLOGY_J2EE;
	}

	@Override
	public String getProductFolder() throws PssInternalException
	{
		return "tpm";
	}
}
