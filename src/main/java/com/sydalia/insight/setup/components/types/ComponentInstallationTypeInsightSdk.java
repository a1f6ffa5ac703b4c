/*
 * Defines how the Insight product installs an SDK-based collector for whichever installation code
 * is passed to the constructor, supplying its package handler, its installers and its registry
 * hooks. getInstallers reads the technology from the installation's own installation code and
 * casts it to TechnologyCodeSdk. It then adds a plug-in installer, the SDK installer and an
 * instance installer, and adds an AgentControl only when that technology reports ARM.
 * isServerValid rejects servers whose OS type equals OsTypeS390. registryAdd writes Insight
 * technology defaults, and the per-instance and remove hooks do nothing.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.TechnologyCodeSdk;
import com.sydalia.infra.setup.core.types.os.types.OsTypeS390;
import com.sydalia.insight.setup.components.InsightRegistryDefaults;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightAgent;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInsightSdk;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInsightSdkPlugIn;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInstanceSdk;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeInsightSdk extends ComponentInstallationTypeCollector
{
	/**
	 * The product code is always Insight. The installation code passed in selects the SDK, and
	 * registryAdd later reads its technology code.
	 */
	public ComponentInstallationTypeInsightSdk(InstallationCode aInstallationCode)
	{
		super(RegisteredProductInsight.PRODUCT_CODE, aInstallationCode);
	}

	@Override
	public void registryAddPerInstance(SetupProcess aProcess, DbServer aDbServer, DbInstance aDb) throws PssInternalException
	{
	}

	@Override
	public void registryRemovePerInstance(SetupProcess aProcess, DbServer aDbServer, DbInstance aDb) throws PssInternalException
	{
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return new PackagesSpecifierInsightAgent();
	}

	@Override
	public Installers getInstallers(SetupProcess aProcess, ComponentInstallation aInstallation) throws PssInternalException
	{
		// The cast throws ClassCastException if the technology code is not a TechnologyCodeSdk.
		// The technology comes from aInstallation, not from the code given to the constructor.
		TechnologyCodeSdk lTechnologyCodeSdk = (TechnologyCodeSdk)aInstallation.getComponentInstallationType().getInstallationCode().getTechnologyCode();
		Installers lList = new Installers();
		// The plug-in installer is added first, then the SDK installer, then the instance
		// installer. The instance installer gets the SDK technology rather than the installation.
		lList.addInstaller(new InstallerInsightSdkPlugIn(aProcess, aInstallation));
		lList.addInstaller(new InstallerInsightSdk(aProcess, aInstallation));
		lList.addInstaller(new InstallerInstanceSdk(aProcess, lTechnologyCodeSdk));
		// For non-ARM technologies the list ends with three installers. ARM ones get AgentControl
		// as a fourth.
		if (lTechnologyCodeSdk.isArmTechnology())
		{
			lList.addInstaller(new AgentControl(aProcess, aInstallation, true));
		}

		return lList;
	}

	@Override
	public boolean isServerValid(DbServer aDbServer) throws PssInternalException
	{
		// A new OsTypeS390 is built on each call only to compare against, so the check depends on
		// OsTypeS390's equals.
		if (aDbServer.getOsType().equals(new OsTypeS390()))
		{
			return false;
		}

		return true;
	}

    @Override
    public void registryAdd(SetupProcess aProcess, DbServer aDbServer) throws PssInternalException
    {
    	// The defaults follow the technology of the constructor's installation code, so each SDK
    	// code gets its own defaults.
    	new InsightRegistryDefaults(aDbServer).setTechnologyDefaults(getInstallationCode().getTechnologyCode());
    }

	@Override
	public void registryRemove(SetupProcess aProcess, DbServer aDbServer) throws PssInternalException
	{
	}
}
