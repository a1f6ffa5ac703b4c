/*
 * Product code for the web product, which names its technology through a shared registered
 * constant and uses the fixed product folder "www".
 */
package com.sydalia.web.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

public class ProductCodeWeb extends ProductCode {
	
	public ProductCodeWeb() {
		super("WW");
	}

	/**
	 * Returns the same static constant on every call rather than building a new technology code.
	 */
	public TechnologyCode getTechnologyCode() throws PssInternalException {
		return RegisteredProductWeb.TECHNOLOGY_WEB;
	}

	public String getProductFolder() throws PssInternalException {
		return "www";
	}
	
}
