/*
 * Decides where the alerts point component is installed, kept, edited or removed during framework,
 * indepth-focal and collector app-tier setup. getComponents branches on the process kind. The
 * indepth and app-tier paths both end in addPointOnServer, which chooses a mode from three things:
 * whether the point is already on the server, whether this process needs it, and whether other
 * focal installations or connected instances still rely on it. The framework path instead plans
 * one point per named server parameter and, on uninstall, removes points that share a server with
 * a framework focal. The flags it reads are set by loadParameters here and in the focal handler.
 */
package com.sydalia.alerts.setup.components;

import com.sydalia.alerts.setup.components.entries.EntryAlertsPointSupportMatrix;
import com.sydalia.alerts.setup.components.entries.EntryAlertsPointSupportMatrixOptional;
import com.sydalia.alerts.setup.components.files.PackagesSpecifierAlertsPointForBa;
import com.sydalia.alerts.setup.components.files.PackagesSpecifierAlertsPointForI3fp;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;

public class ProductSetupHandlerAlertsPoint extends ProductSetupHandler
{
	@Override
	public PackagesSpecifier getFilesHandler(ComponentInstallation installation) throws PssInternalException
	{
		// BA and infrastructure focal components each get their own specifier; any other type
		// returns null.
		if (installation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA)) return new PackagesSpecifierAlertsPointForBa();
		if (installation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL)) return new PackagesSpecifierAlertsPointForI3fp();
		return null;
	}

	@Override
	public ComponentsInstallations getComponents(SetupProcess process) throws PssInternalException
	{
		ComponentsInstallations installations = new ComponentsInstallations();
		// These are separate if statements rather than an else chain, so a process that matches
		// more than one kind has points added by each matching branch.
		if (process instanceof SetupProcessFramework) addPointsFramework(installations, process);
		if (process instanceof SetupProcessIndepthFocal) addPointsIndepthFocal(installations, process);
		if (process instanceof SetupProcessAppTierWithCollector)
			addPointsAppTier(installations, process);
		return installations;
	}
	
	private void addPointsAppTier(ComponentsInstallations installations, SetupProcess setupProcess) throws PssInternalException
	{
		// When the alerts focal type is not installed under the proxy, nothing is added at all, so
		// an existing point is neither edited nor uninstalled by this path.
		if (!RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled(setupProcess.getProxy()))
		{
			return;
		}
		SetupProcessAppTierWithCollector process = (SetupProcessAppTierWithCollector) setupProcess;
		
		String server = process.getCollectorServerName();
		boolean required;
		
		// During uninstall this process never requires the point, so the point survives only if
		// isRequiredByOthers finds another user.
		if (process.getMode() instanceof SetupModeUninstall)
		{
			required = false;
		}
		else
		{
			required = process.getParameters().getParameterValueAsBoolean("install-alerts-customized", true);
		}		
		
		addPointOnServer(installations, process, server, required);
	}

	private void addPointsIndepthFocal(ComponentsInstallations installations, SetupProcess process) throws PssInternalException
	{
		if (!RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled(process.getProxy()))
		{
			return;
		}
		// The indepth path plans the point on the focal server, required according to the
		// "alerts-integration" flag that the focal handler sets.
		String server = process.getParameters().getParameterValue("focal-server-machine-name", true);
		boolean required;
		

		// As in the app-tier path, uninstall forces the point to be not required by this process.
		if (process.getMode() instanceof SetupModeUninstall)
		{
			required = false;
		}
		else
		{
			required = process.getParameters().getParameterValueAsBoolean("alerts-integration", true);
		}
		addPointOnServer(installations, process, server, required);
	}

	private void addPointOnServer(ComponentsInstallations installations, SetupProcess process, String server, boolean isRequired) throws PssInternalException
	{
		DbServer dbServer;
		
		// During uninstall the server record is loaded by name through the proxy, with the flag
		// marked as expecting the server to exist; otherwise the server comes from the process's
		// own server list.
		if (process.getMode() instanceof SetupModeUninstall)
		{
			dbServer = DbServer.loadByProxyAndName(
					process.getProxy(), 
					server, 
					true, /* server should be there */ 
					false);
		}
		else
		{
			dbServer = process.getServers().getServerByName(server, true).getDbServer();
		}

		boolean installed = RegisteredProductAlertsPoint.TYPE_POINT.isInstalled(dbServer, false);
		ComponentInstallation installation = new ComponentInstallation(RegisteredProductAlertsPoint.TYPE_POINT, dbServer);

		SetupMode mode = null;
		
		// Mode table: installed and needed (by this process or others) gives EDIT; installed and
		// not needed gives UNINSTALL; not installed and required gives INSTALL. Not installed and
		// not required leaves the mode null, so nothing is added. For example, an uninstalling
		// indepth process with no other focal products or instances on the server yields
		// UNINSTALL.
		if (installed)
		{
			// The short-circuit means the database checks in isRequiredByOthers run only when this
			// process itself does not require the point.
			if (isRequired || isRequiredByOthers(process, dbServer))
			{
				mode = FactorySetupMode.EDIT;
			}
			else
			{
				mode = FactorySetupMode.UNINSTALL;
			}
		}
		else
		{
			if (isRequired)
			{
				mode = FactorySetupMode.INSTALL;
			}
		}
		
		if (mode != null)
		{
			installation.setMode(mode);
			installations.addComponentInstallation(installation);
		}
	}

	private boolean isRequiredByOthers(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		// Another focal installation on the server is checked first; connected instances are
		// checked only if no such focal is found.
		if (isRequiredByOtherFocal(setupProcess, dbServer)) return true;
		if (isRequiredByOtherCustomized(setupProcess, dbServer)) return true;
		
		return false;
	}

	private boolean isRequiredByOtherCustomized(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		// This is reached only after isInstalled has reported the point present on this server,
		// and its connected instances are then counted.
		DbInstallation alertInstallation = DbInstallation.loadByServerAndComponentInstallationType(
				dbServer, 
				RegisteredProductAlertsPoint.TYPE_POINT, 
				false,
				false);
		
		DbInstanceInstallations instances = alertInstallation.getInstallationInstances(false);
		
		if (instances.size() == 0)
		{
			// no instances connected, can uninstall
			return false;
		}
		else if (!(setupProcess instanceof SetupProcessAppTier))
		{
			// there are some instances and this is not an app tier process, so won't try to optimize
			return true;
		}
		else 
		{
			// A single connected instance is released only when this is a non-install app-tier
			// process handling that very instance. For example, one instance being uninstalled by
			// its own process gives false, so the point can go. The same lone instance during an
			// install, or any count above one, gives true.
			if (instances.size() > 1)
			{
				// more than one instance is connected, so can't optimize
				return true;
			}
			else
			{
				// there is just one, maybe this is the one we currently handle
				if (!(setupProcess.getMode() instanceof SetupModeInstall))
				{
					DbInstance dbInstance = instances.getFirst().getInstance();
					SetupProcessAppTier process = (SetupProcessAppTier) setupProcess;
					if (process.getDbInstance().equals(dbInstance))
					{
						// yes it is the very instance we are handling, the only one
						return false;
					}
				}
				return true;
			}
		}
	}

	private boolean isRequiredByOtherFocal(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		// For a non-indepth process the product code stays null, so any FOCAL installation on the
		// server keeps the point. For an indepth process only a FOCAL installation of a different
		// product does. For example, if the server holds only product X's focal and the process is
		// X's indepth setup, the result is false.
		ProductCode focalProductCode = null;
		if (setupProcess instanceof SetupProcessIndepthFocal)
		{
			SetupProcessIndepthFocal process = (SetupProcessIndepthFocal) setupProcess;
			focalProductCode = process.getFocalProductCode();
		}
		DbInstallations dbInstallations = dbServer.getInstallations(false);
		for (DbInstallation dbInstallation : dbInstallations.filterByInstallationType(InstallationCode.FOCAL))
		{
			if (focalProductCode == null)
			{
				return true;
			}
			else if (!dbInstallation.getProduct().getProductCode().equals(focalProductCode))
			{
				return true;
			}
		}
		return false;
	}

	private void addPointsFramework(ComponentsInstallations installations, SetupProcess process) throws PssInternalException
	{
		if (process.getMode() instanceof SetupModeUninstall)
		{
			// On framework uninstall, every point installation under the proxy is examined. Each
			// one whose server also hosts a framework focal type is added as a component
			// installation.
			DbInstallations points = DbInstallations.loadByProxyAndType(process.getProxy(), RegisteredProductAlertsPoint.INSTALLATION_POINT, true);
			for (DbInstallation point : points)
			{
				if (needToUninstallAsPartOfFramework(point))
				{
					installations.addComponentInstallation(new ComponentInstallation(RegisteredProductAlertsPoint.TYPE_POINT, point.getServer()));
				}
			}	
			return;
		}
		
		// When alerts are not to be installed, the framework path plans no points at all beyond
		// this point.
		if (!process.getParameters().getParameterValueAsBoolean("install-alerts", true))
		{
			// alerts not to be installed
			return;
		}
		
		// The i3fp server passes no install flag, so its point is always added and never switched
		// to uninstall here.
		addPointForFw(installations, process, "i3fp-server-machine-name", null);
		addPointForFw(installations, process, "alerts-server-machine-name", "install-alerts");
		addPointForFw(installations, process, "pw-server-machine-name", "install-pw");
		addPointForFw(installations, process, "foresight-server-machine-name", "install-foresight");
		addPointForFw(installations, process, "insight-server-machine-name", "install-insight");
	}

	/**
	 * Public and static so other code can apply the same test. It returns true at the first
	 * installation on the point's server whose registered type is one of the five listed focal
	 * types. Installations whose type is not registered (null) are skipped.
	 */
	public static boolean needToUninstallAsPartOfFramework(DbInstallation point) throws PssInternalException
	{
		DbInstallations installations = point.getServer().getInstallations(false);
		for (DbInstallation dbInstallation : installations)
		{
			ComponentInstallationType type = RegisteredProducts.getInstance().getTypes().getType(dbInstallation);
			if (type == null) continue;
			
			if (type.equals(RegisteredProductInfrastructure.TYPE_FOCAL) ||
				type.equals(RegisteredProductPw.TYPE_FOCAL) ||
				type.equals(RegisteredProductAlertsFocal.TYPE_FOCAL) ||
				type.equals(RegisteredProductForesight.TYPE_FOCAL) ||
				type.equals(RegisteredProductInsight.TYPE_FOCAL))
			{
				return true;
			}
		}
		return false;
	}

	private void addPointForFw(ComponentsInstallations installations, SetupProcess process, String serverParameterName, String installParameterName) throws PssInternalException
	{
		// The point is always added to the plan. It is switched to UNINSTALL only when the
		// product's install flag is false and the server holds at most one FOCAL-coded
		// installation. For example, if "install-pw" is false and pw's focal is the only FOCAL on
		// its server, the point is uninstalled; if an insight focal is also there (two in all),
		// the point's mode is left untouched.
		DbServer dbServer = process.getServers().getServerByParameter(serverParameterName, true).getDbServer();
		ComponentInstallation point = new ComponentInstallation(RegisteredProductAlertsPoint.TYPE_POINT, dbServer);
		if (installParameterName != null)
		{
			if (!process.getParameters().getParameterValueAsBoolean(installParameterName, true))
			{
				if (DbInstallations.loadByServer(dbServer, false).filterByInstallationType(InstallationCode.FOCAL).size() <= 1)
				{
					// no need to keep point on this server, remove it
					// (means the focal that required this is marked uninstall, and it was the only one on this server)
					point.setMode(FactorySetupMode.UNINSTALL);
				}
			}
		}
		installations.addComponentInstallation(point);
	}

	@Override
	public SetupProcesses reportSetupProcesses() throws PssInternalException
	{
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException
	{
		// The point component supplies no installers through this handler.
		return null;
	}

	@Override
	public void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswords) throws PssInternalException
	{
		// For app-tier processes, "install-alerts-customized" is set to true when the instance has
		// at least one alerts point installation, and false when it has none. addPointsAppTier
		// reads this flag whenever the process is not uninstalling.
		if (setupProcess instanceof SetupProcessAppTier)
		{
			SetupProcessAppTier process = (SetupProcessAppTier) setupProcess;
			
			boolean installed = true;
			DbInstanceInstallations installations = process.getDbInstance().getInstanceInstallations(true);
			if (installations.filterByComponentType(RegisteredProductAlertsPoint.TYPE_POINT).size() == 0)
			{
				installed = false;
			}
			setupProcess.getParameters().setParameter("install-alerts-customized", installed);

		}
	}

	@Override
	public CollectionEntries getCollectionEntries(SetupProcess process) throws PssInternalException
	{
		CollectionEntries entries = new CollectionEntries();
		
		// As in getComponents, these are independent checks, so a process matching several kinds
		// collects the entries from each of them.
		if (process instanceof SetupProcessFramework) addCollectionEntriesFramework(process, entries);
		if (process instanceof SetupProcessIndepthFocal) addCollectionEntriesIndepth(process, entries);
		if (process instanceof SetupProcessAppTierWithCollector) addCollectionEntriesAppTier(process, entries);
		
		return entries;
	}

	private void addCollectionEntriesAppTier(SetupProcess process, CollectionEntries entries) throws PssInternalException
	{
		// The entry is tied to the collector server parameter and the same
		// "install-alerts-customized" flag that addPointsAppTier reads.
		entries.addEntry(new EntryAlertsPointSupportMatrixOptional(
				process, 
				"collector-server-machine-name",
				"install-alerts-customized"));
	}

	private void addCollectionEntriesIndepth(SetupProcess process, CollectionEntries entries) throws PssInternalException
	{
		entries.addEntry(new EntryAlertsPointSupportMatrix(process, "focal-server-machine-name"));
	}

	private void addCollectionEntriesFramework(SetupProcess process, CollectionEntries entries) throws PssInternalException
	{
		// All five framework servers get an optional support-matrix entry, each gated by
		// "install-alerts" rather than by that server's own product flag.
		entries.addEntry(new EntryAlertsPointSupportMatrixOptional(process, "i3fp-server-machine-name", "install-alerts"));
		entries.addEntry(new EntryAlertsPointSupportMatrixOptional(process, "pw-server-machine-name", "install-alerts"));
		entries.addEntry(new EntryAlertsPointSupportMatrixOptional(process, "foresight-server-machine-name", "install-alerts"));
		entries.addEntry(new EntryAlertsPointSupportMatrixOptional(process, "insight-server-machine-name", "install-alerts"));
		entries.addEntry(new EntryAlertsPointSupportMatrixOptional(process, "alerts-server-machine-name", "install-alerts"));
	}
}
