/*
 * Product code "PU" with no technology code; its product folder "pulse" is shared with the "PF"
 * focal code.
 */
package com.sydalia.alerts.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class ProductCodeAlertsPoint extends ProductCode {

	public ProductCodeAlertsPoint() {
		super("PU");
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
