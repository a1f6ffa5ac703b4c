/*
 * Writes, reads and removes the registry entries of one monitored instance of the generic "other"
 * technology, stored under /registry/instances/other/<server>/<instance>. The constructor binds
 * each setup parameter name to a registry path. The private copy method moves those bindings in
 * the direction its save flag gives, and it picks the static or dynamic port parameters from the
 * other-monitor-ports setting. registryAdd also prepares the host directory under
 * INSIGHT_HOSTS_PATH, adds the dynamic-port placeholders and, for remote monitoring, the detected
 * IPs, then syncs the written paths to the setup process's proxy. The remaining methods answer
 * database and application-code questions for the same instance.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterComplex;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.processes.SetupProcessTierOther;
import com.sydalia.insight.setup.components.types.OtherMonitorMethodEnum;
import com.sydalia.insight.setup.components.types.OtherMonitorPortsEnum;
import com.sydalia.insight.setup.components.types.protocoltype.OtherProtocolTypeCitrix;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

//---------------------------------------------------------------------------

public class InstallerInstanceOther extends InstallerInstance
{
	// Constants ---------------------------------------------------------------
	
	public static String INSIGHT_HOSTS_PATH 					  = "/registry/products/insight/hosts/";
	/**
	 * This suffix is appended to INSIGHT_HOSTS_PATH plus a server name, so server srv1 gives
	 * /registry/products/insight/hosts/srv1/ipc/pcs_dyp_queue_size; InstallerInstanceTuxedo uses
	 * the same constants.
	 */
	public static String INSIGHT_PCS_DYP_QUEUE_SIZE_PATH_SUFFIX   = "/ipc/pcs_dyp_queue_size";
	
	// Members -----------------------------------------------------------------
	
	private RegistryParameter 			m_otherProtocolType;
	private RegistryParameter 			m_otherAppTierType;
	private RegistryParameter 			m_otherAppTierMonitorMethod;
	private RegistryParameter 			m_otherAppTierMonitorPorts;
	
	/**
	 * Holds the static port ranges, which are copied only when other-monitor-ports matches
	 * MONITOR_PORTS_STATIC.
	 */
	private RegistryParameterComplex 	m_otherAppTierPorts;
	
	/**
	 * The include and exclude program lists are copied only when other-monitor-ports matches
	 * MONITOR_PORTS_DYNAMIC.
	 */
	private RegistryParameterComplex 	m_otherAppTierDynamicPortsInclude;
	private RegistryParameterComplex 	m_otherAppTierDynamicPortsExclude;
	
	// Ctor --------------------------------------------------------------------
	
	public InstallerInstanceOther(SetupProcess setupProcess) throws PssInternalException 
	{
		super(setupProcess);
		
		// Every registry path is fixed here from the process's current instance server and name,
		// so both must already be set on the setup process when this installer is built.
		m_otherProtocolType  		    = new RegistryParameter("other-protocol-type", 
				                                                getInstanceRegistryPath() + "/network/protocol/");
		
		m_otherAppTierType 			    = new RegistryParameter("other-apptier-type", 
                                                                getInstanceRegistryPath() + "/server-type/");
		
		m_otherAppTierMonitorMethod     = new RegistryParameter("other-monitor-method", 
				                                                getInstanceRegistryPath() + "/monitor-method/");
		
		m_otherAppTierMonitorPorts      = new RegistryParameter("other-monitor-ports", 
                                                                getInstanceRegistryPath() + "/network/monitor-ports");
		
		m_otherAppTierPorts = new RegistryParameterComplex("other-static-ports",   
                                                           getInstanceRegistryPath() + "/network/ports");
		
		m_otherAppTierDynamicPortsInclude = new RegistryParameterComplex("other-dynamic-ports-include-programs",
				                                                          getInstanceRegistryPath() + "/network/dynamicPorts/include");
		
		m_otherAppTierDynamicPortsExclude = new RegistryParameterComplex("other-dynamic-ports-exclude-programs",
				                                                          getInstanceRegistryPath() + "/network/dynamicPorts/exclude");
		
	}
	
	// Implementation of InstallerInstance -------------------------------------
	
	@Override
	public void registryAdd() throws PssInternalException
	{
		String path = getInstanceRegistryPath();
		RegistryWrapper.createDir(path, getSetupProcess());
		
		path += "/" + "network";
		path += "/" + "ports";
		
		path  = getInstanceRegistryPath() + "/" + "network";
		
		path += "/" + "dynamicPorts";
		// The include and exclude values start empty on every add or edit, and copy(true) may
		// later replace them from parameters in dynamic mode.
		RegistryWrapper.setValue(path + "/include", "", getSetupProcess());
		RegistryWrapper.setValue(path + "/exclude", "", getSetupProcess());
		
		
		Parameters setupParameters = getSetupProcess().getParameters();
		
		String monitorPorts = setupParameters.getParameterValue("other-monitor-ports", true);
		
		String instanceServer = setupParameters.getParameterValue("instance-server-machine-name", true);
		// Host entries are keyed by the machine name parameter, so server srv1 gives
		// /registry/products/insight/hosts/srv1.
		String insightPath = INSIGHT_HOSTS_PATH + instanceServer;
		
		RegistryWrapper.createDir(insightPath, getSetupProcess());
		
		// The comparison ignores case and uses the enum's string form, so any other value,
		// including the static one, skips both the 0:0 placeholder and the queue size.
		if (monitorPorts.equalsIgnoreCase(OtherMonitorPortsEnum.MONITOR_PORTS_DYNAMIC.toString()) == true)
		{
			// Dynamic ports: add a placeholder child under the instance's ports with the range 0:0
			path = getInstanceRegistryPath() + "/network/ports/child_1";
			RegistryWrapper.setValue(path + "/from", "0", getSetupProcess());
			RegistryWrapper.setValue(path + "/to",   "0", getSetupProcess());
			
			// Create the PCS_DYP queue size value with a default of 100
			RegistryWrapper.setValue(insightPath + INSIGHT_PCS_DYP_QUEUE_SIZE_PATH_SUFFIX, "100", getSetupProcess());
		}
		
		String monitorMethod = setupParameters.getParameterValue("other-monitor-method", true);
		
		if (monitorMethod.equalsIgnoreCase(OtherMonitorMethodEnum.MONITOR_METHOD_REMOTE.toString()) == true)
		{
			// The parameter name carries the server name as a suffix, so each host keeps its own
			// detected-IP list under its /ips path, and that list is saved right away.
			RegistryParameterComplex detectedNetworkIpsRegistryProxy = new RegistryParameterComplex("detected-network-ips_" + instanceServer, INSIGHT_HOSTS_PATH + instanceServer + "/ips");
			detectedNetworkIpsRegistryProxy.copy(getSetupProcess(), true);
		}
		
		// Instance parameters are saved after the fixed entries above, so the dynamic-port values
		// from parameters replace the empty include and exclude defaults.
		copy(true);
		

		// sync
		QuickRegistryFileSync.syncFileToProxyByPath(path, getSetupProcess().getProxy().getId(), false);
		// The host directory is synced on every add, even when createDir was the only write to it.
		QuickRegistryFileSync.syncFileToProxyByPath(insightPath, getSetupProcess().getProxy().getId(), false);
	}

	@Override
	public void registryRemove() throws PssInternalException
	{
		String path = getInstanceRegistryPath();
		// Deleting the instance directory removes every value beneath it, including the ports and
		// the dynamic-port lists.
		RegistryWrapper.delete(path, getSetupProcess());
	}

	@Override
	public void registryEdit() throws PssInternalException 
	{
		// Editing repeats the whole add sequence, so the defaults and placeholders above are
		// written again on every edit.
		registryAdd();
	}
	
	public void registryLoad() throws PssInternalException
	{
		// Passing save=false runs the same bindings in the direction opposite to registryAdd's
		// copy(true).
		copy(false);
	}
	
	// Implementation
	
    private void copy(boolean save) throws PssInternalException
    {
    	m_otherProtocolType.copy(getSetupProcess(), save);
    	m_otherAppTierType.copy(getSetupProcess(), save);
    	m_otherAppTierMonitorMethod.copy(getSetupProcess(), save);
    	m_otherAppTierMonitorPorts.copy(getSetupProcess(), save);
    	
    	String monitorPortsMethod = getSetupProcess().getParameters().getParameterValue("other-monitor-ports", true);
    	
    	// The static and dynamic branches exclude each other by value, and when the setting
    	// matches neither, no port parameters are copied at all.
    	if (monitorPortsMethod.equalsIgnoreCase(OtherMonitorPortsEnum.MONITOR_PORTS_STATIC.toString()))
    	{
    		m_otherAppTierPorts.copy(getSetupProcess(), save);
    	}
    	
    	if (monitorPortsMethod.equalsIgnoreCase(OtherMonitorPortsEnum.MONITOR_PORTS_DYNAMIC.toString()))
    	{
    		m_otherAppTierDynamicPortsInclude.copy(getSetupProcess(), save);
    		m_otherAppTierDynamicPortsExclude.copy(getSetupProcess(), save);
    	}
    	
    }
    
    private String getInstanceRegistryPath() throws PssInternalException
	{
		// Throws ClassCastException if the process is not a SetupProcessTier; server srv1 with
		// instance app gives /registry/instances/other/srv1/app.
		SetupProcessTier setupProcess = (SetupProcessTier) getSetupProcess();
		
		String instanceServerName  = setupProcess.getInstanceServerName();
		
		String instanceName = setupProcess.getInstanceName();
	
		
		String path = "/registry/instances/other/" + instanceServerName + "/" + instanceName;
		
		return path;
	}
	
    /**
     * Looks up the server by proxy and name, then the instance by technology and name, and returns
     * the server names that hold network-type installations of this instance. The list is empty
     * when either lookup returns null, and a server appears once for each matching installation.
     */
    public LinkedList<String> getInstallationsForTcpInstance() throws PssInternalException
    {
    	SetupProcessTier setupProcess = (SetupProcessTier) getSetupProcess();
    	LinkedList<String> remoteServersList = new LinkedList<String>();
    	
    	String instanceServerName  = setupProcess.getInstanceServerName();
		
		String instanceName = setupProcess.getInstanceName();
		
		// Get instance entity from DB in order to enumerate the current instance servers
		DbServer dbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), instanceServerName, true, false);
		
		if (dbServer == null)
		{
			return remoteServersList;
		}
		
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer, RegisteredProductInsight.TECHNOLOGY_OTHER, instanceName, true, false);
		
		if (dbInstance == null)
		{
			return remoteServersList;
		}
			
		DbInstanceInstallations dbInstanceInstallations = dbInstance.getInstanceInstallations(true);
		
		dbInstanceInstallations = dbInstanceInstallations.filterByComponentType(RegisteredProductInsight.TYPE_NETWORK);
		
		for (DbInstanceInstallation dbInstanceInstallation : dbInstanceInstallations)
		{
			remoteServersList.add(dbInstanceInstallation.getInstallation().getServer().getName());
		}
		
		return remoteServersList;
    }


	@Override
	protected String getApptierName() throws PssInternalException
	{
		SetupProcessTierOther process = (SetupProcessTierOther) getSetupProcess();
		return process.getInstanceName();
	}
	
	@Override
	protected String getApplicationCode() throws PssInternalException
	{
		SetupProcessTierOther process = (SetupProcessTierOther) getSetupProcess();
		String protocolType = process.getParameters().getParameterValue("other-protocol-type", true);
		
		// For the Citrix protocol code, this also sets the application-name parameter to CTX as a
		// side effect and returns CTX's code; any other protocol returns null.
		if (protocolType.equalsIgnoreCase((new OtherProtocolTypeCitrix().getCode())))
		{
			process.getParameters().setParameter("application-name", ApplicationCode.CTX);
			return ApplicationCode.CTX.getCode();
		}
		
		return null;
	}

}

//---------------------------------------------------------------------------
