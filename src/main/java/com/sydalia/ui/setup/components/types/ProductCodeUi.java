/*
 * Identifies the Ui product to setup with the code "UI" and the product folder "gui"; it reports
 * no technology code and returns null instead.
 */
package com.sydalia.ui.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class ProductCodeUi extends ProductCode {
	
	public ProductCodeUi() {
		super("UI");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException {
		return null;
	}

	@Override
	public String getProductFolder() throws PssInternalException {
		return "gui";
	}
}
