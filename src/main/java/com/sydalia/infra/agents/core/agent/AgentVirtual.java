/*
 * Builds an agent from a server, product code and installation code, with a key and an optional
 * instance name given by the caller. The constructor fills the Parameters that initializeAgent
 * receives, with a Windows flavor and OS, installation id "0", USE_IVP "F" and proxy alias "none".
 * Requests are addressed to the server by id, and INSTANCE_NAME is added to prepared agent
 * requests when it is set. IVP insert and delete do nothing, and action items are always empty.
 * AbstractRemoteIvpAnalyzer casts its agent to this type.
 */
package com.sydalia.infra.agents.core.agent;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.request.AgentRequest;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessages;

import org.jdom.Element;

public class AgentVirtual extends AgentWithStatus
{
	//
	//	AGENT ITEMS
	//
	
	private DbServer m_server;
	
	private String m_instanceName;
	
	private String m_key;

	//
	//	CONSTRUCTOR
	//
	
	public AgentVirtual(Agents agents, DbServer s, ProductCode productCode, InstallationCode installationCode, String instanceName, String key) throws PssInternalException
	{
		m_key = key;
		m_instanceName = instanceName;

		m_server = s;
		
		// The proxy id comes from the server's own proxy, while the alias is the fixed "none".
		Parameters parameters = new Parameters();
		parameters.setParameter("SERVER_NAME", m_server.getName());
		parameters.setParameter("SERVER_ID", m_server.getId());
		parameters.setParameter("PRODUCT_CODE", productCode);
		parameters.setParameter("PRODUCT_FOLDER", productCode.getProductFolder());
		parameters.setParameter("SERVER_PLATFORM_FLAVOR", new OsFlavorWindows());
		parameters.setParameter("SERVER_PLATFORM_OS", new OsTypeWindows());
		parameters.setParameter("INSTALLATION_CODE", installationCode);
		parameters.setParameter("INSTALLATION_ID", "0");
		parameters.setParameter("USE_IVP", "F");
		parameters.setParameter("PROXY_ALIAS", "none");
		parameters.setParameter("PROXY_ID", s.getProxy().getId());
		
		initializeAgent(agents, parameters, null);
	}

	//
	//  AGENT DATA
	//

	@Override
	public String getKey(boolean translate)
	{
		// translate is ignored. The status cache in AgentResponseStatus keys on this exact string,
		// prefixed by the main-thread flag.
		return m_key;
	}

	@Override
	protected ClientRequestor getRequestor(String msgCode, Integer serverId) throws PssInternalException
	{
		// The serverId argument is ignored. Every request goes to this agent's server, using the
		// same "/server_id/" path form as ServerAgents.
		ClientRequestor requestor = new ClientRequestor(msgCode, "/server_id/" + m_server.getId());
	
		return requestor;
	}

	@Override
	public String getAgentDescription() throws PssInternalException
	{
		// A base description "X" becomes "VIRTUAL X".
		return "VIRTUAL " + super.getAgentDescription();
	}

	@Override
	public Element prepareAgentRequest(AgentRequest agentRequest) throws PssInternalException
	{	
		Element m_dataXsd = super.prepareAgentRequest(agentRequest);
		// Without an instance name, the base element is returned unchanged.
		if (m_instanceName != null)
			m_dataXsd.addContent(new org.jdom.Element("INSTANCE_NAME").setText(m_instanceName));
		
		return m_dataXsd;
	}

	@Override
	public ActionItems getActionItems() throws PssInternalException
	{
		// Each call returns a new, empty collection.
		return new ActionItems();
	}
	
	
	@Override
	public void deleteIvp() throws PssInternalException
	{
		//NOT SUPPORTED
	}
	
	@Override
	public void insertIvp(UiMessages messages) throws PssInternalException
	{
		//NOT SUPPORTED
	}
	
	@Override
	public String getDisplayEnvironments()
	{
		return "";
	}
	
	@Override
	public DbServer getServer()
	{
		return m_server;
	}

	@Override
	public String getDisplayInstanceName() {
		// This is null when the agent was built without an instance name.
		return m_instanceName;
	}
}
