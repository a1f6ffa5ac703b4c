/*
 * Registers Foresight with the setup framework: it exposes one product code and one component
 * type, the focal type, and creates a new ProductSetupHandlerForesight each time a handler is
 * requested.
 */
package com.sydalia.foresight.setup.components;

import com.sydalia.foresight.setup.components.types.ComponentInstallationTypeForesightFocal;
import com.sydalia.foresight.setup.components.types.ProductCodeForesight;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.shared.exception.PssInternalException;

public class RegisteredProductForesight extends RegisteredProduct {
	/**
	 * These static constants are used by the entries and package specifiers as the code under
	 * which Foresight archives are found.
	 */
	public static final ProductCode PRODUCT_CODE = new ProductCodeForesight();

	// Components
	public static final ComponentInstallationTypeForesightFocal TYPE_FOCAL = new ComponentInstallationTypeForesightFocal();

	@Override
	public ProductCode getProductCode() {
		return PRODUCT_CODE;
	}

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException {
		// A new list is built on each call, and it holds only TYPE_FOCAL.
		ComponentInstallationTypes types = new ComponentInstallationTypes();
		types.addType(TYPE_FOCAL);
		return types;
	}

	@Override
	public ProductSetupHandler getSetupHandler() {
		// The handler declares no fields of its own, so a fresh instance per call carries no state
		// over.
		return new ProductSetupHandlerForesight();
	}

	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException {
		return null;
	}
}
