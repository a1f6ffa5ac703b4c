/*
 * Keeps the registry entries of one MQ instance under /registry/instances/mq/<server>/<instance>,
 * a path built from the setup process's instance server and instance name. Three RegistryParameter
 * fields map setup parameters (home directory, library, queue manager name) to keys below that
 * path. registryAdd creates the instance directory, an empty network/ports value and the defaults
 * from mq/mq_instance.xml, then writes the three parameters and syncs to the proxy. Edit reruns
 * the add, remove deletes the whole instance directory, and load copies the same parameters with
 * installMode false.
 */
package com.sydalia.insight.setup.components.installers.apptiers;

import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierLocal;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

/**
 * This class responsible for registry delete and maintains all the <br>
 * required members to be added in the registry for the instance<br>
 */
public class InstallerInstanceMq extends InstallerInstance
{
    private RegistryParameter m_mqHomeDirectory;
    private RegistryParameter m_mqLibrary;
    private RegistryParameter m_mqQueueManager;   

	public InstallerInstanceMq(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
        // Each key path is fixed here, so the setup process must already hold the instance server
        // and name; for server srv1 and instance q1 the home key is
        // /registry/instances/mq/srv1/q1/mq_home/.
        m_mqHomeDirectory = new RegistryParameter("mq-home-directory",getInstanceRegistryPath()+"/mq_home/");
        m_mqLibrary = new RegistryParameter("mq-library",getInstanceRegistryPath()+"/mq_lib/");
        m_mqQueueManager = new RegistryParameter("mq-queue-manager-name",getInstanceRegistryPath()+"/mq_qmgr_name/");		
	}

    @Override
    public void registryAdd() throws PssInternalException
    {
        String registryPath = getInstanceRegistryPath();
        RegistryWrapper.createDir(registryPath, getSetupProcess());
        
        registryPath = registryPath + "/" + "network";
        registryPath = registryPath + "/" + "ports";
        // registryPath now ends in /network/ports; that same path is the one synced to the proxy
        // at the end of this method.
        RegistryWrapper.setValue(registryPath,"",getSetupProcess());
        
        // The default file is loaded before copy(true), so for any key that both set, the
        // parameter value is written last.
        new RegistryDefaultFile("mq" + File.separator + "mq_instance.xml").setToRegistry(getInstanceRegistryPath(),getSetupProcess().getProxy());
        copy(true);
        QuickRegistryFileSync.syncFileToProxyByPath(registryPath, getSetupProcess().getProxy().getId(),false);
    }
	
    @Override
    public void registryRemove() throws PssInternalException
    {
        String registryPath = getInstanceRegistryPath();
        RegistryWrapper.delete(registryPath, getSetupProcess());
    }
    
    @Override
    public void registryEdit() throws PssInternalException
    {
        // editable instance param uses this class iterface.
        registryAdd();
    }
	
    public void registryLoad() throws PssInternalException
    {
        copy(false);
    }

    private void copy( boolean installMode ) throws PssInternalException
    {
        m_mqHomeDirectory.copy(getSetupProcess(),installMode);
        m_mqLibrary.copy(getSetupProcess(),installMode);
        m_mqQueueManager.copy(getSetupProcess(),installMode);
    }	

    
    private String getInstanceRegistryPath() throws PssInternalException
    {
        // The cast requires a SetupProcessAppTierLocal; any other process type throws
        // ClassCastException, which also stops the constructor.
        SetupProcessAppTier setupProcess = (SetupProcessAppTierLocal)getSetupProcess();
        String serverName = setupProcess.getInstanceServerName();
        String instanceName = setupProcess.getInstanceName();
        return "/registry/instances/mq/"+serverName +"/"+instanceName;
    }
}
