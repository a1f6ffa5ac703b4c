/*
 * Manages the registry directory of one SDK-technology instance at /registry/instances/<technology
 * code>/<server>/<instance>. The constructor stores the technology code first and then builds the
 * parameter bindings, whose paths depend on that code. copy moves the bindings in the direction
 * its save flag gives and adds the two library parameters only for ARM technologies. registryAdd
 * creates the directory, saves the parameters and syncs the path to the proxy; registryEdit
 * repeats it, registryLoad reads the bindings back and registryRemove deletes the directory.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.TechnologyCodeSdk;
import com.sydalia.shared.exception.PssInternalException;

//------------------------------------------------------------------------------

public class InstallerInstanceSdk extends InstallerInstance
{
	// Members -----------------------------------------------------------------

	private TechnologyCodeSdk	m_technologyCode;
	
	private RegistryParameter 	m_armVersion;
	private RegistryParameter 	m_armLibrary;
	
	private RegistryParameter	m_sdkCollectorServer;
	private RegistryParameter	m_sdkInstanceName;
	private RegistryParameter	m_sdkInstanceServer;
	
	// Ctor --------------------------------------------------------------------
	
	public InstallerInstanceSdk(SetupProcess setupProcess, TechnologyCodeSdk technologyCode) throws PssInternalException
	{
		super(setupProcess);
		m_technologyCode = technologyCode;
		// init must run after m_technologyCode is assigned, because getInstanceRegistryPath reads
		// its code and would throw a NullPointerException if called earlier.
		init();
	}
	
	// Implementation of InstallerInstance -------------------------------------
	
	@Override
	protected void registryAdd() throws PssInternalException 
	{
		String path = getInstanceRegistryPath();
		RegistryWrapper.createDir(path, getSetupProcess());
		
		// Parameters are saved only after the instance directory exists, and the sync that follows
		// sends the whole path to the process's proxy.
		copy(true);
		
		QuickRegistryFileSync.syncFileToProxyByPath(path, getSetupProcess().getProxy().getId(), false);
	}

	@Override
	protected void registryEdit() throws PssInternalException 
	{
		registryAdd();
	}

	@Override
	protected void registryRemove() throws PssInternalException
	{
		String path = getInstanceRegistryPath();
		RegistryWrapper.delete(path, getSetupProcess());
	}
	
	// Implementation
	
	private void init() throws PssInternalException
	{
		// Paths are fixed when init runs, so the server and instance names must already be set on
		// the setup process.
		m_armVersion 			  = new RegistryParameter("sdk-library-version",            getInstanceRegistryPath() + "/sdk_version/");
		m_armLibrary 			  = new RegistryParameter("sdk-library-path",               getInstanceRegistryPath() + "/sdk_library/");
		m_sdkCollectorServer		  = new RegistryParameter("collector-server-machine-name",		 getInstanceRegistryPath() + "/collection_server/");
		m_sdkInstanceName			  = new RegistryParameter("instance-name",		 getInstanceRegistryPath() + "/instance_name/");
		m_sdkInstanceServer			  = new RegistryParameter("instance-server-machine-name",		 getInstanceRegistryPath() + "/instance_server/");
	}

	public void registryLoad() throws PssInternalException
	{
		copy(false);
	}
	
	private void copy(boolean save) throws PssInternalException
	{
		// The 2 registry parameters below are used only for
		// technologies under the ARM technology
		if (m_technologyCode.isArmTechnology() == true)
		{
			m_armVersion.copy(getSetupProcess(), save);
			m_armLibrary.copy(getSetupProcess(), save);
		}
		
		// These three bindings are copied for every technology code, whether ARM or not.
		m_sdkCollectorServer.copy(getSetupProcess(), save);
		m_sdkInstanceName.copy(getSetupProcess(), save);
		m_sdkInstanceServer.copy(getSetupProcess(), save);
	}
	
	private String getInstanceRegistryPath() throws PssInternalException
	{
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
		
		String server = process.getInstanceServerName();
		String instance = process.getInstanceName();
		
		// Server srv1 with instance app gives /registry/instances/<code>/srv1/app, where <code>
		// comes from m_technologyCode; the cast throws ClassCastException for a process that is
		// not a SetupProcessTier.
		return "/registry/instances/" + m_technologyCode.getCode() + "/" + server + "/" + instance;
	}
}

//------------------------------------------------------------------------------
