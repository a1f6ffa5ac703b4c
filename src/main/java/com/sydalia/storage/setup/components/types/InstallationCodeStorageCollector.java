package com.sydalia.storage.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

/**
 * Installation code "STCOL" of the storage collector: one per server, not tied to an instance.
 */
public class InstallationCodeStorageCollector extends InstallationCode {
	public InstallationCodeStorageCollector() {
		super("STCOL");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException {
		return RegisteredProductStorage.TECHNOLOGY_STORAGE;
	}

	@Override
	public boolean isAlwaysConnectedToInstance() {
		return false;
	}
}
