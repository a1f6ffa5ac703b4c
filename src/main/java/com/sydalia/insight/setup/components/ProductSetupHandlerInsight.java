/*
 * Connects the Insight product to the setup framework by reporting, for each kind of setup
 * process, the component installations, file packagers, installers, collection entries and
 * parameters that apply to it. Each public method chooses its work through separate instanceof
 * checks rather than else-if chains, so a process that matches several types gets the additions
 * from every matching branch. getComponents reads the install-insight, install-network and
 * other-monitor-method parameters, and loadParameters prepares values such as install-insight,
 * install-network and insight-integration. For the "other" app tier, network agents are either a
 * single local collector or a set of remote servers that is reconciled against the servers already
 * installed.
 */
package com.sydalia.insight.setup.components;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProductAddOn;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.parameter.ParametersLoader;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.insight.setup.components.entries.apptier.network.EntryInsightNetworkAddon;
import com.sydalia.insight.setup.components.entries.apptier.network.EntryInsightNetworkAddonValidate;
import com.sydalia.insight.setup.components.entries.apptier.network.EntryInsightNetworkPortsDetect;
import com.sydalia.insight.setup.components.entries.apptier.network.EntryInsightNetworkPortsSyntax;
import com.sydalia.insight.setup.components.entries.apptier.network.EntryInsightNetworkPortsValidate;
import com.sydalia.insight.setup.components.entries.apptier.oa.EntryInsightOaFormMode;
import com.sydalia.insight.setup.components.entries.apptier.oa.EntryInsightOaFormModeVerify;
import com.sydalia.insight.setup.components.entries.apptier.oa.EntryInsightOaInstallInsight;
import com.sydalia.insight.setup.components.entries.apptier.oa.EntryInsightOaInstallInsightVerify;
import com.sydalia.insight.setup.components.entries.apptier.oa.EntryInsightOaInstanceName;
import com.sydalia.insight.setup.components.entries.apptier.oa.EntryInsightOaInstanceNameSet;
import com.sydalia.insight.setup.components.entries.apptier.oa.EntryInsightOaJ2eeInstance;
import com.sydalia.insight.setup.components.entries.apptier.oa.EntryInsightOaJ2eeInstanceVerify;
import com.sydalia.insight.setup.components.entries.apptier.oa.EntryInsightOaRealInstance;
import com.sydalia.insight.setup.components.entries.apptier.oa.EntryInsightOaRealInstanceVerify;
import com.sydalia.insight.setup.components.entries.apptier.oa.EntryOaInstanceNameValidate;
import com.sydalia.insight.setup.components.entries.focals.EntryInsightIndepthFocalIntegration;
import com.sydalia.insight.setup.components.entries.focals.EntryInsightIndepthFocalIntegrationValidate;
import com.sydalia.insight.setup.components.entries.framework.EntryInsightFocalInstall;
import com.sydalia.insight.setup.components.entries.framework.EntryInsightFocalRequiredComponents;
import com.sydalia.insight.setup.components.entries.framework.EntryInsightFocalServer;
import com.sydalia.insight.setup.components.entries.framework.EntryInsightFocalSupportMatrix;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightForBa;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightForI3fp;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInstanceConnectionInsight;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInstanceOther;
import com.sydalia.insight.setup.components.installers.focals.InstallerInsightIntegration;
import com.sydalia.insight.setup.components.installers.focals.InstallerInsightSchemaForIndepth;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierMq;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierOs;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierOther;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierSdk;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierTuxedo;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierVmware;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightNetwork;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightOa;
import com.sydalia.insight.setup.components.types.OtherMonitorMethodEnum;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOa;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * Holds no fields, so every result comes only from the method arguments, the stored setup data
 * they reach, and static members of RegisteredProductInsight.
 */
