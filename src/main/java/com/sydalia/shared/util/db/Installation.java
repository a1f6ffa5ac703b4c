/*
 * Wraps one installation record, loaded by id in the constructor, and answers two questions about
 * its type: whether it is an agent, and, through AgentBase, whether it is per instance.
 */
package com.sydalia.shared.util.db;

import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.shared.exception.PssInternalException;

public class Installation
{
	//INSTANCE MEMBERS=========================================================

	private DbInstallation m_installation;

	//CONSTRUCTION AND INITIALIZATION==========================================

	public Installation(int installationId)
		throws PssInternalException
	{
		// The record is loaded once here, and both queries read the type of this same loaded
		// object.
		m_installation=DbInstallation.loadById(installationId,true);
	}

	//PUBLIC METHODS===========================================================

	public boolean isAgent()
		throws PssInternalException
	{
		return m_installation.getType().getIsAgent();
	}

	//----------------------------------------------------------

	public boolean isPerInstance()
		throws PssInternalException
	{
		return AgentBase.isPerInstance(m_installation.getType());
	}
}
