/*
 * Registers PW with the setup framework. It exposes one shared product code and one PW focal
 * installation type, hands out a fresh ProductSetupHandlerPw on each request and reports no
 * technologies.
 */
package com.sydalia.pw.setup.components;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.pw.setup.components.types.ComponentInstallationTypePwFocal;
import com.sydalia.pw.setup.components.types.ProductCodePw;
import com.sydalia.shared.exception.PssInternalException;

public class RegisteredProductPw extends RegisteredProduct 
{
	/**
	 * Single static instances that ProductSetupHandlerPw also passes to loaders, factories and
	 * installers, so everything refers to the same code and type objects.
	 */
	public static final ProductCodePw PRODUCT_CODE = new ProductCodePw();
	public static final ComponentInstallationTypePwFocal TYPE_FOCAL = new ComponentInstallationTypePwFocal();
	
	public ProductCode getProductCode() 
	{
		return PRODUCT_CODE;
	}
	
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException 
	{
		ComponentInstallationTypes result = new ComponentInstallationTypes();
		// The PW focal type is the only installation type registered for this product.
		result.addType(RegisteredProductPw.TYPE_FOCAL);
		return result;
	}

	public ProductSetupHandler getSetupHandler() 
	{
		// Creates a new handler on every call, which is harmless because the handler keeps no
		// state.
		return new ProductSetupHandlerPw();
	}
	
	public TechnologiesCodes getTechnologies() throws PssInternalException {
		// Returns null, not an empty set, so callers must allow for no technologies.
		return null;
	}
	
}
