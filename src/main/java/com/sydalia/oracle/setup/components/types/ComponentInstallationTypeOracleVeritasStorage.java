/*
 * Defines the Veritas storage installation type on the shared Oracle product code; its only active
 * step is applying storage registry defaults on the process when the type is added to a server.
 * The per-instance hooks and removal are empty, every server is accepted, and both the package
 * specifier and the installer list are null.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOracle;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeOracleVeritasStorage extends ComponentInstallationTypeCollector
{
	//------------------------------------------------------------------------
	// CONSTRUCTOR
	//------------------------------------------------------------------------
	public ComponentInstallationTypeOracleVeritasStorage() 
	{
		super(RegisteredProductOracle.PRODUCT_CODE,	RegisteredProductOracle.INSTALLATION_VERITAS_STORAGE);
	}
	
	@Override
	public void registryAdd(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException 
	{
		// The cast requires a SetupProcessAppTierOracle; any other process type throws
		// ClassCastException.
		SetupProcessAppTierOracle process = (SetupProcessAppTierOracle)setupProcess;
		// Unlike the Symmetric collector, no parameters are copied and nothing is synced to a
		// proxy after the defaults are applied.
		process.registryDefaultsForStorage(dbServer);

	}
	
	@Override
	public void registryAddPerInstance(SetupProcess process, DbServer server, DbInstance dbInstance) throws PssInternalException
	{	
	}
	@Override
	public void registryRemovePerInstance(SetupProcess process, DbServer server, DbInstance dbInstance) throws PssInternalException
	{
	}
	@Override
	public void registryRemove(SetupProcess process, DbServer dbServer) throws PssInternalException 
	{
	}
	@Override
	public boolean isServerValid(DbServer dbServer) throws PssInternalException
	{
		return true;
	}
	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException 
	{
		return null;
	}
	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException 
	{
		// Returns null rather than an empty Installers, so a caller must test for null before
		// using it.
		return null;
	}
}
