/*
 * Sets up the Insight network collector for an application-tier setup. It writes technology
 * defaults, copies per-host network details and an optional per-instance ports node between the
 * setup parameters and the registry, chooses the installers to run, and works out which ports an
 * instance will monitor. Every registry method goes through copy, which first rebuilds the five
 * registry-parameter fields from the current process and server and then copies each one in
 * install or load mode, so those fields hold state only for the latest call. The static port
 * lookups branch on the process type: Other and Web read their own parameters, and the other
 * technologies read network-ports once a ports registry path exists for them.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstanceRemoteServer;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterComplex;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.os.types.OsTypeS390;
import com.sydalia.insight.setup.components.InsightRegistryDefaults;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightAgent;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInsightNetwork;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInsightOther;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInstanceOther;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierMq;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierOther;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierTuxedo;
import com.sydalia.insight.setup.components.types.form.FactoryOaFormMode;
import com.sydalia.insight.setup.components.types.form.OaFormModeListener;
import com.sydalia.insight.setup.components.types.form.OaFormModeServlet;
import com.sydalia.insight.setup.components.types.ports.PortsData;
import com.sydalia.insight.setup.components.types.protocoltype.OtherProtocolTypeCitrix;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.processes.SetupProcessAppTierJ2ee;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOa;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOracle;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.processes.SetupProcessAppTierWeb;

import java.util.StringTokenizer;

public class ComponentInstallationTypeInsightNetwork extends ComponentInstallationTypeCollector
{
	/**
	 * Set by handlePorts. It is null when the process is OA without network or when its technology
	 * has no ports path, and in that case it is neither copied nor synced.
	 */
	private RegistryParameterComplex m_ports;
	private RegistryParameter m_kernelDevice;
	private RegistryParameterComplex m_ips;
	/**
	 * The distributed-network and physical-server entries are built only when a matching detected
	 * parameter exists for this server; otherwise they stay null and copy skips them.
	 */
	private RegistryParameter m_distributedNetwork;
	private RegistryParameter m_physicalServer;
	
	public ComponentInstallationTypeInsightNetwork()
	{
		super(RegisteredProductInsight.PRODUCT_CODE,RegisteredProductInsight.INSTALLATION_NETWORK);
	}
	
	@Override
	public void registryAdd(SetupProcess i_process,DbServer i_dbServer) throws PssInternalException
	{
		// Network defaults are always applied. For an Other process whose other-protocol-type
		// matches the Citrix code, ignoring case, the Other technology defaults are applied on
		// top.
		new InsightRegistryDefaults(i_dbServer).setTechnologyDefaultsForNetwork();
		
		if (i_process instanceof SetupProcessAppTierOther)
		{
			String protocolType = i_process.getParameters().getParameterValue("other-protocol-type", true);
			
			if (protocolType.equalsIgnoreCase(new OtherProtocolTypeCitrix().getCode()))
				new InsightRegistryDefaults(i_dbServer).setTechnologyDefaults(RegisteredProductInsight.TECHNOLOGY_OTHER);
		}
	}

	/**
	 * No registry entries are removed for this component at server level.
	 */
	@Override
	public void registryRemove(SetupProcess i_process, DbServer i_dbServer) throws PssInternalException
	{
	}

	@Override
	public void registryAddPerInstance(SetupProcess i_process,DbServer i_dbServer, DbInstance i_dbInstance) throws PssInternalException
	{
		// copy must run before the ports check below, because it is what sets m_ports for this
		// server and process. The host subtree is then synced to the server's proxy.
		copy(i_process,true,i_dbServer);
		QuickRegistryFileSync.syncFileToProxyByPath("/registry/products/insight/hosts/" + i_dbServer.getName(),i_dbServer.getProxy().getId(),false);

		if (m_ports != null)
		{
			String path = m_ports.getPath();
			QuickRegistryFileSync.syncFileToProxyByPath(path,i_dbServer.getProxy().getId(),false);
		}
	}
	
	public void registryLoad(SetupProcess i_process,DbServer i_dbServer) throws PssInternalException
	{
		// Load mode rebuilds the same parameters as install mode and copies them with
		// i_installMode set to false.
		copy(i_process,false,i_dbServer);
	}

	private void initRegistryParameters(SetupProcess i_process,DbServer i_dbServer) throws PssInternalException
	{
		// The cast requires an app-tier process; any other SetupProcess throws ClassCastException
		// here.
		SetupProcessAppTier process =
			(SetupProcessAppTier)i_process;

		// Every key carries the server name as a suffix. For a server named srv1, the kernel
		// device parameter is detected-network-kernel-device_srv1 and is stored under
		// /registry/products/insight/hosts/srv1/general.
		m_kernelDevice = new RegistryParameter("detected-network-kernel-device_" + i_dbServer.getName(),"/registry/products/insight/hosts/" + i_dbServer.getName() + "/general/kernel_device_name");

		m_distributedNetwork = null;
		if (i_process.getParameters().getParameter("detected-distributed-network" + "_" + i_dbServer.getName(),false) != null)
			m_distributedNetwork = new RegistryParameter("detected-distributed-network" + "_" + i_dbServer.getName(), "/registry/products/insight/hosts/" + i_dbServer.getName() + "/general/distributed_network");
		
		m_physicalServer = null;
		if (i_process.getParameters().getParameter("detected-physical-server" + "_" + i_dbServer.getName(),false) != null)
			m_physicalServer = new RegistryParameter("detected-physical-server" + "_" + i_dbServer.getName(), "/registry/products/insight/hosts/" + i_dbServer.getName() + "/general/physical_server");

		m_ips = new RegistryParameterComplex("detected-network-ips" + "_" + i_dbServer.getName(),"/registry/products/insight/hosts/" + i_dbServer.getName() + "/ips");
		handlePorts(process);
	}

	private void handlePorts(SetupProcessAppTier i_process) throws PssInternalException
	{
		// Reset first, so that a value left by an earlier call never survives into this one when
		// an early return follows.
		m_ports = null;
		
		if (isOaWithoutNetwork(i_process))
			return;
		
		// get the path of under instances where the port info will be stored
		String portsRegistryPath = getPortsRegistryPath(i_process);
		if (portsRegistryPath == null)
			return;

		// build the parameter entry, that we will copy as part of the setup process
		m_ports = new RegistryParameterComplex("network-ports",portsRegistryPath);
	}

	/**
	 * True only for an OA process whose oa-form-mode value does not equal an OaFormModeListener;
	 * any non-OA process gives false.
	 */
	private static boolean isOaWithoutNetwork(SetupProcess i_process) throws PssInternalException
	{
		if (!(i_process instanceof SetupProcessAppTierOa))
			return false;
		
		if (new OaFormModeListener().equals(i_process.getParameters().getParameterValue("oa-form-mode", true)))
			return false;
		
		return true;
	}

	private static String getPortsRegistryPath(SetupProcessAppTier i_process) throws PssInternalException
	{
		// get instance technology
		TechnologyCode technologyCode = i_process.getInstanceTechnology();
		
		// preapre additional params
		String serverName = i_process.getInstanceServerName();
		String instanceName = i_process.getInstanceName();
		
		// calculate product name according to technology name
		String product = null;
		// Maps the instance technology to a registry folder name. Any technology not listed here
		// yields null, so no ports node is used.
		if (technologyCode.equals(RegisteredProductOracle.TECHNOLOGY_ORACLE))
		{
			product = "oracle";
		}
		else if (technologyCode.equals(RegisteredProductJ2ee.TECHNOLOGY_J2EE))
		{
			product = "j2ee";
		}
		else if (technologyCode.equals(RegisteredProductInsight.TECHNOLOGY_MQ))
		{
			product = "mq";
		}
		else if (technologyCode.equals(RegisteredProductInsight.TECHNOLOGY_TUXEDO))
		{
			product = "tuxedo";
		}
		else if (technologyCode.equals(RegisteredProductOracle.TECHNOLOGY_OA))
		{
			product = "oa";
		}
		else
		{
			product = null;
		}
		
		// if product was not found do not do anything.
		if (product == null)
			return null;
			
		// preapre registry backup node and create it if missing
		String registryPath = "/registry/instances/" + product + "/" + serverName + "/" + instanceName;
		RegistryWrapper.createDir(registryPath, i_process);
			
		// return the ports registry backup
		return registryPath + "/network";
	}
	
	private void copy(SetupProcess i_process,boolean i_installMode,DbServer i_dbServer) throws PssInternalException
	{
		// All registry-parameter fields are rebuilt first, so copy always works on the current
		// process and server. Kernel device and IPs are always copied; the others are copied only
		// when they were built.
		initRegistryParameters(i_process,i_dbServer);

		m_kernelDevice.copy(i_process,i_installMode);
		m_ips.copy(i_process,i_installMode);

		if (m_distributedNetwork != null)
			m_distributedNetwork.copy(i_process,i_installMode);
		
		if (m_physicalServer != null)
			m_physicalServer.copy(i_process,i_installMode);

		// copy ports only if we found the relevant node
		if (m_ports != null)
			m_ports.copy(i_process,i_installMode);
	}

	@Override
	public void registryRemovePerInstance(SetupProcess i_process, DbServer i_dbServer, DbInstance i_dbInstance) throws PssInternalException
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

		// The network installer always comes first. An Other process also gets, in this order, the
		// instance installer, the Other insight installer, a remote-server installer for the
		// instance's server name, and an agent control installer.
		installers.addInstaller(new InstallerInsightNetwork(i_setupProcess,i_componentInstallation));

		if (i_setupProcess instanceof SetupProcessAppTierOther)
		{
			installers.addInstaller(new InstallerInstanceOther(i_setupProcess));
			installers.addInstaller(new InstallerInsightOther(i_setupProcess,i_componentInstallation));
			String serverName = ((SetupProcessAppTierOther) i_setupProcess).getInstanceServerName();
			installers.addInstaller(new InstallerInstanceRemoteServer(i_setupProcess,serverName));
			
			installers.addInstaller(new AgentControl(i_setupProcess, i_componentInstallation, false));
		}

		return installers;
	}
	
	public boolean isNetworkSupported(SetupProcess i_process) throws PssInternalException
	{
		// Seven app-tier process types support network collection. Any other process type, or
		// null, returns false.
		if (i_process instanceof SetupProcessAppTierTuxedo)
			return true;
		
		if (i_process instanceof SetupProcessAppTierOracle)
			return true;
		
		if (i_process instanceof SetupProcessAppTierJ2ee)
			return true;
		
		if (i_process instanceof SetupProcessAppTierMq)
			return true;

		if (i_process instanceof SetupProcessAppTierOa)
			return true;

		if (i_process instanceof SetupProcessAppTierOther)
			return true;
		
		if (i_process instanceof SetupProcessAppTierWeb)
			return true;
		
		return false;
	}
	
	public boolean isNetworkPortsRequired(SetupProcess i_process) throws PssInternalException
	{
		// Ports are not required for Tuxedo, nor for OA when oa-form-mode resolves to the servlet
		// mode. Every other case, including OA in other modes, returns true.
		if (i_process instanceof SetupProcessAppTierTuxedo)
			return false;
		
		if (i_process instanceof SetupProcessAppTierOa)
		{
			// if not servlet we need the ports
			String mode = i_process.getParameters().getParameterValue("oa-form-mode", true);
			if (new FactoryOaFormMode().getByName(mode) instanceof OaFormModeServlet)
				return false;
		}
		
		return true;
	}

	public void convertParameters(SetupParameters i_old,SetupParameters i_new) throws PssInternalException
	{
		// Migrates old parameters. An install-network-addon value of "1" sets install-network to
		// true, any other non-null value sets it to false, and a missing value leaves it unset.
		String install = i_old.getParameterValue("install-network-addon", false);
		if (install != null)
		{
			i_new.setParameter("install-network", install.equals("1"));
		}
		
		String portsCommaSeparated = i_old.getParameterValue("ports", false);
		if (portsCommaSeparated != null)
		{
			String[] name = new String[1];
			name[0] = "port";
			ComplexParameter ports = new ComplexParameter("network-ports", "");

			// split ports
			StringTokenizer tokenizer = new StringTokenizer(portsCommaSeparated, ",");
			while (tokenizer.hasMoreTokens())
			{
				ports.addSubParameter(name, tokenizer.nextToken());
			}

			// add parameter to parameters
			i_new.setParameter(ports);
		}
	}
	
	/**
	 * get the ports information
	 * @param i_instance
	 * @return the ports information
	 * @throws PssInternalException 
	 */
	public static PortsData getPortsForInstalledInstance(DbInstance i_instance) throws PssInternalException
	{
		// Returns null when the instance has no installation of the network component type.
		// Otherwise it rebuilds the setup process from the stored instance, loads its parameters
		// with full passwords, and delegates.
		if (i_instance.getInstanceInstallations(true).filterByComponentType(RegisteredProductInsight.TYPE_NETWORK).size() == 0)
			return null;
		
		// build an instance of the setup process from the instance object
		SetupProcessAppTier process = SetupProcessAppTier.produce(i_instance, null);

		// load parameters from the setup process
		process.loadParameters(LoadPasswords.FULL, true);
		
		return getPortsForSetupProcess(process, i_instance.getId());
	}
	
	/**
	 * get the ports about to be installed, based on installation parameters
	 * @param i_process the setup process
	 * @param instanceId the instance id associated to each port
	 * @return the ports information
	 * @throws PssInternalException
	 */
	public static PortsData getPortsForSetupProcess(SetupProcessAppTier i_process, int instanceId) throws PssInternalException
	{
		// handle "other"
		if (i_process instanceof SetupProcessAppTierOther)
		{
			return getPortsForSetupProcessOther(i_process, instanceId);
		}
		
		// handle "web": extract ports from 'web-ports' parameter
		if (i_process instanceof SetupProcessAppTierWeb)
		{
			return getPortsForSetupProcessWeb(i_process, instanceId);
		}
		
		// For the remaining process types, OA without network or a technology with no ports path
		// gives null rather than an empty PortsData.
		if (isOaWithoutNetwork(i_process))
			return null;
		
		String portsRegistryPath = getPortsRegistryPath(i_process);
		if (portsRegistryPath == null)
			return null;
		
		// extract ports from normal parameter
		ComplexParameter portsParameter = (ComplexParameter)i_process.getParameters().getParameter("network-ports",true);
		
		// iterate over the found values
		PortsData ports = new PortsData();
		// Ports read from network-ports with the value 0 are skipped. For example, values 0, 1521
		// and 1522 give two ports, each added with the flag false and the caller's instance id.
		for (Integer port : portsParameter.getCrossAttributeValuesAsInteger("port"))
		{
			if (port == 0)
				continue;
			
			ports.addPort(port, false, instanceId);
		}
		
		return ports;
	}

	/**
	 * get the ports for the web installer process
	 * @param i_process
	 * @param instanceId
	 * @return the ports info
	 * @throws PssInternalException 
	 */
	private static PortsData getPortsForSetupProcessWeb(SetupProcessAppTier i_process, int instanceId) throws PssInternalException
	{
		// Web ports are all added with the flag true and, unlike network-ports, a 0 value is not
		// filtered out.
		ComplexParameter parameter = (ComplexParameter)i_process.getParameters().getParameter("web-ports", true);

		// iterate over the found values
		PortsData ports = new PortsData();
		for (Integer port : parameter.getCrossAttributeValuesAsInteger("port"))
		{
			ports.addPort(port, true, instanceId);
		}
		
		return ports;
	}

	private static PortsData getPortsForSetupProcessOther(SetupProcessAppTier i_process, int instanceId) throws PssInternalException
	{
		// read the following parameters from the setup process:
		// - other-monitor-method
		// - other-monitor-ports
		// - other-static-ports
		
		String monitorMethod = i_process.getParameters().getParameterValue("other-monitor-method", false);
		// Ports are listed only for the local monitor method with static ports. A missing
		// other-monitor-method value fails the comparison and returns null.
		if (!OtherMonitorMethodEnum.MONITOR_METHOD_LOCAL.toString().equalsIgnoreCase(monitorMethod))
			return null;
		
		String monitorPorts = i_process.getParameters().getParameterValue("other-monitor-ports", true);
		if (!monitorPorts.equalsIgnoreCase(OtherMonitorPortsEnum.MONITOR_PORTS_STATIC.toString()))
			return null;
		
		// extract values from the 'other-static-ports' parameter
		ComplexParameter parameter = (ComplexParameter)i_process.getParameters().getParameter("other-static-ports", true);

		// iterate over the found ranges
		PortsData ports = new PortsData();
		for (ComplexSubParameter subParameter : parameter.getSubParameters())
		{
			// Each sub-parameter is an inclusive from-to range. From 8000 to 8002 adds 8000, 8001
			// and 8002, while a from value above to adds nothing.
			int from = subParameter.getAttributeValueAsInteger("from", true);
			int to   = subParameter.getAttributeValueAsInteger("to", true);
			for (int port=from;port<=to;port++)
				ports.addPort(port, false, instanceId);
		}
		
		return ports;
	}
}
