/*
 * Registers the PW product with code "PW" and product folder "pw"; it reports no technology code
 * and returns null from getTechnologyCode.
 */
package com.sydalia.pw.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class ProductCodePw extends ProductCode {

	public ProductCodePw() {
		super("PW");	
	}
	@Override
	public TechnologyCode getTechnologyCode()
			throws PssInternalException {
		return null;
	}



	@Override
	public String getProductFolder() throws PssInternalException {
		return "pw";
	}




}
