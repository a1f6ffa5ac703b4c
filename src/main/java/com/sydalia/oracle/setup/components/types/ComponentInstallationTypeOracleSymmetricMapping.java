/*
 * Registers the Symmetric mapping installation type under the shared Oracle product code and the
 * INSTALLATION_SYMMETRIC_MAPPING constant. Its registry hooks are all empty, it accepts every
 * server and it supplies no package specifier. Installing consists of a single
 * InstallerOracleStorage built from the process and the component installation.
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
import com.sydalia.oracle.setup.components.installers.InstallerOracleStorage;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeOracleSymmetricMapping extends ComponentInstallationTypeCollector  
{
	//------------------------------------------------------------------------
	// CONSTRUCTOR
	//------------------------------------------------------------------------
	public ComponentInstallationTypeOracleSymmetricMapping() 
	{
		super(RegisteredProductOracle.PRODUCT_CODE,	RegisteredProductOracle.INSTALLATION_SYMMETRIC_MAPPING);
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
		// Every server qualifies, with no OS check like the one the Siebel type makes.
		return true;
	}
	
	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException 
	{
		// Returns null, so a caller must not dereference the result without a null check.
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException 
	{
		Installers installers = new Installers();
		// A new list with one storage installer is built per call; the process and component
		// installation are passed through unchanged.
		installers.addInstaller(new InstallerOracleStorage(process, componentInstallation));
		return installers;
	}
}
