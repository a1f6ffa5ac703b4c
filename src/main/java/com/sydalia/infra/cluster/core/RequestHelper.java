/*
 * Gives cluster requests the context of their GUI session. Instance methods find the app-tier
 * setup process and read the cluster name, technology and proxy from it; getDbCluster combines all
 * three to load the cluster record. A Cluster stored in the session overrides the proxy lookup.
 * The static methods use only the request.
 */
package com.sydalia.infra.cluster.core;

import com.sydalia.infra.cluster.core.instances.Cluster;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * This class contains helper functions for cluster requests, to obtain informative
 * data from the gui session, etc.
 */
public class RequestHelper {
	/**
	 * Session key written by saveProcess and read first by getProcess.
	 */
	private static final String PROCESS = "helper_saved_process";
	private Session m_session;
	
	public RequestHelper(Element request) throws PssInternalException {
		m_session = GuiApi.getSession(request);
	}
	
	public RequestHelper(Session session) throws PssInternalException {
		m_session = session;
	}
	
	private SetupProcessAppTier getProcess() throws PssInternalException {
		// Only SetupProcessAppTier objects may be saved under PROCESS, since any other
		// SetupProcess fails this cast.
		SetupProcessAppTier process = (SetupProcessAppTier) m_session.getSessionObject(PROCESS, false);
		if(process != null) {
			return process;
		}
		
		SetupProcesses processes = SetupProcesses.load(m_session, false);
		// With nothing cached, the first app-tier process in the loaded list is used and any later
		// ones are ignored.
		for(SetupProcess p : processes.getProcesses()) {
			if(p instanceof SetupProcessAppTier) {
				return (SetupProcessAppTier)p;
			}
		}
		throw new InfraException(null, "missing apptier process");
	}
	
	/**
	 * Returns the proxy of the session's cluster if there is one, otherwise the proxy of the
	 * process environment, or of the process itself when no environment is set.
	 */
	public DbProxy getProxy() throws PssInternalException {
		// When the session holds a Cluster, no process is needed for the proxy.
		Cluster cluster = (Cluster) m_session.getSessionObject(Cluster.class, false);
		if (cluster != null) return cluster.getProxy();

		SetupProcessAppTier process = getProcess();
		String envname = process.getParameters().getParameterValue("environment-name", false);		
		if (envname != null) {
			return DbEnvironment.loadSystemEnvironmentByName(envname, true).getProxy();
		} else {
			return process.getProxy();
		}
	}
	
	public String getClusterName() throws PssInternalException {
		SetupProcessAppTier process = getProcess();
		return process.getParameters().getParameterValue("cluster-name", true);
	}
	
	public TechnologyCode getTechnologyCode() throws PssInternalException {
		return getProcess().getInstanceTechnology();
	}
	
	
	public static LinkedList<Integer> getInstances(Element request) throws PssInternalException {
		LinkedList<Integer> instanceIds = new LinkedList<Integer>();
		// Every instance-id child is parsed in document order and duplicates are kept. No children
		// gives an empty list, and non-numeric text throws NumberFormatException.
		for(Element instance : XMLUtility.getChildren(request, "instance-id")) {
			int instanceId = Integer.parseInt(instance.getText());
			instanceIds.add(instanceId);
		}
		return instanceIds;
	}
	
	/**
	 * Checks that the logged-in user has permission to execute administrative operations
	 * on the Oracle technology resource.
	 */
	public static void verifyPermissions(Element request) throws PssInternalException {
		User user = RequestsCommonData.getUserLoggedIn(request);
		user.verifyPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeTechnology.getInstance().getResourceById(RegisteredProductOracle.TECHNOLOGY_ORACLE));
	}
	
	public DbCluster getDbCluster() throws PssInternalException {
		// getTechnologyCode and getClusterName always resolve the process, so this fails without
		// an app-tier process even when a session Cluster supplies the proxy.
		return DbCluster.loadByProxyTechnologyAndName(getProxy(), getTechnologyCode(), getClusterName(), true);
	}
	
	public void saveProcess(SetupProcess process) throws PssInternalException {
		// Later helpers built on the same session reuse this process instead of loading the
		// session's processes.
		m_session.setSessionObject(PROCESS, process);
	}
}
