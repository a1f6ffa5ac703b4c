package com.sydalia.storage.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

/**
 * Product code "ST" of the storage product, folder "storage"; its technology is the storage
 * mapping, as the infrastructure database records it.
 */
public class ProductCodeStorage extends ProductCode {
	public ProductCodeStorage() {
		super("ST");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException {
		return RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING;
	}

	@Override
	public String getProductFolder() throws PssInternalException {
		return "storage";
	}
}
