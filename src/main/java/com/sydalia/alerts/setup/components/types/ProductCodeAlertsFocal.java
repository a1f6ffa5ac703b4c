/*
 * Product code "PF" with no technology code, whose files live in the "pulse" folder, the same
 * folder the "PU" point product code uses.
 */
package com.sydalia.alerts.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class ProductCodeAlertsFocal extends ProductCode {

	public ProductCodeAlertsFocal() {
		super("PF");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException {
		return null;
	}

	@Override
	public String getProductFolder() throws PssInternalException {
		return "pulse";
	}
}