public class ProductSetupHandlerInsight extends ProductSetupHandler
{
	/**
	 * Chooses the packager from the component installation type: the BA type gets
	 * PackagesSpecifierInsightForBa, the focal type gets PackagesSpecifierInsightForI3fp, and any
	 * other type returns null, so callers must allow for a null result.
	 */
	public PackagesSpecifier getFilesHandler(ComponentInstallation componentInstallation) throws PssInternalException
	{
		if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA))
			return (new PackagesSpecifierInsightForBa());

		if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL))
			return (new PackagesSpecifierInsightForI3fp());

		return (null);
	}

	/**
	 * Starts from an empty collection and lets each matching branch add to it. A process that
	 * matches none of the four types gets an empty ComponentsInstallations, not null.
	 */
	public ComponentsInstallations getComponents(SetupProcess process) throws PssInternalException
	{
		ComponentsInstallations installations = new ComponentsInstallations();
		
		if (process instanceof SetupProcessFramework)
			getComponentsForFramework(process, installations);

		if (process instanceof SetupProcessAppTierWithCollector)
			getComponentsForAppTier(process, installations);

		if (process instanceof SetupProcessAppTierOa)
			getComponentsForAppTierOa(process, installations);

		if (process instanceof SetupProcessAppTierOther)
			getComponentsForAppTierOther(process, installations);
		
		return (installations);
	}
	/**
	 * Adds the OA collector unless install-insight is false. When it is false, install mode adds
	 * nothing. Other modes add the collector only if the instance already has an OA installation,
	 * so an edit or uninstall can still reach it. Example: edit mode, install-insight false, one
	 * existing OA installation, so the collector is still produced.
	 */
	private void getComponentsForAppTierOa(SetupProcess setupProcess, ComponentsInstallations installations) throws PssInternalException
	{
		SetupProcessAppTierOa process = (SetupProcessAppTierOa)setupProcess;

		boolean installInsight = process.getParameters().getParameterValueAsBoolean("install-insight", true);
		if (installInsight == false)
		{
			if (setupProcess.getMode().equals(FactorySetupMode.INSTALL))
				return;

			DbInstance dbInstance = process.getDbInstance();
			// A count of zero means the instance never had Insight for OA, so an edit or uninstall
			// has nothing to act on.
			if (dbInstance.getInstanceInstallations(true).filterByComponentType(RegisteredProductInsight.TYPE_OA).size() == 0)
				return;
		}
		
		FactoryComponentInstallation factory = new FactoryComponentInstallation();
		// The parameter name is passed along with the instance's database server rather than
		// resolved here, so the factory decides how the install-insight value shapes the
		// component.
		ComponentInstallation installation = factory.produceOptionalCollector(process, RegisteredProductInsight.TYPE_OA, "install-insight", process.getInstanceDbServer());
		installations.addComponentInstallation(installation);
	}
	private void getComponentsForAppTierOther(SetupProcess process, ComponentsInstallations installations) throws PssInternalException
	{
		// Compares ignoring case against the local enum constant's string form. Any other value,
		// including remote monitoring, takes the else branch.
		if (process.getParameters().getParameterValue("other-monitor-method", true).equalsIgnoreCase
				(OtherMonitorMethodEnum.MONITOR_METHOD_LOCAL.toString()))
		{
			SetupProcessAppTierOther other = (SetupProcessAppTierOther)process;
			FactoryComponentInstallation factory = new FactoryComponentInstallation();
			// Local monitoring needs only one network collector, placed on the instance's own
			// database server.
			ComponentInstallation otherNetwork = factory.produceOptionalCollector
			(process, new ComponentInstallationTypeInsightNetwork(), true, (other).getInstanceDbServer());
			installations.addComponentInstallation(otherNetwork);
		}
		else
		{
			// Mark the existing network installations of the instance for uninstall,
			// then install or edit the configured remote servers
			updateUninstallNetworkAgents(process, installations);
			// In uninstall mode only the uninstall entries just added remain. In every other mode
			// the configured remote servers are then applied over them.
			if (!(process.getMode() instanceof SetupModeUninstall))
			{
				updateInstallEditNetworkAgents(process, installations);
			}
		}
	}
	
	/**
	 * Adds an uninstall component installation for every server that has a network installation for the instance.
	 */
	private void updateUninstallNetworkAgents(SetupProcess process, ComponentsInstallations installations) throws PssInternalException
	{
		
		// The cast holds because getComponentsForAppTierOther is reached only when getComponents
		// has matched SetupProcessAppTierOther.
		SetupProcessAppTierOther setupProcessAppTierOther = (SetupProcessAppTierOther)process;
		FactoryComponentInstallation factory = new FactoryComponentInstallation();
		//Get the servers names of Network installations for the TCPINSTANCE
		LinkedList<String> remoteTcpServerslist = new InstallerInstanceOther(setupProcessAppTierOther).getInstallationsForTcpInstance();
		// Each server name returned by InstallerInstanceOther is resolved to a DbServer through
		// the process proxy. An empty list adds nothing.
		for (String server : remoteTcpServerslist)
		{
			DbServer dbServer = DbServer.loadByProxyAndName(process.getProxy(), server, true, true);
			ComponentInstallation insightNetwork = factory.produceOptionalCollector(process, new ComponentInstallationTypeInsightNetwork(), true, dbServer);
			//Change the mode for uninstallation
			insightNetwork.setMode(new SetupModeUninstall());
			installations.addComponentInstallation(insightNetwork);
		}
	}

	/**
	 * Must run after updateUninstallNetworkAgents, because it relies on finding that method's
	 * uninstall entries already in the list. Example: servers A and B are installed and B and C
	 * are configured. A keeps its uninstall mode, B's entry is switched to edit, and a new install
	 * entry is added for C.
	 */
	private void updateInstallEditNetworkAgents(SetupProcess process, ComponentsInstallations installations) throws PssInternalException
	{
		FactoryComponentInstallation factory = new FactoryComponentInstallation();
		// Fetched as a ComplexParameter with the flag set to false. A null result means no remote
		// servers are configured, so only the uninstall entries stay.
		ComplexParameter parameter = (ComplexParameter)process.getParameters().getParameter("other-remote-servers", false);
		if (parameter == null)
			return;
		// The complex parameter is rendered as UI XML. Each child element is one row, and the
		// row's remote-server child holds the server name.
		Element servers = parameter.toUiXmlFormat();
		List<Element> rows = XMLUtility.getChildren(servers);
		for(Element serverElement : rows)
		{
			String server = serverElement.getChildText("remote-server");
			// Unlike the uninstall pass, which uses true, true, this load passes false, true.
			DbServer dbServer = DbServer.loadByProxyAndName(process.getProxy(), server, false, true);
			ComponentInstallation insightNetwork = factory.produceOptionalCollector(process, new ComponentInstallationTypeInsightNetwork(), true, dbServer);
			// The list is searched for an installation it treats as equal to the newly produced
			// one. A match means this server already had an uninstall entry.
			ComponentInstallation existsInsightNetworkComponent = installations.getComponentInstallation(insightNetwork);
			if (existsInsightNetworkComponent != null)
			{
				// Only the mode of the existing entry is changed, and the new insightNetwork
				// object is discarded, so the list gets no duplicate for that server.
				existsInsightNetworkComponent.setMode(new SetupModeEdit());
			}
			else
			{
				insightNetwork.setMode(new SetupModeInstall());
				installations.addComponentInstallation(insightNetwork);
			}
			
		}
	}
	
	/**
	 * Returns without adding anything when the network type reports no support for this process.
	 * Otherwise it adds exactly one network collector.
	 */
	private void getComponentsForAppTier(SetupProcess process, ComponentsInstallations installations) throws PssInternalException
	{
		if (RegisteredProductInsight.TYPE_NETWORK.isNetworkSupported(process) == false)
			return;

		FactoryComponentInstallation factory = new FactoryComponentInstallation();
		ComponentInstallation insightNetwork;

		// getComponents reaches this method only for SetupProcessAppTierWithCollector, so this
		// branch covers OA processes that also match that type. Those processes get
		// getComponentsForAppTierOa's addition as well.
		if (process instanceof SetupProcessAppTierOa)
		{
			SetupProcessAppTierOa oaProcess = (SetupProcessAppTierOa)process;
			// For OA, a false install-network stops here, and the collector is tied to the
			// instance's database server. The other branch passes only the parameter name and lets
			// the factory decide.
			if (oaProcess.getParameters().getParameterValueAsBoolean("install-network", true) == false)
				return;

			insightNetwork = factory.produceOptionalCollector
					(process, RegisteredProductInsight.TYPE_NETWORK, "install-network", oaProcess.getInstanceDbServer());
		}
		else
		{
			insightNetwork = factory.produceOptionalCollector
				(process, new ComponentInstallationTypeInsightNetwork(), "install-network");
		}
		installations.addComponentInstallation(insightNetwork);
	}

	/**
	 * The framework process gets one unique focal installation, located by the
	 * insight-server-machine-name parameter and switched by install-insight.
	 */
	private void getComponentsForFramework(SetupProcess	process, ComponentsInstallations installations) throws PssInternalException
	{
		FactoryComponentInstallation factory = new	FactoryComponentInstallation();
		ComponentInstallation insightFocalInstallation =
				factory.produceOptionalUnique(process, RegisteredProductInsight.TYPE_FOCAL, "insight-server-machine-name","install-insight");
		installations.addComponentInstallation(insightFocalInstallation);
	}

	/**
	 * Always reports the five fixed app-tier processes in this order. The SDK processes are
	 * appended only when the static loadSdkTechnologies flag is set.
	 */
	public SetupProcesses reportSetupProcesses() throws PssInternalException
	{
		SetupProcesses processes = new SetupProcesses();
		processes.addSetupProcess(new SetupProcessAppTierTuxedo());
		processes.addSetupProcess(new SetupProcessAppTierOs());
		processes.addSetupProcess(new SetupProcessAppTierMq());
		processes.addSetupProcess(new SetupProcessAppTierOther());
		processes.addSetupProcess(new SetupProcessAppTierVmware());
		
		if (RegisteredProductInsight.loadSdkTechnologies)
		{
			addSdkSetupProcesses(processes);
		}
		
		return (processes);
	}
	private void addSdkSetupProcesses(SetupProcesses processes) throws PssInternalException
	{
		// Adds one SetupProcessAppTierSdk for each registered SDK technology code. An empty
		// technology set adds none.
		for (TechnologyCode sdk : RegisteredProductInsight.getSdkTechnologies().getAll())
		{
			processes.addSetupProcess(new SetupProcessAppTierSdk(sdk));
		}
	}
	/**
	 * The two checks are independent, so a process of both types gets the indepth installers
	 * followed by the connection installer. A process of neither type gets an empty Installers.
	 */
	public Installers getInstallers(SetupProcess	process, ComponentInstallation componentInstallation) throws PssInternalException
	{
		Installers installers = new Installers();

		if (process instanceof SetupProcessIndepthFocal)
			addInstallersForIndepth(process, componentInstallation, installers);

		if (process instanceof SetupProcessAppTier)
			installers.addInstaller(new InstallerInstanceConnectionInsight(process));

		return (installers);
	}
	private void addInstallersForIndepth(SetupProcess process, ComponentInstallation componentInstallation, Installers installers)
		throws PssInternalException
	{
		// Only component installations with the focal installation code get the Insight
		// integration installers.
		if (componentInstallation.getComponentInstallationType().getInstallationCode().equals(InstallationCode.FOCAL) == false)
			return;

		SetupProcessIndepthFocal processIndepthFocal = (SetupProcessIndepthFocal)process;

		// Requires Insight's own focal to be recorded as installed already. Without it there is no
		// schema to extend.
		if (DbInstallation.loadByComponentInstallationType(process.getProxy(), RegisteredProductInsight.TYPE_FOCAL, false, false) == null)
			return;

		// Focal products outside the list in isInsightSupported get no Insight installers.
		if (isInsightSupported(processIndepthFocal.getFocalProductCode()) == false)
			return;

		// The schema installer is added before the integration installer, and the integration
		// installer receives the insight-integration parameter name along with the Insight product
		// code.
		installers.addInstaller(new InstallerInsightSchemaForIndepth(process, componentInstallation, processIndepthFocal.getFocalProductCode()));
		installers.addInstaller(new InstallerInsightIntegration(process, componentInstallation, RegisteredProductInsight.PRODUCT_CODE, "insight-integration"));
	}

	/**
	 * Returns true for exactly six product codes: SQL Server, Oracle, Web, SAP, .NET and J2EE.
	 * Example: the Oracle code matches the second check and returns true, while any unlisted code
	 * falls through every check to false.
	 */
	public static boolean isInsightSupported(ProductCode productCode)
	{
		if (productCode.equals(RegisteredProductSqlServer.PRODUCT_CODE))
			return (true);

		if (productCode.equals(RegisteredProductOracle.PRODUCT_CODE))
			return (true);
		
		if (productCode.equals(RegisteredProductWeb.PRODUCT_CODE))
			return (true);
		
		if (productCode.equals(RegisteredProductSap.PRODUCT_CODE))
			return (true);
		
		if (productCode.equals(RegisteredProductDotNet.PRODUCT_CODE))
			return (true);
		
		if (productCode.equals(RegisteredProductJ2ee.PRODUCT_CODE))
			return (true);
		
		return (false);
	}

	/**
	 * Collects the setup entries by process type. The branches are independent, so an OA process
	 * that is also a collector app tier gets both the network entries and the OA entries.
	 */
	public CollectionEntries getCollectionEntries(SetupProcess process) throws PssInternalException
	{
		CollectionEntries entries = new CollectionEntries();

		if (process instanceof SetupProcessFramework)
		{
			entries.addEntry(new EntryInsightFocalInstall(process));
			entries.addEntry(new EntryInsightFocalServer(process));
			entries.addEntry(new EntryInsightFocalRequiredComponents(process));
			entries.addEntry(new EntryInsightFocalSupportMatrix(process));
			entries.addEntries(SetupProcessServer.getCollectionEntries(process, "insight-server-machine-name", "install-insight"));
		}

		if (process instanceof SetupProcessAppTierWithCollector)
		{
			// The network entries are added only when the network type supports the process, the
			// same test getComponentsForAppTier and loadParameters use.
			if (RegisteredProductInsight.TYPE_NETWORK.isNetworkSupported(process))
			{
				entries.addEntry(new EntryInsightNetworkPortsSyntax(process));
				entries.addEntry(new EntryInsightNetworkPortsValidate(process));
				entries.addEntry(new EntryInsightNetworkAddonValidate(process));
				EntryInsightNetworkAddon networkAddon = new EntryInsightNetworkAddon(process);
				entries.addEntry(networkAddon);
				EntryInsightNetworkPortsDetect networkPorts = new EntryInsightNetworkPortsDetect(process);
				// Port detection is declared as depending on the add-on entry, so it is linked to
				// the add-on answer instead of standing alone.
				networkPorts.addDependency(networkAddon);
				entries.addEntry(networkPorts);
			}
		}
		
		if (process instanceof SetupProcessIndepthFocal)
		{
			entries.addEntry(new EntryInsightIndepthFocalIntegration(process));
			entries.addEntry(new EntryInsightIndepthFocalIntegrationValidate(process));
		}
		
		if (process instanceof SetupProcessAppTierOa)
		{
			// Each OA entry is followed by its verify or validate entry, and the instance-name set
			// entry is added last, after the instance name and real-instance checks.
			entries.addEntry(new EntryInsightOaRealInstance(process));
			entries.addEntry(new EntryInsightOaFormMode(process));
			entries.addEntry(new EntryInsightOaFormModeVerify(process));
			entries.addEntry(new EntryInsightOaInstallInsight(process));
			entries.addEntry(new EntryInsightOaInstallInsightVerify(process));
			entries.addEntry(new EntryInsightOaJ2eeInstance(process));
			entries.addEntry(new EntryInsightOaJ2eeInstanceVerify(process));
			entries.addEntry(new EntryInsightOaInstanceName(process));
			entries.addEntry(new EntryOaInstanceNameValidate(process));
			entries.addEntry(new EntryInsightOaRealInstanceVerify(process));
			entries.addEntry(new EntryInsightOaInstanceNameSet(process));
		}
		
		return (entries);
	}

	/**
	 * Fills process parameters from stored setup data. The branches are independent, so a process
	 * may be handled by several of them.
	 */
	public void loadParameters(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
	{
		if (process instanceof SetupProcessFramework)
		{
			// For the framework process, loads whether the Insight focal exists, together with its
			// server name, into install-insight and insight-server-machine-name.
			new ParametersLoader(process).loadServerAndExistParameter(RegisteredProductInsight.TYPE_FOCAL, "install-insight", "insight-server-machine-name");
		}

		if (process instanceof SetupProcessIndepthFocal)
			loadFocalParameters((SetupProcessIndepthFocal)process);
		
		if (process instanceof SetupProcessAppTierWithCollector)
		{
			SetupProcessAppTierWithCollector withCollector = (SetupProcessAppTierWithCollector)process;
			if (RegisteredProductInsight.TYPE_NETWORK.isNetworkSupported(process))
			{
				boolean networkInstalled;
				if (process instanceof SetupProcessAppTierOa)
				{
					// The OA variant ties the lookup to the instance's database server, matching
					// how getComponentsForAppTier produces the OA network collector.
					networkInstalled = new ParametersLoader(process).loadExistParameter(RegisteredProductInsight.TYPE_NETWORK, "install-network", withCollector.getInstanceDbServer());
				}
				else
				{
					networkInstalled = new ParametersLoader(process).loadExistParameter(RegisteredProductInsight.TYPE_NETWORK, "install-network");
				}
				// Registry settings for the network type are loaded only when an existing network
				// installation was found. A fresh setup keeps its defaults.
				if (networkInstalled)
					RegisteredProductInsight.TYPE_NETWORK.registryLoad(process, withCollector.getInstanceDbServer());
				
				if (process instanceof SetupProcessAppTierOa)
				{
					// Insight for OA is selected whenever a form mode is configured
					process.getParameters().setParameter("install-insight",
														!process.getParameters().getParameterValue("oa-form-mode", true).equals(""));
				}
			}
		}

		if (process instanceof SetupProcessAppTierOa)
		{
			// Runs for every OA process, whether or not the network type supports it.
			new ComponentInstallationTypeInsightOa().registryLoad(process);
			
		}
	}
	
	/**
	 * Sets insight-integration to true only when an Insight focal installation exists and an
	 * add-on record links the focal product to Insight under the focal installation code.
	 * Otherwise the value is false. The Insight focal check matches the one
	 * addInstallersForIndepth makes.
	 */
	private void loadFocalParameters(SetupProcessIndepthFocal process) throws PssInternalException
	{
		boolean integrate = false;
		if (DbInstallation.loadByComponentInstallationType(process.getProxy(), RegisteredProductInsight.TYPE_FOCAL, false, false) != null)
		{
			InstallationCode code = InstallationCode.FOCAL;
			ProductCode productCode = process.getFocalProductCode();
			if (DbProductAddOn.load(process.getProxy(), productCode, RegisteredProductInsight.PRODUCT_CODE, code, false) != null)
				integrate = true;
		}
		// Always written, even when false, so the integration entries see a defined value.
		process.getParameters().setParameter("insight-integration", integrate);
	}
}
