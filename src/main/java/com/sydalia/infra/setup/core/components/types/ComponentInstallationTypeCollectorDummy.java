/*
 * A collector type whose hooks all do nothing. The registry add and remove methods, both
 * whole-server and per-instance, are empty. The server check always answers false, and the
 * installer and package lookups return null. A product and installation pair can thus be built and
 * registered as a collector without setup behaviour, while the inherited DB steps still run.
 */
package com.sydalia.infra.setup.core.components.types;

import com.sydalia.infra.db.DbInstance;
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
public class ComponentInstallationTypeCollectorDummy extends ComponentInstallationTypeCollector {

	public ComponentInstallationTypeCollectorDummy(ProductCode productCode, InstallationCode installationCode) throws PssInternalException {
		super(productCode, installationCode);
	}

	/**
	 * Because this is empty, the per-instance remove only deletes the DB link.
	 */
	@Override
	public void registryRemovePerInstance(SetupProcess setupProcess, DbServer dbServer, DbInstance dbInstance) throws PssInternalException {
		
	}

	/**
	 * Because this is empty, the per-instance add only creates or updates the DB link.
	 */
	@Override
	public void registryAddPerInstance(SetupProcess setupProcess, DbServer dbServer, DbInstance dbInstance) throws PssInternalException {		
	}

	@Override
	public void registryRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException {
	}

	@Override
	public void registryAdd(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException {
	}

	@Override
	public boolean isServerValid(DbServer dbServer) throws PssInternalException {
		// False marks every server as unsuitable for this type.
		return false;
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation installator) throws PssInternalException {
		// Callers get null here, not an empty Installers object.
		return null;
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException {
		return null;
	}
}
