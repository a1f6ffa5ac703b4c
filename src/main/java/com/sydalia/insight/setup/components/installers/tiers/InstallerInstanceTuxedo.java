/*
 * Manages the registry directory of one Tuxedo instance at
 * /registry/instances/tuxedo/<server>/<instance> and binds five Tuxedo setup parameters to values
 * under it. registryAdd creates the directory and saves the bindings. When install-network is
 * true, it also prepares the insight host entry with a PCS_DYP queue size of 100, using the path
 * constants of InstallerInstanceOther. Each written path is then synced to the process's proxy.
 * Edit repeats add, load reads the bindings back and remove deletes the instance directory.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.process.SetupProcessTierLocal;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.insight.setup.components.processes.SetupProcessTierTuxedo;
import com.sydalia.shared.exception.PssInternalException;

//------------------------------------------------------------------------------

public class InstallerInstanceTuxedo extends InstallerInstance
{
	// Members -----------------------------------------------------------------

	private RegistryParameter m_tuxedoDomain;
	private RegistryParameter m_tuxedoDirectory;
	private RegistryParameter m_tuxedoVersion;
	private RegistryParameter m_tuxedoConfigFile;
	private RegistryParameter m_tuxedoUserId;
	
	// Constructor -------------------------------------------------------------
	
	public InstallerInstanceTuxedo (SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		// Paths are computed now from the process's server and instance names, so both must
		// already be set.
		m_tuxedoDomain     = new RegistryParameter("tuxedo-domain", 		  getInstanceRegistryPath() + "/tux_domain/");
		m_tuxedoDirectory  = new RegistryParameter("tuxedo-directory", 		  getInstanceRegistryPath() + "/tux_dir/");
		m_tuxedoVersion    = new RegistryParameter("tuxedo-version", 		  getInstanceRegistryPath() + "/tux_version/");
		m_tuxedoConfigFile = new RegistryParameter("tuxedo-config-file",  	  getInstanceRegistryPath() + "/tux_config/");
		m_tuxedoUserId     = new RegistryParameter("tuxedo-user-id",		  getInstanceRegistryPath() + "/tux_uid/");
	}
	
	// Implementation of InstallerInstance -------------------------------------
	
	@Override
	public void registryAdd() throws PssInternalException 
	{
		String path = getInstanceRegistryPath();
		RegistryWrapper.createDir(path, getSetupProcess());
		
		copy(true);
		
		// A missing install-network parameter counts as false, so the host entry is written only
		// when network monitoring is requested.
		boolean installNetwork = getParameters().getParameterValueAsBooleanWithDefault("install-network", false);
		
		if (installNetwork == true)
		{
			// The process must be a SetupProcessTierTuxedo here, or this cast throws
			// ClassCastException; server srv1 gives /registry/products/insight/hosts/srv1.
			String insightPath = InstallerInstanceOther.INSIGHT_HOSTS_PATH + ((SetupProcessTierTuxedo)getSetupProcess()).getInstanceServerName();
			RegistryWrapper.createDir(insightPath, getSetupProcess());
			RegistryWrapper.setValue(insightPath + InstallerInstanceOther.INSIGHT_PCS_DYP_QUEUE_SIZE_PATH_SUFFIX, "100", getSetupProcess());
			
			// The host path is synced inside this branch, so nothing under it is sent when
			// install-network is false.
			QuickRegistryFileSync.syncFileToProxyByPath(insightPath, getSetupProcess().getProxy().getId(), false);
		}
		
		QuickRegistryFileSync.syncFileToProxyByPath(path, getSetupProcess().getProxy().getId(), false);
	}

	@Override
	public void registryRemove() throws PssInternalException
	{
		String path = getInstanceRegistryPath();
		// Deletes the instance directory together with all five values written under it.
		RegistryWrapper.delete(path, getSetupProcess());
	}
	
		
	@Override
	public void registryEdit() throws PssInternalException 
	{
		// Editing runs the full add sequence again, including the network branch when
		// install-network is true.
		registryAdd();
	}
	
	public void registryLoad() throws PssInternalException
	{
		// Reads the five bindings in the direction opposite to registryAdd's copy(true).
		copy(false);
	}
	
	// Implementation
	
    private void copy(boolean save) throws PssInternalException
    {
    	m_tuxedoDomain.copy(getSetupProcess(), save);
    	m_tuxedoDirectory.copy(getSetupProcess(), save);
    	m_tuxedoVersion.copy(getSetupProcess(), save);
    	m_tuxedoConfigFile.copy(getSetupProcess(), save);
    	m_tuxedoUserId.copy(getSetupProcess(), save);
    }
    
    private String getInstanceRegistryPath() throws PssInternalException
	{
		// This cast requires a SetupProcessTierLocal, while registryAdd's network branch casts the
		// same object to SetupProcessTierTuxedo, so a process used with network install must be an
		// instance of both types.
		SetupProcessTier setupProcess = (SetupProcessTierLocal) getSetupProcess();
		
		String instanceServerName         = setupProcess.getInstanceServerName();
		String instanceName               = setupProcess.getInstanceName();
		
		String path = "/registry/instances/tuxedo/" + instanceServerName + "/" + instanceName;
		
		return path;
	}
}

//------------------------------------------------------------------------------
