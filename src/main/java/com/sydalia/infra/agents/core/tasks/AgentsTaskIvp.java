/*
 * Loads every agent, with no filtering by product or server, and hands the whole list to
 * AgentsController to send the "ivp" request. Returns when handleAgents returns.
 */
package com.sydalia.infra.agents.core.tasks;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.AgentsController;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

public class AgentsTaskIvp extends AgentsTask {

	@Override
	protected String getName() {
		return "ivp";
	}

	@Override
	public void doWork() throws PssInternalException {

		// Load all agents
		Agents agents = new Agents();
		agents.loadAll();

		// all agents are selected
		LinkedList<AgentWithStatus> selected = agents.getList();

		// Run the request
		AgentsController controller = new AgentsController(selected, "ivp", true);
		controller.handleAgents();
	}

}
