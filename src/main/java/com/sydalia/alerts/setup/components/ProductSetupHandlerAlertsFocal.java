/*
 * Supplies the setup framework with the alerts focal product's behaviour for each kind of setup
 * process: which package specifier to use, which component installations to plan, which installers
 * to run, which collection entries to present and which parameters to preset. Every public method
 * branches on the runtime class of the SetupProcess (framework, indepth-focal or app-tier) and
 * returns an empty result or null for any other kind. The flags set in loadParameters,
 * "install-alerts" and "alerts-integration", are stored on the process parameters. They are read
 * back later by getInstallersForFramework here and by the point handler.
 */
package com.sydalia.alerts.setup.components;

import com.sydalia.alerts.setup.components.entries.apptier.EntryAlertsAppTierCustomized;
import com.sydalia.alerts.setup.components.entries.apptier.EntryAlertsAppTierCustomizedValidate;
import com.sydalia.alerts.setup.components.entries.apptier.EntryAlertsAppTierIntegration;
import com.sydalia.alerts.setup.components.entries.apptier.EntryAlertsAppTierIntegrationValidate;
import com.sydalia.alerts.setup.components.entries.focal.EntryAlertsIndepthFocalIntegration;
import com.sydalia.alerts.setup.components.entries.focal.EntryAlertsIndepthFocalIntegrationValidate;
import com.sydalia.alerts.setup.components.entries.framework.EntryAlertsFocalInstall;
import com.sydalia.alerts.setup.components.entries.framework.EntryAlertsFocalRequiredComponents;
import com.sydalia.alerts.setup.components.entries.framework.EntryAlertsFocalServer;
import com.sydalia.alerts.setup.components.entries.framework.EntryAlertsFocalSupportMatrix;
import com.sydalia.alerts.setup.components.files.PackagesSpecifierAlertsFocalForI3fp;
import com.sydalia.alerts.setup.components.installers.InstallerAlertsIntegration;
import com.sydalia.alerts.setup.components.installers.InstallerInstanceConnectionAlerts;
import com.sydalia.alerts.setup.components.installers.InstallerInstanceConnectionAlertsCustomized;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbProductAddOn;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.parameter.ParametersLoader;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

