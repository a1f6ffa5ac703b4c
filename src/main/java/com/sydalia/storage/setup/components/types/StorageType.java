package com.sydalia.storage.setup.components.types;

import com.sydalia.shared.util.collection.Code;

/**
 * Vendor of the storage array a mapping instance reads; it is stored as the instance's vendor.
 */
public class StorageType extends Code {
	public static final StorageType EMC = new StorageType("EMC");

	private StorageType(String code) {
		super(code);
	}
}
