package com.sydalia.infra.agents.core.response;

import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.agents.AgentStatus;
import com.sydalia.shared.util.streams.resource.ResourceStream;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlFlat;

import java.util.Hashtable;

import org.jdom.Element;

// this class represents a status of an agent.
public class AgentResponseStatus extends AgentResponseSuccessIndication
{
	/**
	 * Last status of one agent. The latest instance per agent and thread kind is kept in a static
	 * cache that other responses read.
	 */
	public static final long NO_STATUS_TIME = 0; // used when no status was requested yet.

	private AgentStatus m_status = AgentStatus.UNKNOWN; // not know yet
	private long m_statusTime = NO_STATUS_TIME; 
	private UiMessage m_diagnostic; // only for fault and broken, the diagnostic message
	
	// cache of the last status of each agent, keyed by main thread flag and agent key.
	private static Hashtable<String, AgentResponseStatus> m_agentsStatusCache = new Hashtable<String, AgentResponseStatus>();

	@Override
	public void addResultXml(Element response) throws PssInternalException
	{
		response.addContent(new Element("STATUS").setText(getStatus()));
		String time = "";
		// STATUS_TIME is empty until a status was read. STATUS_TIME_LONG is always written, as "0"
		// when there is none.
		if(m_statusTime != NO_STATUS_TIME)
		{
			time = PsDateFormat.formatGMT(m_statusTime);
		}
		response.addContent(new Element("STATUS_TIME").setText(time));
		response.addContent(new Element("STATUS_TIME_LONG").setText(Long.toString(m_statusTime)));
	}
	
	public static String getStatus(Element response) throws PssInternalException
	{
		// Reads the status from a document built by toXml(), under agent-response/STATUS.
		return new XmlFlat(response).getElementText(AgentResponse.RESPONSE + "/" + "STATUS");
	}

	@Override
	protected void analyzeResponse() throws PssInternalException
	{
		boolean success = isSuccess();
		// The status line is read even on FAIL, so the status is cached before
		// handleFailFromAgent() throws.
		readStatus(success);
		if(!success)
		{
			handleFailFromAgent();
		}
	}

	private void readStatus(boolean success) throws PssInternalException
	{
		String status = readLine(); // read the status
		// A reply holding only SUCCESS/FAIL ends here with an exception, and nothing is cached.
		if (status == null) // the agent does not provide status
		{
			throw new InfraException(null, "missing status on agent response. Status should be one of (+START, +STOP, etc.)");
		}
		m_status = AgentStatus.produce(status);
		// A diagnostic follows only on SUCCESS with FAULT or BROKEN. It may be absent, in which
		// case m_diagnostic is what readResource() returns.
		if (success && (AgentStatus.FAULT == m_status || AgentStatus.BROKEN == m_status))
		{
			readDiagnostic();
		}
		
		saveStatusCacheNow();
	}
	
	private void readDiagnostic() throws PssInternalException
	{
		ResourceStream resourceStream = new ResourceStream(getReader());
		resourceStream.setMustProvideResource(false); // the diagnostic is optional
		m_diagnostic = resourceStream.readResource();
	}

	private void saveStatusCacheNow() throws PssInternalException
	{
		boolean isMainThread = MainThread.isMainThread();
		// The time is stamped together with caching, so a cached status always has a non-zero
		// time.
		m_statusTime = System.currentTimeMillis(); // ask for the time only when we really have status
		m_agentsStatusCache.put(isMainThread + getAgent().getKey(false), this);
	}

	// the agent returned FAIL - read its message and throw it
	private void handleFailFromAgent() throws PssInternalException
	{
		// On FAIL, the next resource in the stream is the agent's message. It becomes the thrown
		// error.
		UiMessage uiMessage = new ResourceStream(getReader()).readResource();
		InfraException exception = new InfraException(uiMessage);
		exception.setLogData("1001606", null);
		throw exception;
	}

	// return m_agentsStatusCache for specific agent.
	public static AgentResponseStatus getCachedAgentStatus(AgentBase agent)throws PssInternalException
	{
		boolean isMainThread = MainThread.isMainThread();
		return m_agentsStatusCache.get(isMainThread + agent.getKey(false));
	}

    public String getStatus()
	{
	       return m_status.getCode();
	}
    
    public UiMessage getDiagnostic()
    {
    	return m_diagnostic;
    }
    
    public AgentStatus getAgentStatus()
    {
    	return m_status;
    }
    
    public long getStatusTime()
    {
    	return m_statusTime;
    }
    
	public void setStatusTime(long time)
    {
    	m_statusTime = time;
    }
	
	public void setStatus(AgentStatus status)
	{
		m_status = status;
	}
}
