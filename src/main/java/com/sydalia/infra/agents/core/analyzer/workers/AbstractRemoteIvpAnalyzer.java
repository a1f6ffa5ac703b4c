package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.core.agent.AgentVirtual;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.analyzer.AnalyzerSettings;
import com.sydalia.shared.exception.PssInternalException;

/**
 * An IVP check that runs on the agent's own server: the main server only sends it there (the
 * ivp-analyzer request), where the agent is rebuilt as an AgentVirtual and the check analyzes the
 * local machine.
 */
public abstract class AbstractRemoteIvpAnalyzer extends AbstractIvpAnalyzer
{
	private AgentWithStatus m_agent;

	public abstract void analyzeOnLocalMachine() throws PssInternalException;

	@Override
	public void initialize(AgentWithStatus agent, AnalyzerSettings settings, boolean isFromRemote)
	{
		super.initialize(agent, settings, isFromRemote);
		m_agent = agent;
	}

	/**
	 * On the agent's server the JVM running the check is the local one.
	 */
	@Override
	protected void analyzeOnMain() throws PssInternalException
	{
		analyzeOnLocalMachine();
	}

	protected AgentVirtual getAgent()
	{
		return (AgentVirtual) m_agent;
	}
}
