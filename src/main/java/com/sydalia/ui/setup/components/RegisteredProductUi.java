package com.sydalia.ui.setup.components;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.ui.setup.components.types.ProductCodeUi;

/**
 * Registered product Ui information used by setup to execute recipes relevant 
 * to the product (Ui)
 * 
 *
 */
public class RegisteredProductUi extends RegisteredProduct {

	/**
	 * product code of the current product (Ui)
	 */
	public static final ProductCodeUi PRODUCT_CODE = new ProductCodeUi();
	
	@Override
	public ProductSetupHandler getSetupHandler() 
	{
		// Builds a new handler on every call. The handler keeps no state of its own.
		return new ProductSetupHandlerUi();
	}

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException {
		// No installation types or technologies are declared for the UI product, so null is
		// returned.
		return null;
	}

	@Override
	public ProductCode getProductCode() {
		// Builds a new ProductCodeUi on each call instead of returning PRODUCT_CODE. Both carry
		// the code "UI".
		return new ProductCodeUi();
	}

	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException {
		return null;
	}
	


}
