/*
 * Keeps the registry entries of one SDK or ARM instance under /registry/instances/<technology
 * code>/<server>/<instance>, with the technology code passed at construction as the first segment.
 * Five RegistryParameter fields map setup parameters to keys below that path; the version and
 * library keys are copied only when the technology is ARM. registryAdd creates the instance
 * directory, writes the parameters with copy(true) and syncs the directory to the proxy. Edit
 * reruns the add, remove deletes the directory, and load copies with installMode false.
 */
package com.sydalia.insight.setup.components.installers.apptiers;

import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.TechnologyCodeSdk;
import com.sydalia.shared.exception.PssInternalException;

/**
 * This class responsible for registry delete and maintains all the <br>
 * parameters of an instance. <br>
 *
 */
public class InstallerInstanceSdk extends InstallerInstance
{
    // this parameter will be sdk for SDK instance and arm for ARM instances
    private TechnologyCodeSdk m_technologyCode;
    private RegistryParameter m_armVersion;
    private RegistryParameter m_armLibrary;
    private RegistryParameter m_sdkCollectorServer;
    private RegistryParameter m_sdkInstanceName;
    private RegistryParameter m_sdkInstanceServer;

    public InstallerInstanceSdk(SetupProcess setupProcess, TechnologyCodeSdk technologyCode) throws PssInternalException
    {
        super(setupProcess);
        // The technology code must be set before init(), because init builds every key path
        // through getInstanceRegistryPath, which reads it.
        m_technologyCode = technologyCode;
        init();
    }

    @Override
    protected void registryAdd() throws PssInternalException
    {
        String registryPath = getInstanceRegistryPath();
        RegistryWrapper.createDir(registryPath, getSetupProcess());
        copy(true);
        QuickRegistryFileSync.syncFileToProxyByPath(registryPath, getSetupProcess().getProxy().getId(),false);
    }
	
    @Override
    protected void registryEdit() throws PssInternalException
    {
        registryAdd();
    }
		
    @Override
    protected void registryRemove() throws PssInternalException
    {
        String registryPath = getInstanceRegistryPath();
        RegistryWrapper.delete(registryPath, getSetupProcess());
    }
    
    private void init() throws PssInternalException
    {
        // arm
        m_armVersion = new RegistryParameter("sdk-library-version",getInstanceRegistryPath()+"/sdk_version/");
        // The ARM-only keys are built for SDK instances too; copy skips them unless
        // isArmTechnology() is true.
        m_armLibrary = new RegistryParameter("sdk-library-path",getInstanceRegistryPath()+"/sdk_library/");
        // both
        m_sdkCollectorServer = new RegistryParameter("collector-server-machine-name",getInstanceRegistryPath()+"/collection_server/");
        m_sdkInstanceName = new RegistryParameter("instance-name",getInstanceRegistryPath()+"/instance_name/");
        m_sdkInstanceServer = new RegistryParameter("instance-server-machine-name",getInstanceRegistryPath()+"/instance_server/");        
    }
		
    public void registryLoad() throws PssInternalException
    {
        copy(false);
    }

    private void copy( boolean installMode ) throws PssInternalException
    {
        // SDK instances write or load only the three shared keys; ARM instances handle the version
        // and library keys first.
        if ( m_technologyCode.isArmTechnology() )
        {
            m_armVersion.copy(getSetupProcess(),installMode);
            m_armLibrary.copy(getSetupProcess(),installMode);            
        }
        m_sdkCollectorServer.copy(getSetupProcess(),installMode);
        m_sdkInstanceName.copy(getSetupProcess(),installMode);
        m_sdkInstanceServer.copy(getSetupProcess(),installMode);
    }
    
    private String getInstanceRegistryPath() throws PssInternalException
    {
        SetupProcessAppTier setupProcess = (SetupProcessAppTier)getSetupProcess(); 
        String serverName = setupProcess.getInstanceServerName();
        String instanceName = setupProcess.getInstanceName();
        // For technology code sdk, server srv1 and instance app1 this gives
        // /registry/instances/sdk/srv1/app1; the cast requires a SetupProcessAppTier.
        return "/registry/instances/"+m_technologyCode.getCode()+"/"+serverName +"/"+instanceName;
    }

}
