/*
 * Defines the Insight installation of the Tuxedo collector, with its product and installation
 * codes fixed in the constructor. getInstallers returns three installers in a fixed order: the
 * Tuxedo instance installer, the Tuxedo installer, then an AgentControl, with no condition on the
 * technology. registryAdd writes Insight defaults for the Tuxedo technology, and the per-instance
 * and remove hooks do nothing. Servers with an S390 OS type are rejected, and package files come
 * from the Insight agent specifier.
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
import com.sydalia.infra.setup.core.types.os.types.OsTypeS390;
import com.sydalia.insight.setup.components.InsightRegistryDefaults;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightAgent;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInsightTuxedo;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInstanceTuxedo;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeInsightTuxedo extends ComponentInstallationTypeCollector
{
	public ComponentInstallationTypeInsightTuxedo()
	{
		super(RegisteredProductInsight.PRODUCT_CODE, RegisteredProductInsight.INSTALLATION_TUXEDO);
	}

	@Override
	public void registryAdd(SetupProcess aProcess, DbServer aDbServer) throws PssInternalException
	{
    	// This uses the fixed Tuxedo technology constant rather than reading it back from the
    	// installation code.
    	new InsightRegistryDefaults(aDbServer).setTechnologyDefaults(RegisteredProductInsight.TECHNOLOGY_TUXEDO);
	}

	@Override
	public void registryAddPerInstance(SetupProcess aProcess, DbServer aDbServer, DbInstance aDbInstance) throws PssInternalException
	{
	}

	@Override
	public void registryRemove(SetupProcess aProcess, DbServer aDbServer) throws PssInternalException
	{
	}

	@Override
	public void registryRemovePerInstance(SetupProcess aProcess, DbServer aDbServer, DbInstance aDb) throws PssInternalException
	{
	}

	@Override
	public boolean isServerValid(DbServer aDbServer) throws PssInternalException
	{
		// Every OS type other than S390 passes this check.
		if (aDbServer.getOsType().equals(new OsTypeS390()))
		{
			return false;
		}

		return true;
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return new PackagesSpecifierInsightAgent();
	}

	@Override
	public Installers getInstallers(SetupProcess aProcess, ComponentInstallation aInstallation) throws PssInternalException
	{
		Installers lList = new Installers();
		// Unlike the SDK type, the instance installer comes first here and AgentControl is always
		// added.
		lList.addInstaller(new InstallerInstanceTuxedo(aProcess));
		lList.addInstaller(new InstallerInsightTuxedo(aProcess, aInstallation));
		lList.addInstaller(new AgentControl(aProcess, aInstallation, true));

		return lList;
	}
}
