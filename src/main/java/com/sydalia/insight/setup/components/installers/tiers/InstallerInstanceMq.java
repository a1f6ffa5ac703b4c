package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.process.SetupProcessTierLocal;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

/**
 * Keeps an MQ instance in the registry under /registry/instances/mq/<machine>/<instance>, with
 * three parameters copied to or from the setup form.
 */
public class InstallerInstanceMq extends InstallerInstance
{
	/**
	 * These initializers run after the super constructor and build paths through
	 * getInstanceRegistryPath. The setup process must therefore already be a SetupProcessTierLocal
	 * when the installer is constructed.
	 */
	private RegistryParameter m_mqHomeDirectory = new RegistryParameter("mq-home-directory",getInstanceRegistryPath()+"/mq_home/");
	private RegistryParameter m_mqLibrary = new RegistryParameter("mq-library",getInstanceRegistryPath()+"/mq_lib/");
	private RegistryParameter m_mqQueueManager = new RegistryParameter("mq-queue-manager-name",getInstanceRegistryPath()+"/mq_qmgr_name/");

	//==============
	// Constructors
	//==============
	public InstallerInstanceMq(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	//==================
	// Abstract Methods
	//==================


	@Override
	public void registryAdd() throws PssInternalException
	{
		String path = getInstanceRegistryPath();
		// Add instance to registry.
		RegistryWrapper.createDir(path, getSetupProcess());
		// network folder
		path += "/" + "network";
		// sub folder - ports
		path += "/" + "ports";
		// Creates the ports entry with an empty value. path still points to this entry when the
		// registry is synced at the end of this method.
		RegistryWrapper.setValue(path, "", getSetupProcess());

		// Add files to registry.
		new RegistryDefaultFile("mq" + File.separator + "mq_instance.xml").setToRegistry(getInstanceRegistryPath(), getSetupProcess().getProxy());

		// Set params in the new instance.
		this.copy(true);
		
		// sync registry
		QuickRegistryFileSync.syncFileToProxyByPath(path, getSetupProcess().getProxy().getId(), false);
	}

	@Override
	public void registryRemove() throws PssInternalException
	{
		String path = getInstanceRegistryPath();
		RegistryWrapper.delete(path, getSetupProcess());
	}

	@Override
	public void registryEdit() throws PssInternalException
	{
		// Edit repeats the whole add: the directory, the default file, and the form values copied
		// into the instance.
		registryAdd();
	}

	public void registryLoad() throws PssInternalException
	{
		// Copies values from the instance back to the form, the reverse of add.
		this.copy(false);
	}

	//=================================
	// Utility Functions for this class
	//=================================
	/**
	 * Copy parameter from/to the instance in the registry.
	 * @param installMode true if the parameter value are from the ps form and is copied to the instance,
	 *   else from the instance to the ps form
	 * @throws PssInternalException some error has occurred.
	 */
	private void copy(boolean installMode) throws PssInternalException
	{
		// The direction is the same for all three parameters and follows installMode.
		m_mqHomeDirectory.copy(getSetupProcess(), installMode);
		m_mqLibrary.copy(getSetupProcess(), installMode);
		m_mqQueueManager.copy(getSetupProcess(), installMode);
	}


	/**
	* Return registry path construct from /registry/instances/mq/machine_name/instance_name.
	* 
	* @return registry path.
	* @throws PssInternalException some error has occurred.
	*/
	private String getInstanceRegistryPath() throws PssInternalException
	{
		// The cast requires a SetupProcessTierLocal, though only SetupProcessTier methods are
		// used.
		SetupProcessTier setupProcess = (SetupProcessTierLocal) getSetupProcess();
		String machineName = setupProcess.getInstanceServerName();
		String instanceName = setupProcess.getInstanceName();
		// For example, machine "srv1" and instance "mq1" give "/registry/instances/mq/srv1/mq1".
		return "/registry/instances/mq" + "/" + machineName + "/" + instanceName;
	}
}
