/*
 * An agent tied to a whole server rather than one instance. Its queries carry the instance id as
 * "NULL", its listings include the instance name and environment elements with empty values, and
 * its display instance name and environments are empty strings. This keeps its output in the same
 * shape as AgentPerInstance, whose constants it reuses.
 */
package com.sydalia.infra.agents.core.agent;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlStreamWriter;

public class AgentPerServer extends AgentWithStatus {

	// -------------------------------------------------------------------------------------------------
	@Override
	protected Parameters getAgentQueryParameters() throws PssInternalException {
		Parameters queryParameters = super.getAgentQueryParameters();

		// no instance for a per-server agent
		queryParameters.setParameter(AgentPerInstance.INSTANCE_ID, "NULL");

		return queryParameters;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected String listAgentAdditional() throws PssInternalException {
		// The empty elements give listings the same element set as AgentPerInstance, without any
		// instance data.
		return super.listAgentAdditional()
				+ XmlStreamWriter.getXmlElement(AgentPerInstance.INSTANCE_NAME, "", null, false)
				+ XmlStreamWriter.getXmlElement(AgentPerInstance.ENVIRONMENT_NAME, "", null, false);
	}

	// -------------------------------------------------------------------------------------------------
	@Override
	public String getDisplayEnvironments() {
		return "";
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public String getDisplayInstanceName() {
		return "";
	}
}
