/*
 * Keeps the registry entries of one Tuxedo instance under
 * /registry/instances/tuxedo/<server>/<instance>, with five RegistryParameter fields mapping the
 * Tuxedo setup parameters to keys below that path. registryAdd creates the instance directory and
 * writes the parameters with copy(true). When install-network is true it also prepares and syncs
 * the host entry shared with InstallerInstanceOther, and then it syncs the instance directory.
 * Edit reruns the add, remove deletes the instance directory, and load copies with installMode
 * false.
 */
package com.sydalia.insight.setup.components.installers.apptiers;

import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierLocal;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierTuxedo;
import com.sydalia.shared.exception.PssInternalException;

/**
 * This class responsible for registry delete and maintains all the parameters<br>
 * of an instance<br>
 * The Parameters are: Domain, Directory, Version, Config, UserId<br>
 */
public class InstallerInstanceTuxedo extends InstallerInstance
{
    private RegistryParameter m_tuxedoDomain;
    private RegistryParameter m_tuxedoDirectory;
    private RegistryParameter m_tuxedoVersion;
    private RegistryParameter m_tuxedoConfigFile;
    private RegistryParameter m_tuxedoUserId;

	public InstallerInstanceTuxedo(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess);
        // Key paths are fixed here; for server srv1 and instance td1 the domain key is
        // /registry/instances/tuxedo/srv1/td1/tux_domain/.
        m_tuxedoDomain = new RegistryParameter("tuxedo-domain",getInstanceRegistryPath()+"/tux_domain/");
        m_tuxedoDirectory = new RegistryParameter("tuxedo-directory",getInstanceRegistryPath()+"/tux_dir/");
        m_tuxedoVersion = new RegistryParameter("tuxedo-version",getInstanceRegistryPath()+"/tux_version/");
        m_tuxedoConfigFile =new RegistryParameter("tuxedo-config-file",getInstanceRegistryPath()+"/tux_config/");
        m_tuxedoUserId = new RegistryParameter("tuxedo-user-id",getInstanceRegistryPath()+"/tux_uid/");		
	}

    @Override
    public void registryAdd() throws PssInternalException
    {
    	String registryPath = getInstanceRegistryPath();
        RegistryWrapper.createDir(registryPath, getSetupProcess());
        
        copy(true);
        
        // Uses false as the default, so without a true install-network value no host entry is
        // written.
        boolean installNetwork = getParameters().getParameterValueAsBooleanWithDefault("install-network",false);
        if (installNetwork){			
			// adding registry path to collect tux data
			
			String insightProductsPath = InstallerInstanceOther.INSIGHT_HOSTS_PATH 
			+ ((SetupProcessAppTierTuxedo) getSetupProcess()).getInstanceServerName();
			
			// The host path is INSIGHT_HOSTS_PATH plus the instance server name, read through a
			// cast that requires a SetupProcessAppTierTuxedo; the queue size 100 matches the value
			// InstallerInstanceOther writes in dynamic mode.
			RegistryWrapper.createDir(insightProductsPath, getSetupProcess());        
			RegistryWrapper.setValue(insightProductsPath
		                 + InstallerInstanceOther.INSIGHT_PCS_DYP_QUEUE_SIZE_PATH_SUFFIX,"100", getSetupProcess());
	         // The host path is synced right after it is written, before the instance directory is
	         // synced.
	         QuickRegistryFileSync.syncFileToProxyByPath(insightProductsPath, getSetupProcess().getProxy().getId(),false);
		}        
        QuickRegistryFileSync.syncFileToProxyByPath(registryPath, getSetupProcess().getProxy().getId(),false);
    }
	
    @Override
    public void registryRemove() throws PssInternalException
    {
        String registryPath = getInstanceRegistryPath();
        // Only the instance directory is deleted; a host entry written when install-network was
        // set stays in place.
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

    private void copy(boolean installMode) throws PssInternalException
    {
        m_tuxedoDomain.copy(getSetupProcess(),installMode);
        m_tuxedoDirectory.copy(getSetupProcess(),installMode);
        m_tuxedoVersion.copy(getSetupProcess(),installMode);
        m_tuxedoConfigFile.copy(getSetupProcess(),installMode);
        m_tuxedoUserId.copy(getSetupProcess(),installMode);
    }

    private String getInstanceRegistryPath() throws PssInternalException
    {
        // The cast requires a SetupProcessAppTierLocal, so the constructor fails with
        // ClassCastException for other process types.
        SetupProcessAppTier setupProcess = (SetupProcessAppTierLocal)getSetupProcess();
        String serverName = setupProcess.getInstanceServerName();
        String instanceName = setupProcess.getInstanceName();
        return "/registry/instances/tuxedo/"+serverName +"/"+instanceName;
    }
}
