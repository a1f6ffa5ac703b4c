package com.sydalia.infra.agents.core;

import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.agents.core.request.AgentRequest;
import com.sydalia.infra.agents.core.request.AgentRequestStatus;
import com.sydalia.infra.agents.core.request.FactoryAgentRequest;
import com.sydalia.infra.agents.core.tasks.ServerAgents;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The purpose of this class is to divide the list of given agents into groups, where each group can be start/stop in
 * parallel. The logic of grouping is dependent upon the action (start or stop)
 * <p>
 * When starting the agents, the infra proxy agents are scheduled first, then the INBA agents, then the PW and other
 * focal agents and all other agents. The PU pnt agents come last.
 * <p>
 * When stopping the agents, the other agents and the PU pnt agents are scheduled first, then the focal agents, and
 * the INBA and infra proxy agents last.
 * <p>
 */
public class AgentsGroups {
	/**
	 * The caller's list is consumed: every selection step removes the agents it takes. Agents that
	 * no step matches stay in the caller's list.
	 */
	private LinkedList<? extends AgentBase> m_agents;

	/* the start/stop command */
	private String m_command;

	/*
	 * holding the groups of agents. each group can be handled in parallel, while
	 * groups need to be taken one after the other
	 */
	private LinkedList<LinkedList<AgentsGroupItem>> m_groups = new LinkedList<LinkedList<AgentsGroupItem>>();

	/*
	 * the iterator for the groups
	 */
	private Iterator<LinkedList<AgentsGroupItem>> m_groupsIterator;


	/*
	 * The progress that may be exist in the agents start/stop
	 */
	private GuiApiProgress m_guiApi;

	/*
	 * true if controller use is allowed
	 */
	private boolean m_useController;

	/**
	 * Constructor
	 *
	 * @param agents        the list of all agents to handle, must exist for all servers that
	 *                      are to be handled
	 * @param command       the start/stop command
	 * @param useController true if controller use is allowed
	 * @throws PssInternalException
	 */
	public AgentsGroups(LinkedList<? extends AgentBase> agents, String command, GuiApiProgress guiApi, boolean useController) throws PssInternalException {
		m_agents = agents;
		m_command = command;
		m_guiApi = guiApi;
		m_useController = useController;

		// The iterator is created only after all groups are added. A LinkedList iterator made
		// earlier would fail on the first later add.
		createGroups();

		// create the iterator, will be needed later on
		m_groupsIterator = m_groups.iterator();
	}

	/**
	 * Create the groups to hold at the end of this method
	 *
	 * @throws PssInternalException
	 */
	private void createGroups() throws PssInternalException {
		// The comparison is case sensitive, so "Start" or "STOP" falls through to addAll and
		// produces a single group. A null command throws here.
		if (m_command.equals("start")) {
			// start: first proxies, then all the rest
			addProxies();
			// Order matters because each step removes what it takes. addFocals leaves the FP
			// agents of proxies and PW to their own steps.
			addBasicAgents();
			addPw();
			addFocals();
			addAllOthers();
			// pu is always last
			addAlertPoints();
		} else if (m_command.equals("stop")) {
			// stop: first all the rest, then focals, then basic, then proxies
			addAllOthers();
			// addAllOthers can run first on stop because it never takes INBA, PUPNT or FP agents,
			// so the later steps still find theirs.
			addAlertPoints();
			addFocals();
			addPw();
			addBasicAgents();
			addProxies();
		} else {
			// other commands always one after the other
			addAll();
		}
	}

	private void addAll() throws PssInternalException {
		// With no codes and others false, isSelected accepts every agent, so all remaining agents
		// form one group.
		LinkedList<AgentsGroupItem> agents = getAgents(null, null, false);
		addGroup(agents);
	}

	private void addAllOthers() throws PssInternalException {
		LinkedList<AgentsGroupItem> agents = getAgents(null, null, true);
		addGroup(agents);
	}

	private void addAlertPoints() throws PssInternalException {
		LinkedList<AgentsGroupItem> agents = getAgents("PU", "PUPNT", false);
		addGroup(agents);
	}

	private void addFocals() throws PssInternalException {
		LinkedList<AgentsGroupItem> agents = new LinkedList<AgentsGroupItem>();
		for (Iterator<? extends AgentBase> agentIterator = m_agents.iterator(); agentIterator.hasNext(); ) {
			AgentBase agent = agentIterator.next();
			// infra proxy and PW focal agents are taken by their own steps
			if (agent.getInstallationCode().equals("FP") && !agent.getProductCode().equals("IN") && !agent.getProductCode().equals("PW")) {
				agentIterator.remove();
				AgentRequest request = new FactoryAgentRequest().produce(m_command);
				addGroupAgentItem(agents, agent, request, true);
			}
		}
		addGroup(agents);
	}

