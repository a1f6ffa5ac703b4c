/*
 * Declares a collector-based installation type under the shared Oracle product code and the
 * Smartune installation constant from RegisteredProductOracle. Every registry hook is empty, every
 * server is accepted, and both the package specifier and the installer list are null.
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
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeOracleSmartune extends ComponentInstallationTypeCollector  
{
	//------------------------------------------------------------------------
	// CONSTRUCTOR
	//------------------------------------------------------------------------
	public ComponentInstallationTypeOracleSmartune() 
	{
		super(RegisteredProductOracle.PRODUCT_CODE,	RegisteredProductOracle.INSTALLATION_SMARTUNE);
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
	public void registryAdd(SetupProcess process, DbServer dbServer)throws PssInternalException 	
	{
	}
	
	@Override
	public void registryRemove(SetupProcess process, DbServer dbServer) throws PssInternalException 
	{
	}
	
	@Override
	public boolean isServerValid(DbServer dbServer) throws PssInternalException
	{
		// No check is made on the server or its OS, so every DbServer qualifies.
		return true;
	}
	
	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException 
	{
		// Returns null rather than an empty specifier, so a caller that dereferences the result
		// without a null check throws NullPointerException.
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException 
	{
		// Returns null, not an empty Installers, so a caller must test for null before iterating.
		return null;
	}
}
