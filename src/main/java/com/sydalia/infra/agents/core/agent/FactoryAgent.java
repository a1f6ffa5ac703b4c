/*
 * Creates the agent for one parameter row and records per-instance agents in a map from instance
 * id to list. produce tests the kinds in a fixed order (I3 focal point, basic listener, per
 * instance, and per server as the default), so a row matching several tests gets the first. It
 * initializes the agent and only then adds it to the map. getKey picks the key format for a row.
 */
package com.sydalia.infra.agents.core.agent;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * NAME: FactoryAgent
 * 
 * FACTORIZATION:
 * 
 * 1. create agent according to parameters 2. handle per instance agents map
 * 
 * ITEMS: parameters - agent row
 */

public class FactoryAgent
{
	public AgentWithStatus produce(HashMap<Integer, LinkedList<AgentPerInstance>> instancesAgents, Agents agents, Parameters parameters, ActionItems actionItems) throws PssInternalException
	{
		AgentPerInstance agentPerInstance = null;
		AgentWithStatus agent;
		
		// create relevant agent
		
		if (AgentI3FocalPoint.isI3FocalPoint(parameters))
		{
			agent = new AgentI3FocalPoint();
		}
		else if (AgentBa.isBasicListener(parameters))
		{
			agent = new AgentBa();
		}
		else if (AgentPerInstance.isPerInstance(parameters))
		{
			agentPerInstance = new AgentPerInstance();
			agent = agentPerInstance;
		}
		else
		{
			agent = new AgentPerServer();
		}
		
		// initialize
		
		agent.initializeAgent(agents, parameters, actionItems);
		
		// agentPerInstance stays null for every other kind, which makes this call return at once.
		updateInstancesAgents(instancesAgents, agentPerInstance);
		
		return agent;
	}

	//  

	/**
	 * when AgentPerInstance, add relevant item to INSTANCE map
	 */
	private void updateInstancesAgents(HashMap<Integer, LinkedList<AgentPerInstance>> instancesAgents, AgentPerInstance agent) throws PssInternalException
	{
		if (agent == null)
			return;
		
		// Lists are created on first use. Nothing checks for duplicates, so producing the same row
		// twice adds it twice.
		LinkedList<AgentPerInstance> agents = instancesAgents.get(agent.getInstanceId());
		if (agents == null)
		{
			agents = new LinkedList<AgentPerInstance>();
			instancesAgents.put(agent.getInstanceId(), agents);
		}
		
		agents.add(agent);
	}
	
	//

	public String getKey(Parameters row) throws PssInternalException
	{
		String result;
		
		// Only per-instance rows get their own key form; I3 focal point and basic listener rows
		// use the AgentBase key, the same as per-server rows.
		if (AgentPerInstance.isPerInstance(row))
		{
			result = AgentPerInstance.getKey(row);
		}
		else
		{
			result = AgentBase.getKey(row);
		}
		
		return result;
	}
}
