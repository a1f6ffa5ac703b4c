/*
 * Product code type for the code "AI", whose product folder is "api" and whose technology code is
 * null.
 */
package com.sydalia.api.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class ProductCodeApi extends ProductCode {

	public ProductCodeApi() {
		super("AI");
	}

	public TechnologyCode getTechnologyCode() throws PssInternalException {
		return null;
	}

	public String getProductFolder() throws PssInternalException {
		return "api";
	}

}
