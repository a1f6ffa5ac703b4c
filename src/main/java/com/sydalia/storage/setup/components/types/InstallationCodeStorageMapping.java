package com.sydalia.storage.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

/**
 * Installation code "STMAP" of the storage mapping agent, always tied to its mapping instance.
 */
public class InstallationCodeStorageMapping extends InstallationCode {
	public InstallationCodeStorageMapping() {
		super("STMAP");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException {
		return RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING;
	}

	@Override
	public boolean isAlwaysConnectedToInstance() {
		return true;
	}
}