public class ProductSetupHandlerAlertsFocal extends ProductSetupHandler
{
	@Override
	public PackagesSpecifier getFilesHandler(ComponentInstallation installation) throws PssInternalException
	{
		// Only the infrastructure focal component type gets a package specifier; any other type,
		// including the alerts types this product registers, returns null.
		if (installation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL))
		{
			return new PackagesSpecifierAlertsFocalForI3fp();
		}
		return null;
	}

	@Override
	public ComponentsInstallations getComponents(SetupProcess process) throws PssInternalException
	{
		// A non-framework process gets this empty collection back, so the product plans components
		// only during framework setup.
		ComponentsInstallations installations = new ComponentsInstallations();
		
		if (process instanceof SetupProcessFramework)
		{
			FactoryComponentInstallation factory = new FactoryComponentInstallation();
			// The focal and SNMP installations are both produced from the same server parameter
			// and install flag. They are therefore planned against the same machine and gated by
			// the same "install-alerts" choice.
			ComponentInstallation installation = factory.produceOptionalUnique(
					process,
					RegisteredProductAlertsFocal.TYPE_FOCAL,
					"alerts-server-machine-name",
					"install-alerts");
			installations.addComponentInstallation(installation);
			
			installation = factory.produceOptionalUnique(
					process,
					RegisteredProductAlertsFocal.TYPE_SNMP,
					"alerts-server-machine-name",
					"install-alerts");
			installations.addComponentInstallation(installation);
		}
		
		return installations;
	}

	@Override
	public SetupProcesses reportSetupProcesses() throws PssInternalException
	{
		// This product reports no setup processes of its own.
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException
	{
		// The framework and indepth checks come first, so the app-tier branch only sees processes
		// of neither kind; any other process kind falls through to null.
		if (process instanceof SetupProcessFramework) return getInstallersForFramework(process, installation);
		if (process instanceof SetupProcessIndepthFocal) return getInstallersForIndepthFocal(process, installation);
		if (process instanceof SetupProcessAppTier)
		{
			Installers installers = new Installers();
			installers.addInstaller(new InstallerInstanceConnectionAlerts(process));
			// A collector-capable app-tier process gets the customized connection installer in
			// addition to the plain one, so it runs two installers instead of one.
			if (process instanceof SetupProcessAppTierWithCollector)
			{
				installers.addInstaller(new InstallerInstanceConnectionAlertsCustomized(process));
			}
			return installers;
		}
		
		return null;
	}
	
	private Installers getInstallersForIndepthFocal(SetupProcess process, ComponentInstallation installation) throws PssInternalException
	{
		Installers installers = new Installers();
		// The integration installer is attached only to components whose installation code is
		// FOCAL; for other components the returned set stays empty. It is bound to the
		// "alerts-integration" parameter that loadFocalParameters sets.
		if (installation.getComponentInstallationType().getInstallationCode().equals(InstallationCode.FOCAL))
		{
			installers.addInstaller(new InstallerAlertsIntegration(process, installation, RegisteredProductAlertsFocal.PRODUCT_CODE, "alerts-integration"));
		}
		return installers;
	}

	private Installers getInstallersForFramework(SetupProcess process, ComponentInstallation installation) throws PssInternalException
	{
		Installers installers = new Installers();
		// Only the insight focal component receives the integration installer here; every other
		// component gets an empty set.
		if (installation.getComponentInstallationType().equals(RegisteredProductInsight.TYPE_FOCAL))
		{
			InstallerAlertsIntegration installer = new InstallerAlertsIntegration(process, installation, RegisteredProductAlertsFocal.PRODUCT_CODE, "install-alerts");
			if (!process.getParameters().getParameterValueAsBoolean("install-alerts", true))
			{
				// alerts are not to be installed, so the integration is removed
				// with the reverse of the connection commit priority
				installer.setOverridePriority(InstallerPriority.COMMIT_INSTALL_CONNECTION.reverse());
			}
			// The installer is added whether or not alerts are wanted; the install flag changes
			// only its priority.
			installers.addInstaller(installer);
		}
		return installers;
	}
	
	@Override
	public CollectionEntries getCollectionEntries(SetupProcess process) throws PssInternalException
	{
		CollectionEntries entries = new CollectionEntries();
		
		if (process instanceof SetupProcessFramework)
		{
			entries.addEntry(new EntryAlertsFocalInstall(process));
			entries.addEntry(new EntryAlertsFocalServer(process));
			entries.addEntry(new EntryAlertsFocalRequiredComponents(process));
			entries.addEntry(new EntryAlertsFocalSupportMatrix(process));
			// Framework setup also pulls in the generic server entries for the alerts server,
			// keyed by the same server parameter and install flag that getComponents uses.
			entries.addEntries(SetupProcessServer.getCollectionEntries(process, "alerts-server-machine-name", "install-alerts"));
		}
		else if (process instanceof SetupProcessIndepthFocal)
		{
			entries.addEntry(new EntryAlertsIndepthFocalIntegration(process));
			entries.addEntry(new EntryAlertsIndepthFocalIntegrationValidate(process));
		}
		else if (process instanceof SetupProcessAppTier)
		{
			entries.addEntry(new EntryAlertsAppTierIntegration(process));
			entries.addEntry(new EntryAlertsAppTierIntegrationValidate(process));
			entries.addEntry(new EntryAlertsAppTierCustomized(process));
			entries.addEntry(new EntryAlertsAppTierCustomizedValidate(process));
		}
		return entries;
	}

	@Override
	public void loadParameters(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
	{
		if (process instanceof SetupProcessFramework)
		{
			// The loader receives the focal type together with the same install flag and server
			// parameter names that getComponents and getCollectionEntries use, so all three stay
			// in step.
			new ParametersLoader(process).loadServerAndExistParameter(
					RegisteredProductAlertsFocal.TYPE_FOCAL,
					"install-alerts",
					"alerts-server-machine-name");
		}
		else if (process instanceof SetupProcessIndepthFocal)
		{
			loadFocalParameters((SetupProcessIndepthFocal) process);
		}
		else if (process instanceof SetupProcessAppTier)
		{
			loadAppTierParameters((SetupProcessAppTier) process);
		}
	}

	private void loadAppTierParameters(SetupProcessAppTier process) throws PssInternalException
	{
		// "install-alerts" becomes true when the instance already has at least one alerts focal
		// installation. For example, zero matching installations gives false, while one or more
		// gives true.
		boolean connected = true;
		DbInstanceInstallations installations = process.getDbInstance().getInstanceInstallations(true);
		
		if (installations.filterByComponentType(RegisteredProductAlertsFocal.TYPE_FOCAL).size() == 0)
		{
			connected = false;
		}
		
		process.getParameters().setParameter("install-alerts", connected);
	}

	private void loadFocalParameters(SetupProcessIndepthFocal process) throws PssInternalException
	{
		boolean integrate = false;
		
		// "alerts-integration" is true only when both lookups succeed: an alerts focal
		// installation exists under the proxy, and an add-on record links the process's focal
		// product to the alerts product with the FOCAL code. If either lookup returns null, the
		// flag stays false. The point handler reads this flag to decide whether a point is
		// required on the focal server.
		if (DbInstallation.loadByComponentInstallationType(process.getProxy(), RegisteredProductAlertsFocal.TYPE_FOCAL, false, false) != null)
		{
			if (DbProductAddOn.load(process.getProxy(), process.getFocalProductCode(), RegisteredProductAlertsFocal.PRODUCT_CODE, InstallationCode.FOCAL, false) != null)
			{
				integrate = true;
			}
		}
		process.getParameters().setParameter("alerts-integration", integrate);
	}
}
