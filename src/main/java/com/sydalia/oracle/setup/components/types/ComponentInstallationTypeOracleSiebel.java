/*
 * Defines a collector-based component installation type keyed by a new ProductCodeOracle and a new
 * InstallationCodeOracleSiebel, which the setup framework queries for a package specifier, an
 * installer list and whether a server qualifies. All four registry hooks, per server and per
 * instance, are empty, so adding or removing this type writes no registry entries. Installing adds
 * two installers to the list: an instance installer first, then a collector installer bound to the
 * component installation.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.OsTypeSunX86;
import com.sydalia.oracle.setup.components.files.PackagesSpecifierOracleSiebel;
import com.sydalia.oracle.setup.components.installers.InstallerInstanceOracleSiebel;
import com.sydalia.oracle.setup.components.installers.InstallerOracleSiebelCollector;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeOracleSiebel extends ComponentInstallationTypeCollector  
{
	//------------------------------------------------------------------------
	// CONSTRUCTOR
	//------------------------------------------------------------------------
	public ComponentInstallationTypeOracleSiebel() 
	{
		// Each construction builds fresh code objects, where the sibling types in this package
		// pass the shared RegisteredProductOracle constants.
		super(new ProductCodeOracle(),	new InstallationCodeOracleSiebel());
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
	public PackagesSpecifier getFilesHandler() throws PssInternalException 
	{
		// A new specifier object is built on every call rather than cached.
		return new PackagesSpecifierOracleSiebel();
	}

	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException 
	{
		Installers installers = new Installers();
		// The instance installer needs only the process, while the collector installer also takes
		// the component installation being set up.
		installers.addInstaller(new InstallerInstanceOracleSiebel(process));
		installers.addInstaller(new InstallerOracleSiebelCollector(process, componentInstallation));
		return installers;
	}

	/**
	 * Rejects a server whose OS type is an OsTypeSunX86 object, which includes any subclass of it,
	 * and accepts every other OS type.
	 */
	@Override
	public boolean isServerValid(DbServer dbServer) throws PssInternalException
	{
		// Not supported on Solaris x86 servers
		if (dbServer.getOsType() instanceof OsTypeSunX86)
		{
			return false;
		}
		return true;
	}
	
	@Override
	public void registryAdd(SetupProcess process, DbServer dbServer)throws PssInternalException 	
	{
	}
	
	@Override
	public void registryRemove(SetupProcess process, DbServer dbServer) throws PssInternalException 
	{
	}
}
