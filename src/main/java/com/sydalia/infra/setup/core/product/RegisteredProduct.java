/*
 * Describes one product family to the setup: its code, the component installation types and
 * technologies it contributes, and the setup handler that RegisteredProducts registers for it.
 */
package com.sydalia.infra.setup.core.product;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Product family registered to the setup
 *
 */
public abstract class RegisteredProduct
	{
	/**
	 * The product code
	 */
	public abstract ProductCode getProductCode();
	public abstract ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException;
	/**
	 * May return null, in which case ProductsSetupHandlers registers no handler for this product.
	 */
	public abstract ProductSetupHandler getSetupHandler();
	public abstract TechnologiesCodes getTechnologies() throws PssInternalException;
	}
