/*
 * Links an OA instance to a J2EE instance, both through registry values and as an instance
 * dependency. The constructor captures the J2EE instance name that is already linked and the name
 * now in the parameters. Install adds the link for the new name, uninstall removes the link for
 * the old name, and edit does both, removal first. A link is written only when the OA form mode is
 * the servlet mode and the install-insight flag is on.
 */
package com.sydalia.j2ee.setup.components.installers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.types.form.FactoryOaFormMode;
import com.sydalia.insight.setup.components.types.form.OaFormModeServlet;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOa;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerJ2eeOa extends InstallerComponent
{
	/**
	 * Edit, install and uninstall are each estimated at this single time unit.
	 */
	private static final int TIME = 1;

	/**
	 * Both names are read once, at construction, so later parameter changes in the same process do
	 * not change which links are removed or added.
	 */
	private String m_oldJ2eeInstance = null;
	private String m_newJ2eeInstance = null;
	
	public InstallerJ2eeOa(SetupProcess a_setupProcess, ComponentInstallation a_componentInstallation) throws PssInternalException
	{
		super(a_setupProcess, a_componentInstallation);
		
		// Either name may be null: a null old name skips removal, and a null new name skips the
		// update.
		m_oldJ2eeInstance = RegisteredProductInsight.TYPE_OA.getExistingJ2eeInstance(a_setupProcess);
		m_newJ2eeInstance = a_setupProcess.getParameters().getParameterValue("j2ee-instance-name", false);
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		// Because removal runs first, an unchanged name is deleted and then written again, and
		// switching away from servlet mode leaves no link at all.
		removeSetting(m_oldJ2eeInstance);
		
		updateSetting(m_newJ2eeInstance);
	}

	private void removeSetting(String a_oldInstallationInstanceName) throws PssInternalException
	{
		SetupProcessAppTierOa appTierProcess = (SetupProcessAppTierOa)getSetupProcess();
		
		if(a_oldInstallationInstanceName == null)
		{
			return;
		}
		
		String instanceServer = appTierProcess.getParameters().getParameterValue("instance-server-machine-name", false);
		
		// For example, server host1 and instance jvm1 give /registry/instances/j2ee/host1/jvm1/,
		// and the two value names are appended to that path.
		String j2eeInstanceRegPath = "/registry/instances/j2ee/" + instanceServer + "/" + a_oldInstallationInstanceName + "/";
		
		RegistryWrapper.delete(j2eeInstanceRegPath + "je_oa_bytes_filter", appTierProcess);
		RegistryWrapper.delete(j2eeInstanceRegPath + "oa_collection_mode", appTierProcess);
		
		DbInstance oaInstance = appTierProcess.getDbInstance();
		// The J2EE instance is looked up on the OA instance's server by J2EE technology and name.
		DbInstance j2eeInstance = DbInstance.loadByServerTechnologyAndName(oaInstance.getServer(), RegisteredProductJ2ee.TECHNOLOGY_J2EE, a_oldInstallationInstanceName, false, true);
		
		// The J2EE instance is the major side and the OA instance the minor side; if no dependency
		// is found, nothing is deleted.
		DbInstanceDependency dbInstanceDependency = DbInstanceDependency.load(j2eeInstance, oaInstance, false);
		if(dbInstanceDependency != null)
		{
			dbInstanceDependency.delete();
		}
	}

	private void updateSetting(String a_newInstallationInstanceName) throws PssInternalException
	{
		SetupProcessAppTierOa appTierProcess = (SetupProcessAppTierOa)getSetupProcess();
		
		if(a_newInstallationInstanceName == null)
		{
			return;
		}
		
		String collectionModeStr = getSetupProcess().getParameters().getParameterValue("oa-form-mode", true);
			
		// The mode name is resolved through FactoryOaFormMode, and only the servlet mode goes on
		// to write a link.
		boolean isTypeServlet = (new FactoryOaFormMode().getByName(collectionModeStr) instanceof OaFormModeServlet);
		
		if(!isTypeServlet)
		{
			return;
		}
		
		// When insight installation is off, neither the registry values nor the dependency are
		// written.
		if(appTierProcess.getParameters().getParameterValueAsBoolean("install-insight", true) == false)
		{
			return;
		}
		
		
		String instanceServer = appTierProcess.getParameters().getParameterValue("instance-server-machine-name", false);
		
		String j2eeInstanceRegPath = "/registry/instances/j2ee/" + instanceServer + "/" + a_newInstallationInstanceName + "/";
		
		// The collection mode is stored as the raw parameter string, and the bytes filter is set
		// to a fixed 10.
		RegistryWrapper.setValue(j2eeInstanceRegPath + "oa_collection_mode", collectionModeStr, appTierProcess);
		RegistryWrapper.setValue(j2eeInstanceRegPath + "je_oa_bytes_filter", "10", appTierProcess);
		
		DbInstance oaInstance = appTierProcess.getDbInstance();
		DbInstance j2eeInstance = DbInstance.loadByServerTechnologyAndName(oaInstance.getServer(), RegisteredProductJ2ee.TECHNOLOGY_J2EE, a_newInstallationInstanceName, false, true);
		
		// The orientation matches removeSetting, J2EE as major and OA as minor, so a later edit or
		// uninstall loads and deletes this same link.
		DbInstanceDependency dbInstanceDependency = new DbInstanceDependency(j2eeInstance, oaInstance, false);
		dbInstanceDependency.addOrUpdate();

	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		updateSetting(m_newJ2eeInstance);
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		// Uninstall removes the link for the name captured as existing, not the name in the current
		// parameters.
		removeSetting(m_oldJ2eeInstance);
	}

	@Override
	protected InstallerPriority getPriority()
	{
		// Runs at the collector-commit priority instead of the normal install priority that
		// InstallerJ2eeCollector uses.
		return InstallerPriority.COMMIT_INSTALL_COLLECTOR;
	}
	
	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return TIME;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return TIME;
	}
	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return TIME;
	}
}
