/*
 * Registers the API product: it exposes one shared ProductCodeApi constant as its code and creates
 * a new ProductSetupHandlerApi on each getSetupHandler call. Component installation types and
 * technologies are returned as null.
 */
package com.sydalia.api.setup.components;

import com.sydalia.api.setup.components.types.ProductCodeApi;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.shared.exception.PssInternalException;

public class RegisteredProductApi extends RegisteredProduct
{
	/**
	 * Created once per class and shared by every instance.
	 */
	public static final ProductCodeApi PRODUCT_CODE = new ProductCodeApi();
	
	public ProductCode getProductCode()
	{
		return PRODUCT_CODE;
	}

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException {
		return null;
	}

	@Override
	public TechnologiesCodes getTechnologies() {
		return null;
	}

	@Override
	public ProductSetupHandler getSetupHandler() {
		// Creates a new handler on each call, so callers never share one.
		return new ProductSetupHandlerApi();
	}
}
