/*
 * A type with no setup behaviour. Both registry hooks are empty, isServerValid always returns
 * false, and getInstallers and getFilesHandler return null, so the inherited add and remove reduce
 * to their DB steps.
 */
package com.sydalia.infra.setup.core.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

/**
 * this dummy class is used to complete the declaration of all component handlers
 */
public class ComponentInstallationTypeDummy extends ComponentInstallationType {

	public ComponentInstallationTypeDummy(ProductCode productCode, InstallationCode installationCode) throws PssInternalException {
		super(productCode, installationCode);
	}
	
	/**
	 * With nothing to undo in the registry, remove goes straight to deleting the DB record and its
	 * pending action items.
	 */
	@Override
	public void registryRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException {
		
	}

	@Override
	public void registryAdd(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException {
		
	}

	@Override
	public boolean isServerValid(DbServer dbServer) throws PssInternalException {
		// A false result rejects every server.
		return false;
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation installator) throws PssInternalException {
		return null;
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException {
		return null;
	}
}
