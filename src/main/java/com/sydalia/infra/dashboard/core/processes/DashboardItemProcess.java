/*
 * Turns one cached process row into a dashboard item. The constructor works out which instance the
 * process concerns: a proxy instance with its own criticality, an environment known only by its
 * main instance id, or no instance at all. The last two cases get MEDIUM criticality and localized
 * "all servers"/"all instances" labels. loadProblem reports, in order of priority, a stopped PW
 * agent on the proxy, a failed status, and a load that returned no rows, using the shared Agents
 * list. hasPermission decides visibility either by instance or by technology.
 */
package com.sydalia.infra.dashboard.core.processes;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.response.AgentResponseStatus;
import com.sydalia.infra.dashboard.core.DashboardDetailType;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.infra.dashboard.core.DashboardProblem;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.agents.AgentStatus;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.HashMap;

public class DashboardItemProcess extends DashboardItemBase
	{
	private String m_technology;
	private String m_instanceName;
	private String m_serverName;
	private Criticality m_criticality;
	private String m_process;
	private ProductCode m_product;
	private Integer m_status;
	private int m_jobGroupID;
	private int m_processID;
	private int m_instanceIdInProxy;
	private int m_instanceIdInMain;
	private String m_timestamp;
	private Integer m_rows;
	private boolean m_reportNoLoad;
	private Agents m_allAgents;
	private boolean m_isEnvironment = false;
	
	public DashboardItemProcess (UiLanguage language, HashMap<String,String> row, boolean reportNoLoad, Agents allAgents) throws PssInternalException
		{
		// Numeric columns are parsed with Integer.valueOf. A missing or non-numeric PROXY_ID,
		// PROCESS_ID, JOB_GROUP_ID, INSTANCE_ID_PROXY, INSTANCE_ID_MAIN, STATUS or MAX_ROWS makes
		// construction fail.
		super (language, row.get("PROXY_ALIAS"), Integer.valueOf(row.get("PROXY_ID")), DashboardDetailType.PROCESS);
		m_processID = Integer.valueOf(row.get("PROCESS_ID"));
		m_jobGroupID = Integer.valueOf(row.get("JOB_GROUP_ID"));
		m_technology = row.get("TECHNOLOGY");
		m_instanceIdInProxy = Integer.valueOf(row.get("INSTANCE_ID_PROXY"));
		// A proxy instance id of 0 means the process has no instance on the proxy.
		// INSTANCE_CRITICALITY is read only when this id is non-zero.
		if (m_instanceIdInProxy != 0)
			{
			m_instanceIdInMain = Integer.valueOf(row.get("INSTANCE_ID_MAIN"));
			m_instanceName = row.get("INSTANCE_NAME");
			m_serverName = row.get("SERVER_NAME");
			int iCriticality = Integer.valueOf(row.get("INSTANCE_CRITICALITY"));
			m_criticality = Criticality.produce (iCriticality);
			}
		else
			{
			m_instanceIdInMain = Integer.valueOf(row.get("INSTANCE_ID_MAIN"));
			// no proxy instance but a main instance: the process belongs to an environment
			if (m_instanceIdInMain != 0)
				{
				m_isEnvironment = true;
				// Copying the main id into the proxy id makes later checks on m_instanceIdInProxy
				// treat the environment as an instance: the no-load test and the instanceID
				// parameter both see it. m_isEnvironment still routes hasPermission to the
				// technology check.
				m_instanceIdInProxy = m_instanceIdInMain;
				m_criticality = Criticality.MEDIUM;
				m_instanceName = row.get("INSTANCE_NAME");
				m_serverName = new UiMessage (17987, "all servers").getTextSafe(getLanguage());
				}
			else
				{
				m_criticality = Criticality.MEDIUM;
				m_instanceName = new UiMessage (17988, "all instances").getTextSafe(getLanguage());
				m_serverName = new UiMessage (17987, "all servers").getTextSafe(getLanguage());
				}
			}
		String product = row.get("PRODUCT");
		m_product = RegisteredProducts.getInstance().produceProduct(product);
		m_process = row.get("PROCESS");
		m_status = Integer.valueOf(row.get("STATUS"));
		m_rows = Integer.valueOf(row.get("MAX_ROWS"));
		m_timestamp = row.get("LAST_RUN");
		m_reportNoLoad = reportNoLoad;
		m_allAgents = allAgents;
		}

	@Override
	public Parameters getParameters (Object configuration) throws PssInternalException
		{
		Parameters parameters = super.getParameters(configuration);
		parameters.setParameter("processID", m_processID);
		parameters.setParameter("instanceID", m_instanceIdInProxy);
		parameters.setParameter("instanceName", m_instanceName);
		parameters.setParameter("serverName", m_serverName);
		parameters.setParameter("product", m_product.getResourceText(getLanguage()));
		parameters.setParameter("process", m_process);
		parameters.setParameter("jobGroupID", m_jobGroupID);
		parameters.setParameter("timestamp", m_timestamp);	
		return parameters;
		}

	@Override
	protected String loadCategory () throws PssInternalException
		{
		String technologyName;
		// An empty technology uses message 17980 in place of a registered technology name. A null
		// technology would throw here.
		if (m_technology.length() == 0)
			technologyName = new UiMessage (17980).getText (getLanguage(),false);
		else
			{
			TechnologyCode technologyCode = RegisteredProducts.getInstance ().produceTechnologyDynamic (m_technology);
			technologyName = technologyCode.getResourceTextSafe(getLanguage());
			}
		
		return technologyName + " - " + new UiMessage (17983, "processes").getText(getLanguage(), false);
		}
	
	@Override
	protected Criticality loadCriticality () throws PssInternalException
		{
		return m_criticality;
		}
	
	@Override
	protected DashboardProblem loadProblem () throws PssInternalException
		{
		DashboardProblem problem;
		// Order matters. A stopped PW agent hides a failed status, and the no-load test runs only
		// when the status is not 1.
		if (isPWStopped())
			problem = DashboardProblem.PROCESS_PW_DOWN;
		else if (m_status == 1)
			problem = DashboardProblem.PROCESS_FAILED;
		else 
			{
			problem = DashboardProblem.COMPONENT_OK;

			// Example: a LOAD process with MAX_ROWS 0 on proxy instance 12, with reportNoLoad true
			// and no stopped agent related to its main instance, gives PROCESS_NO_LOAD. The same
			// row with reportNoLoad false stays COMPONENT_OK. Rows with no instance never report a
			// missing load.
			if (
					(
							m_process.equals("LOAD") || 
							m_process.equals("J2EE_LOAD") || 
							m_process.equals("SMART_LINK_LOAD")
					)
					&&
					(
							(m_rows == 0) &&
							(m_instanceIdInProxy != 0) &&
							(m_reportNoLoad) &&
							(!isRelatedAgentStopped())
					)
				)
					problem = DashboardProblem.PROCESS_NO_LOAD;
			}
		
		return problem;
		}
	
	private boolean isPWStopped () throws PssInternalException
		{
		Agents agents = m_allAgents.filterByProxy(getProxyId());
		agents = agents.filterByProduct(RegisteredProductPw.PRODUCT_CODE);
		// Only a single match counts. Zero or several PW agents on the proxy are treated as not
		// stopped.
		if (agents.getList().size() != 1)
			return false;
		
		AgentWithStatus agentWithStatus = agents.getList().get(0);
		AgentResponseStatus agentResponseStatus = agentWithStatus.getStatus();
		if (agentResponseStatus.getAgentStatus().equals(AgentStatus.STOP))
			return true;
			
		return false;
		}
	
	private boolean isRelatedAgentStopped () throws PssInternalException
		{
		for (AgentWithStatus agent : m_allAgents.getList())
			{
			for (Integer instanceId : agent.getRelatedInstances())
				{
				// The main instance id is compared with each related instance id of every agent.
				// Any stopped agent related to that instance suppresses the no-load problem.
				if (m_instanceIdInMain == instanceId)
					{
					AgentResponseStatus agentResponseStatus = agent.getStatus();
					if (agentResponseStatus.getAgentStatus().equals(AgentStatus.STOP))
						return true;
					}
				}
			}
		return false;
		}
	
	public boolean hasPermission(UserPermissionsManager user) throws PssInternalException
		{
		// Real instances, which excludes environments, are checked with ADMINISTRATE_VIEW on the
		// main instance id. Environments and instance-less processes use a technology check
		// instead, where an empty, "TC" or "PS" technology is checked as "IN".
		if ((m_instanceIdInProxy != 0) && !m_isEnvironment)
			return user.hasPermission(ResourceTypeInstance.getInstance (), m_instanceIdInMain, new Permission[] {UserPermissionsManager.ADMINISTRATE_VIEW});
		else
			{
			String technology = m_technology;
			if (	(m_technology.length() == 0) || 
					m_technology.equals("TC") || 
					m_technology.equals("PS"))
				technology = "IN";
			
			return user.hasPermission(ResourceTypeTechnology.getInstance (), technology, new Permission[] {UserPermissionsManager.ADMINISTRATE_VIEW});
			}
		}
	}
