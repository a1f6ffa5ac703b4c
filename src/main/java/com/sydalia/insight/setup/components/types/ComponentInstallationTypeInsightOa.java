/*
 * Sets up the Insight component for Oracle Applications instances. It applies OA technology
 * defaults, keeps the instance's oa_je_instance_name registry key in step with the setup
 * parameters, and supplies a single OA installer. registryAddPerInstance and registryLoad both go
 * through copy, which rebuilds m_j2eeInstance from the current process before using it. The
 * process is cast to SetupProcessAppTierOa wherever the key path is built, so other process types
 * fail there.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.os.types.OsTypeS390;
import com.sydalia.insight.setup.components.InsightRegistryDefaults;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightAgent;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInsightOa;
import com.sydalia.insight.setup.components.types.form.OaFormModeServlet;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOa;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeInsightOa extends ComponentInstallationTypeCollector
{
	
	/**
	 * Built only in servlet form mode with install-insight set to true. It is null otherwise, and
	 * then copy does nothing.
	 */
	private RegistryParameter m_j2eeInstance;
	
	public ComponentInstallationTypeInsightOa()
	{
		super(RegisteredProductInsight.PRODUCT_CODE,RegisteredProductInsight.INSTALLATION_OA);
	}
	
	@Override
	public void registryAdd(SetupProcess i_process, DbServer i_dbServer) throws PssInternalException
	{
		// Only the OA technology defaults are written at server level.
		new InsightRegistryDefaults(i_dbServer).setTechnologyDefaults(RegisteredProductOracle.TECHNOLOGY_OA);
	}

	@Override
	public void registryRemove(SetupProcess i_process, DbServer i_dbServer) throws PssInternalException
	{
	}

	@Override
	public void registryAddPerInstance(SetupProcess i_process,DbServer i_dbServer, DbInstance i_dbInstance) throws PssInternalException
	{
		SetupProcessAppTierOa oas = (SetupProcessAppTierOa)i_process;
		String instancePath = "/registry/instances/oa/"+oas.getInstanceServerName()+"/"+oas.getInstanceName();
		
		// The key is deleted before copy, so it stays removed when the current mode or
		// install-insight no longer calls for it. Otherwise copy writes it back, and the whole
		// instance node is then synced to the proxy.
		RegistryWrapper.delete(instancePath+"/oa_je_instance_name", oas);
		
		// Add to registry
		copy(oas, true);
		QuickRegistryFileSync.syncFileToProxyByPath(instancePath, oas.getProxy().getId(), false);
	}

	public void registryLoad(SetupProcess i_process) throws PssInternalException
	{
		copy(i_process,false);
				
	}
	
	private RegistryParameter getJ2eeInstanceRegistry(SetupProcess i_process) throws PssInternalException
	{
		SetupProcessAppTierOa oas = (SetupProcessAppTierOa)i_process;
		// For server srv1 and instance inst1, the path is
		// /registry/instances/oa/srv1/inst1/oa_je_instance_name.
		return new RegistryParameter("j2ee-instance-name","/registry/instances/oa/" + oas.getInstanceServerName()+ "/" + oas.getInstanceName() + "/oa_je_instance_name");
	}

	private void initRegistryParameters(SetupProcess i_process) throws PssInternalException
	{
		m_j2eeInstance = null;
		// Both conditions must hold: oa-form-mode, which is required, must equal the servlet mode,
		// and the install-insight flag must be true.
		if (new OaFormModeServlet().equals(i_process.getParameters().getParameterValue("oa-form-mode", true)))
		{
			if (i_process.getParameters().getParameterValueAsBoolean("install-insight", true))
			m_j2eeInstance = getJ2eeInstanceRegistry(i_process);
		}
	}
	
	private void copy(SetupProcess i_process,boolean i_installMode) throws PssInternalException
	{
		initRegistryParameters(i_process);
		if(m_j2eeInstance != null)
			m_j2eeInstance.copy(i_process,i_installMode);
	}
	
	
	
	@Override
	public void registryRemovePerInstance(SetupProcess i_process, DbServer i_dbServer, DbInstance i_dbInstance)
			throws PssInternalException
	{
	}

	@Override
	public boolean isServerValid(DbServer i_dbServer) throws PssInternalException
	{
		// S390 servers are rejected; every other OS type is accepted.
		if (i_dbServer.getOsType().equals(new OsTypeS390()))
			return false;
		
		return true;
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return new PackagesSpecifierInsightAgent();
	}

	@Override
	public Installers getInstallers(SetupProcess i_setupProcess,	ComponentInstallation i_componentInstallation) throws PssInternalException
	{
		Installers installers = new Installers();
		// Only the OA installer is returned; no instance or agent installers are added here.
		installers.addInstaller(new InstallerInsightOa(i_setupProcess,i_componentInstallation));

		return installers;
	}
	
	public String getExistingJ2eeInstance(SetupProcess i_setupProcess) throws PssInternalException
	{
		// Reads the key whatever the form mode is, through the process's proxy, ignoring a missing
		// key.
		RegistryParameter j2eeInstance = getJ2eeInstanceRegistry(i_setupProcess);
		
		return j2eeInstance.getFromRegistryIgnoreNotFound(i_setupProcess.getProxy());
	}
}
