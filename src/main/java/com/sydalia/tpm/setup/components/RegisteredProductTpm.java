package com.sydalia.tpm.setup.components;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.tpm.setup.components.types.ComponentInstallationTypeTpmFocal;
import com.sydalia.tpm.setup.components.types.ProductCodeTpm;

/**
 * The TPM product: the focal point shared by the J2EE and .NET tiers, whose product codes route to
 * it. It has no technology of its own and no setup process: the focal is installed beside the PW
 * focal and the tiers check it through TYPE_FOCAL.
 */
public class RegisteredProductTpm extends RegisteredProduct
{
	public static final ProductCodeTpm PRODUCT_CODE = new ProductCodeTpm();

	public static final ComponentInstallationTypeTpmFocal TYPE_FOCAL = new ComponentInstallationTypeTpmFocal();

	@Override
	public ProductCode getProductCode()
	{
		return PRODUCT_CODE;
	}

	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException
	{
		return null;
	}

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException
	{
		ComponentInstallationTypes types = new ComponentInstallationTypes();
		types.addType(TYPE_FOCAL);
		return types;
	}

	@Override
	public ProductSetupHandler getSetupHandler()
	{
		return null;
	}
}
