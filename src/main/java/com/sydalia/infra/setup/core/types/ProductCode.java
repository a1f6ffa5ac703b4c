package com.sydalia.infra.setup.core.types;

import com.sydalia.infra.db.DbProduct;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;

public abstract class ProductCode extends Code {
	
	public abstract TechnologyCode getTechnologyCode() throws PssInternalException;

	public abstract String getProductFolder() throws PssInternalException;

	protected ProductCode(String p_code) {
		super(p_code);
	}
	
	/**
	 * Loads the matching product on every call. Nothing is cached here.
	 */
	public DbProduct getDbProduct() throws PssInternalException {
		return DbProduct.loadByCode(this, true);
	}
	protected String getResourceTextPrefix() {
		return "";
	}

	/**
	 * The product whose focal serves this product on the proxy: the focal product of its
	 * technology, or the product itself when it has no technology.
	 */
	public ProductCode getFocalProduct(DbProxy proxy) throws PssInternalException {
		TechnologyCode technology = getTechnologyCode();
		if (technology == null) {
			return this;
		}
		return technology.getFocalProductCode(proxy);
	}
}
