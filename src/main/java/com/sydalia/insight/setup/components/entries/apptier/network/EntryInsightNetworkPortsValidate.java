/*
 * Checks that the network ports a new component will use do not collide with ports already used on
 * the target server. The constructor builds a scope per process type: Other, Web, or the
 * install-network path. isMandatory applies the matching conditions, and execute repeats that
 * check and skips reruns. checkServerNetworkPorts then collects the ports of every instance on the
 * server into one PortsData and validates the new ports against it.
 */
package com.sydalia.insight.setup.components.entries.apptier.network;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierOther;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightNetwork;
import com.sydalia.insight.setup.components.types.OtherMonitorMethodEnum;
import com.sydalia.insight.setup.components.types.ports.PortsData;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOa;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.processes.SetupProcessAppTierWeb;

public class EntryInsightNetworkPortsValidate extends CollectionEntryNoResponse
{
	public EntryInsightNetworkPortsValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("detected-proxy-id");
		// When network is unsupported, the scope stays at the proxy id alone and isMandatory
		// returns false.
		if (! RegisteredProductInsight.TYPE_NETWORK.isNetworkSupported(getSetupProcess()))
			return;	// No need to add more parameters
		
		// The server parameter differs by process type; see getServerParameterName.
		addScope(getServerParameterName(setupProcess));
		
		if (setupProcess instanceof SetupProcessAppTierOther)
		{
			addScope("other-monitor-method");
			addScope("other-monitor-ports");
		}
		else if (setupProcess instanceof SetupProcessAppTierWeb)
		{
			addScope("web-ports");
		}
		else
		{
			// The remaining process types go through the install-network path, which isMandatory
			// checks together with network-ports.
			addScope("install-network");
			addScope("network-ports");
			
			if (setupProcess instanceof SetupProcessAppTierOa)
				addScope("oa-form-mode");
		}
	}
	
	/**
	 * Other processes validate against the monitored instance's server; every other type uses the
	 * collector server.
	 */
	private String getServerParameterName(SetupProcess setupProcess)
	{
		if (setupProcess instanceof SetupProcessAppTierOther)
			return "instance-server-machine-name";
		
		return "collector-server-machine-name";
	}
	
	@Override
	public boolean isMandatory() throws PssInternalException
	{
		if (! super.isMandatory())
			return false;
		
		if (! RegisteredProductInsight.TYPE_NETWORK.isNetworkSupported(getSetupProcess()))
			return false;
		
		if (getSetupProcess() instanceof SetupProcessAppTierOther)
		{
			String monitorMethod = getParameters().getParameterValue("other-monitor-method", true);
			// The method is read as required and compared case-insensitively with the local
			// method's text; any other method skips validation.
			if ( ! monitorMethod.equalsIgnoreCase(OtherMonitorMethodEnum.MONITOR_METHOD_LOCAL.toString()) )
				return false;
			
			// only validate when static ports are configured
			if (getParameters().getParameter("other-static-ports", false) == null)
				return false;
			
			// Other processes are validated only with the local monitor method and static ports
			// present.
			return true;
		}
		
		// Web processes are always validated once network is supported.
		if (getSetupProcess() instanceof SetupProcessAppTierWeb)
			return true;
		
		if (! getSetupProcess().getParameters().getParameterValueAsBoolean("install-network", true))
			return false;
		
		// Processes on the install-network path also need the network type to require ports for
		// this process.
		if (! RegisteredProductInsight.TYPE_NETWORK.isNetworkPortsRequired(getSetupProcess()))
			return false;
		
		return true;
	}
	
	@Override
	protected void execute() throws PssInternalException
	{
		// execute applies the same conditions itself, so ports are checked only when the entry is
		// mandatory.
		if (! isMandatory())
			return;
		
		// The operation mode is derived from the parameters; when it allows a rerun, the port
		// check is skipped.
		if (ServerOperationMode.produce(getParameters()).isAllowRerun())
			return;	// no port validation on rerun
				
		checkServerNetworkPorts();
	}

	private void checkServerNetworkPorts() throws PssInternalException
	{
		// The same parameter name chosen for the scope picks the server whose ports are compared.
		String collectorServerName = getParameters().getParameterValue(getServerParameterName(getSetupProcess()), true);

		PortsData usedPorts = new PortsData();
		
		// get all instances in server
		DbProxy dbProxy = getSetupProcess().getProxy();
		
		DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, collectorServerName, false, true);
		// Ports from every instance on that server are merged into one set of used ports.
		for (DbInstance dbInstance:dbServer.getInstances(false))
			addInstancePorts(usedPorts, dbInstance);

		// instanceId defaults to 0 when not set
		Integer instanceId = getParameters().getParameterValueAsIntegerWithDefault("instance-id", 0);
		// The cast assumes the process is an app-tier process; the result is the set of ports this
		// setup would open.
		PortsData newPorts = ComponentInstallationTypeInsightNetwork.getPortsForSetupProcess((SetupProcessAppTier) getSetupProcess(), instanceId);
		if (newPorts == null)
			return;	// no ports to validate

		newPorts.validate(usedPorts);	// Throws error in case of conflict		
	}
	
	/**
	 * Instances without network ports add nothing; the others merge their ports into the shared
	 * usedPorts.
	 */
	private void addInstancePorts(PortsData usedPorts, DbInstance dbInstance) throws PssInternalException
	{
		PortsData ports = ComponentInstallationTypeInsightNetwork.getPortsForInstalledInstance(dbInstance);
		
		if (ports == null)
			return;	// this instance does not have ports for open network
		
		usedPorts.addPorts(ports);
	}
}
