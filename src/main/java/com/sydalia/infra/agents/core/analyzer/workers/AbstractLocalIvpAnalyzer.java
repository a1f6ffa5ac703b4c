package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.analyzer.AnalyzerSettings;

/**
 * An IVP check that runs in the main server's JVM, on the data the main server holds.
 */
public abstract class AbstractLocalIvpAnalyzer extends AbstractIvpAnalyzer
{
	private AgentWithStatus m_agent;

	@Override
	public void initialize(AgentWithStatus agent, AnalyzerSettings settings, boolean isFromRemote)
	{
		super.initialize(agent, settings, isFromRemote);
		m_agent = agent;
	}

	protected AgentWithStatus getAgent()
	{
		return m_agent;
	}
}
