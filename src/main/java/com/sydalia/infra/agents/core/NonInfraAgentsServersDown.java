package com.sydalia.infra.agents.core;

import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.agents.AgentStatus;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The purpose of this class is to remember what non infra servers are down, and to decide
 * what message to display for agents of these servers in start/stop operations; 
 *
 */
public class NonInfraAgentsServersDown {
	private LinkedList<AgentWithStatus> m_agents = new LinkedList<AgentWithStatus>();
	private String m_command;
	private HashMap<Integer, String> m_serversDown;
	
	/* is the servers status checked already */
	private boolean m_statusChecked;
	
	/**
	 * Constructor 
	 * @param agents the target agents
	 * @param command start/stop command
	 */
	public NonInfraAgentsServersDown(LinkedList<AgentWithStatus> agents, String command) {
		// The agents are copied, so AgentsGroups removing agents from the caller's list does not
		// change this set.
		m_agents.addAll(agents);
		m_command = command;
		m_statusChecked = false;		
	}

	/**
	 * Check the server status (and the first agent in the group list), and notify the user if a non infra server is down
	 * @param guiApi 
	 * @param group the next group of agents to handle
	 * 
	 * @throws PssInternalException 
	 */
	public void checkServersStatus(GuiApiProgress guiApi, LinkedList<AgentsGroupItem> group) throws PssInternalException {
		
		// On stop, or any command other than start, the check runs on the first call whatever the
		// group holds.
		if (m_statusChecked)
			return;
		
		/* on start, the check waits for the first non infra group */
		if (m_command.equals("start")) {
			// if no agents in the list, nothing to check yet
			if (group.size() == 0)
				return;
			
			// if first agent in group is infra, skip the check for now
			if (group.getFirst().getAgent().getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE)) 
				return;
		}
		
		// Until this runs m_serversDown is null, which getAlternateResponse treats as no server
		// down.
		loadNonInfraAgentsServersDown();
		
		notifyErrorForServersDown(guiApi);
		
		// the check is done only once
		m_statusChecked = true;
	}



	/**
	 * Notify the user on the list of non infra servers that are down, if we are in gui mode and if there is at 
	 * least one 
	 * 
	 * @param guiApi
	 * @throws PssInternalException 
	 */
	private void notifyErrorForServersDown(GuiApiProgress guiApi) throws PssInternalException {
		
		// Outside GUI mode nothing is shown, but the down servers stay recorded for
		// getAlternateResponse.
		if (!(GuiApiProgress.isGuiMode(guiApi)))
			return;

		if (m_serversDown.size() == 0)
			return;
		
		// at least one server is down
		InfraException e = new InfraException(null, "servers down");
		e.setErrorNumber(11508);
		// The names go through a set, so two down servers with the same name are listed once.
		e.setParameter("servers", new EnhancedSet<String>(m_serversDown.values()).toNiceString()); 

		UiButtons buttons = new UiButtons();
		buttons.add(ButtonType.OK);
		
		NotifyRequestMessageNotification request = new NotifyRequestMessageNotification(buttons, e.getUiMessage());
		guiApi.signalUserAction(request, e);		
	}


	private void loadNonInfraAgentsServersDown() throws PssInternalException {
		m_serversDown = new HashMap<Integer, String>();
		
		for (Iterator<AgentWithStatus> agentIterator = m_agents.iterator(); agentIterator.hasNext();) {
			AgentBase agent = agentIterator.next();
			if (!(agent.getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE))) {
				// The map is keyed by server id, so each server is checked once however many of
				// its agents are listed.
				m_serversDown.put(agent.getServerId(), agent.getServerName());
			}
		}
		
		// keep only the servers whose agent does not answer
		for (Iterator<Integer> serversIterator = m_serversDown.keySet().iterator(); serversIterator.hasNext();) {
			int serverId = serversIterator.next();
			// Removing through the key set iterator removes the whole map entry, leaving only
			// servers whose agent did not answer.
			if (new Verifier().isAgentUp("/server_id/"+serverId))
				serversIterator.remove();
		}// for			
	}
	
	/**
	 * If the server of the given agent is down return the alternate response, otherwise return null. for that the
	 * agent must be non-infra. The alternate response reports success with an unknown status.
	 *  
	 * @param agent the agent to check
	 * @return
	 */
	public String getAlternateResponse(AgentBase agent) {
		// check if we even need to check servers
		if (m_serversDown == null)
			return null;
			
		// if server of agent is up, nothing to do
		if (!m_serversDown.containsKey(agent.getServerId()))
			return null;
		
		// the agents server is down, see if this agent is not of infra
		if (agent.getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE)) 
			return null;

		// this is a non-infra agent and its server is down, so return the unknown status 
		return  "+SUCCESS" + "\n" +
				"+" + AgentStatus.UNKNOWN.getCode() +"\n";
	}
	
}
