/*
 * Abstract base for agents that report a status alongside the fields AgentBase already lists and
 * looks up. The status is read from a cache held by AgentResponseStatus for this agent, with a
 * fresh empty response used when nothing is cached, so callers never get null.
 * updateStatusWithoutSendingRequest runs an already received result through the same status
 * response handling and logs any error. Subclasses must supply the display instance name and
 * environments.
 */
package com.sydalia.infra.agents.core.agent;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.request.AgentRequestStatus;
import com.sydalia.infra.agents.core.response.AgentResponseStatus;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.xml.XmlStreamWriter;

public abstract class AgentWithStatus extends AgentBase
{
	//
	//	STATUS COLUMNS
	//
	
	/**
	 * NAME: STATUS
	 * TYPE: string
	 */
	public static final String STATUS = "STATUS";	
	
	/**
	 * NAME: STATUS_TIME
	 * TYPE: GMT formatted time
	 */
	public static final String STATUS_TIME = "STATUS_TIME";
	
	/**
	 * NAME: STATUS_TIME_LONG
	 * TYPE: long
	 */
	public static final String STATUS_TIME_LONG = "STATUS_TIME_LONG";

	//
	// DISPLAY
	//
	
	public abstract String getDisplayInstanceName();	

	public abstract String getDisplayEnvironments();	
	
	//
	//  STATUS ATTRS
	//
	
	@Override
	protected String listAgentAdditional() throws PssInternalException
	{
		StringBuffer output = new StringBuffer();
		
		// The parent's elements are appended first, so the status elements always follow them in
		// the XML.
		output.append(super.listAgentAdditional());
		
		// getStatus never returns null, so all three status elements are written even before any
		// status has been cached.
		AgentResponseStatus status = getStatus();
		
		output.append(XmlStreamWriter.getXmlElement(STATUS, status.getStatus(), null, false));
		// STATUS_TIME and STATUS_TIME_LONG hold the same time value, one as GMT-formatted text and
		// one as the raw number.
		output.append(XmlStreamWriter.getXmlElement(STATUS_TIME, PsDateFormat.formatGMT(status.getStatusTime()), null, false));
		output.append(XmlStreamWriter.getXmlElement(STATUS_TIME_LONG, status.getStatusTime(), null));
		
		return output.toString();
	}
	
	//
	//  STATUS UPDATE
	//

	/**
	 * get cached agent status, or an empty status when none is cached
	 */
	public AgentResponseStatus getStatus() throws PssInternalException
	{
		AgentResponseStatus agentStatus = AgentResponseStatus.getCachedAgentStatus(this);

		if (agentStatus == null)
		{
			agentStatus = new AgentResponseStatus();
		}
		
		return agentStatus;
	}

	@Override
	public String getFieldValue(String columnName, boolean specialHandleAlerts) throws PssInternalException
	{
		// columnName must not be null, since equals is called on it. Here STATUS_TIME gives the
		// raw number as decimal text, not the GMT form used in the listing.
		if (columnName.equals(STATUS))
			return getStatus().getStatus();
		
		if (columnName.equals(STATUS_TIME))
			return Long.toString(getStatus().getStatusTime());
		
		return super.getFieldValue(columnName, specialHandleAlerts);
	}
	
	/**
	 * update agent status from an already received result, without sending a request
	 */
	public void updateStatusWithoutSendingRequest(String result, long statusTime) throws PssInternalException
	{		
		AgentRequestStatus requestStatus = new AgentRequestStatus();
		AgentResponseStatus agentStatus = new AgentResponseStatus();
		// The given result string is handed straight to sendAndAnalyze together with a new status
		// request.
		agentStatus.sendAndAnalyze(this, requestStatus, null, result);
		// Setting the time after the analysis makes the caller's statusTime the value left on the
		// response.
		agentStatus.setStatusTime(statusTime);
		
		Throwable exception = agentStatus.getResultError();
		// An error is only logged: it is not thrown, and the returned XML error is dropped, so the
		// caller gets no sign of failure.
		if (exception != null)
		{
			ExceptionHandler.logAndReturnXmlError(exception, AgentsLogger.getLogger());
		}
	}	
}