	private void addPw() throws PssInternalException {
		LinkedList<AgentsGroupItem> selectedAgents = new LinkedList<AgentsGroupItem>();

		for (Iterator<? extends AgentBase> agentIterator = m_agents.iterator(); agentIterator.hasNext(); ) {
			AgentBase agent = agentIterator.next();
			// This matches getAgents("PW", "FP", false). It is kept separate so PW focals form a
			// group of their own, before the other focals.
			if (agent.getInstallationCode().equals("FP") && agent.getProductCode().equals("PW")) {
				// The agent is removed before addGroupAgentItem runs, so an agent skipped there
				// for a down server is dropped from every later group too.
				agentIterator.remove();
				AgentRequest request = new FactoryAgentRequest().produce(m_command);

				// agents take the request since it's their status
				addGroupAgentItem(selectedAgents, agent, request, true);
			}
		}

		addGroup(selectedAgents);
	}
	private void addBasicAgents() throws PssInternalException {
		LinkedList<AgentsGroupItem> agents = getAgents("IN", "INBA", false);
		for (AgentsGroupItem item : agents) {
			LinkedList<AgentsGroupItem> group = new LinkedList<AgentsGroupItem>();
			// pas agents take the request since it's a dynamic one
			addGroupAgentItem(group, item.getAgent(), item.getRequest(), false);
			addGroup(group);
		}
	}

	private void addProxies() throws PssInternalException {
		// each infra proxy agent gets a group of its own,
		// so they are handled one by one
		LinkedList<AgentsGroupItem> agents = getAgents("IN", "FP", false);
		// One group per agent means the proxies run one at a time, never in parallel.
		for (AgentsGroupItem item : agents) {
			LinkedList<AgentsGroupItem> group = new LinkedList<AgentsGroupItem>();
			// pas agents take the request since it's a dynamic one
			addGroupAgentItem(group, item.getAgent(), item.getRequest(), false);
			addGroup(group);
		}
	}

	/**
	 * Add a new group to the existing groups list, if need be.
	 *
	 * @param group the group to add
	 */
	private void addGroup(LinkedList<AgentsGroupItem> group) {
		// Empty groups are not kept, so getNextGroup never returns an empty list.
		if (group.size() > 0) {
			m_groups.add(group);
		}
	}

	private LinkedList<AgentsGroupItem> getAgents(String productCode, String installationCode, boolean others) throws PssInternalException {
		LinkedList<AgentsGroupItem> selectedAgents = new LinkedList<AgentsGroupItem>();
		for (Iterator<? extends AgentBase> agentIterator = m_agents.iterator(); agentIterator.hasNext(); ) {
			AgentBase agent = agentIterator.next();
			if (isSelected(agent, productCode, installationCode, others)) {
				agentIterator.remove();

				AgentRequest request = new FactoryAgentRequest().produce(m_command);
				// agents take the request since it's their status
				addGroupAgentItem(selectedAgents, agent, request, true);
			}
		}

		return selectedAgents;
	}

	private void addGroupAgentItem(LinkedList<AgentsGroupItem> group, AgentBase agent, AgentRequest request, boolean verifyAllowed) throws PssInternalException {
		// With controller use on, agents whose server is not OK get no item at all and are neither
		// run nor queried.
		if (this.m_useController) {
			if (!ServerAgents.isServerOk(agent.getServerId())) {
				// if server is not up, don't run controller
				return;
			}
		}

		if (verifyAllowed) {
			// A disallowed agent still gets an item, but with a status request, so it is queried
			// instead of started or stopped.
			if (!agent.isAllowed(request, m_guiApi, false, null)) {
				request = new AgentRequestStatus();
			}
		}

		AgentsGroupItem item = new AgentsGroupItem(agent, request);
		group.add(item);
	}

	/**
	 * Filter the agents according to match productCode and installationCode
	 *
	 * @param productCode      the product code, if null, the filter is not for product
	 * @param installationCode the installation code, if null, the filter is not for installation
	 * @param others           true if this is another filter, i.e. all the rest
	 * @return
	 */
	private boolean isSelected(AgentBase agent, String productCode, String installationCode, boolean others) {
		// For the others filter the code arguments are ignored. Exclusion is by installation code
		// only.
		if (others) {
			if (agent.getInstallationCode().equals("INBA") || agent.getInstallationCode().equals("PUPNT") || agent.getInstallationCode().equals("FP")) {
				return false;
			}
		} else {
			if (productCode != null) {
				if (!agent.getProductCode().equals(productCode))
					return false;
			}
			if (installationCode != null) {
				if (!agent.getInstallationCode().equals(installationCode))
					return false;
			}
		}

		return true;
	}

	/**
	 * Does the list of groups have additional group, not yet retrieved
	 *
	 * @return
	 */
	public boolean hasMoreGroups() {
		// Call this before getNextGroup. The groups can be walked only once.
		return m_groupsIterator.hasNext();
	}

	/**
	 * Get the next group of agents
	 *
	 * @return
	 */
	public LinkedList<AgentsGroupItem> getNextGroup() {
		// Throws NoSuchElementException once all groups are taken.
		return m_groupsIterator.next();
	}
}
