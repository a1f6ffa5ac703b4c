/*
 * Builds the string key that identifies an agent in Agents, from an installation id alone or an
 * installation id plus an instance id. Each constructor puts the ids into a Parameters object
 * under INSTALLATION_ID and INSTANCE_ID and lets AgentBase or AgentPerInstance derive the key. The
 * key is fixed at construction. getAgent loads every agent and looks one up by that key, and
 * getKeyCreator builds a creator from ids given as strings.
 */
package com.sydalia.shared.util.agents;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.agents.core.agent.AgentPerInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;

public class AgentKeyCreator
{
	/**
	 * Computed once by a constructor and never changed, so getAgentKey and getAgent always use the
	 * same key.
	 */
	private String m_key;
	
	// -------------------------------------------------------------------------------------------------------------------------------------------
	public AgentKeyCreator (final int installationId) throws PssInternalException
	{
		final Parameters parameters = new Parameters();
		parameters.setParameter("INSTALLATION_ID", installationId);
		// Installation-level key, derived by AgentBase from INSTALLATION_ID only.
		m_key = AgentBase.getKey(parameters);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public AgentKeyCreator (final int installationId, final int instanceId) throws PssInternalException
	{
		final Parameters parameters = new Parameters();
		parameters.setParameter("INSTALLATION_ID", installationId);
		parameters.setParameter("INSTANCE_ID", instanceId);
		// Per-instance key, derived by AgentPerInstance from both ids.
		m_key = AgentPerInstance.getKey(parameters);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * @return information for identifying an agent in the Agents.
	 */
	public String getAgentKey ()
	{
		return m_key;
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * @return agent found using defined parameters.
	 * @throws PssInternalException
	 */
	public AgentBase getAgent () throws PssInternalException
	{
		// A new Agents set is loaded on each call, so every call reloads all agents before the
		// lookup.
		final Agents agents = new Agents();
		agents.loadAll();

		return agents.getAgent(m_key, true);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public static AgentKeyCreator getKeyCreator (final String installationId, final String instanceId) throws PssInternalException
	{
		AgentKeyCreator key;
		
		if (instanceId == null)
			key = new AgentKeyCreator(Integer.parseInt(installationId));
		else
			key = new AgentKeyCreator(Integer.parseInt(installationId), Integer.parseInt(instanceId));
			
		return key;
	}

} // end of AgentKeyCreator
