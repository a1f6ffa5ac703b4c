package com.sydalia.infra.agents.core.response;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.agents.core.request.AgentRequest;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.resource.ScriptInputStreamFilter;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Base for parsing one agent reply. Subclasses read the reply stream in analyzeResponse() and
 * write their result in addResultXml(). Call sendAndAnalyze() before toXml(), since toXml() reads
 * the agent key.
 */
public abstract class AgentResponse
{
	public static int ERROR_CODE_WRAPPER = 11509;
	public static String RESPONSE = "agent-response";
	
	private AgentBase m_agent;
	private AgentRequest m_request;
	private Element m_originalRequest; // the original request from the user - may be null
	private ScriptInputStreamFilter m_reader; // used in analyzeResponse()
	private Throwable m_error; // the error of the request - if not null, all the rest is not valid
	
	public void sendAndAnalyze(AgentBase agent, AgentRequest request,
							   Element originalRequest, String alternateAgentResponse) throws PssInternalException
	{
		// Cleared first so an error from an earlier call on this object is not reported again.
		m_error = null;
		m_agent = agent;
		// A null agent is thrown to the caller, not stored in m_error, because it happens before
		// the try block.
		if (m_agent == null)
		{
			throw new InfraException(null, "agent is null");
		}
		m_request = request;
		m_originalRequest = originalRequest;

		// on exception - Catch it and mark the error
		try
		{
			// verify that all parameters are permitted by user
			request.verifyPermissions(originalRequest, m_agent);

			// Any failure from here on is kept in m_error and surfaces later through toXml() or
			// getResultError(), not as a thrown exception.
			sendRequestToAgent(request, alternateAgentResponse);
			
			if (analyzeResponseWrapper()) // if the wrapper indicates retry and needed
			{
				// retry once more
				sendRequestToAgent(request, alternateAgentResponse);
				analyzeResponseWrapper();
			}
		}
		catch (Throwable e)
		{
			m_error = e;
		}
	}
	
	/**
	 * Returns true only when the exception code is -1. In that case the error number, parameters
	 * and "operation" are replaced. Otherwise the exception is left unchanged.
	 */
	public static boolean wrapWithGenrealError(InfraException agentException, Parameters parameters, AgentRequest request)
																				throws PssInternalException
	{
		int errorCode = agentException.getUiMessage().getCode();

		if (errorCode != -1)
		{
			return false; // not general error
		}

		// it is general error -> switch
		agentException.setErrorNumber(11502);
		agentException.setParameters(parameters);
		String description = request.getRequestDescription();
		agentException.setParameter("operation", description);

		return true;
	}

	// return
	// true - if need to retry from the start
	// false - analyzing the response was ok
	// on a failed analysis the error is wrapped and thrown
	private boolean analyzeResponseWrapper() throws PssInternalException
	{
		try
		{
			analyzeResponse(); // do the analyze (implemented in child objects)
			return false;
		}
		catch (PssInternalException e)
		{
			// Every analysis failure is rethrown as this wrapper, carrying the agent's resource
			// parameters and the request description.
			InfraException agentException = new InfraException(e, "error in agent response");
			if (!wrapWithGenrealError(agentException, m_agent.getResourceParameters(), m_request))
			{
				// For a code other than -1, the original code and its text are kept as parameters
				// under the wrapper error number.
				int originalCode = e.getUiMessage().getCode();
				
				// Falls back to the default language when the agent has no agents object.
				UiLanguage language = UiLanguage.DEFAULT; 
				if(m_agent.getAgents()!=null)
				{
						language = m_agent.getAgents().getLanguage();
				}
				String originalDescription = e.getUiMessage().getText(language, false);
				agentException.setErrorNumber(ERROR_CODE_WRAPPER);
				agentException.setParameters(m_agent.getResourceParameters());
				agentException.setParameter("code", originalCode);
				agentException.setParameter("message", originalDescription);
				String description = m_request.getRequestDescription();
				agentException.setParameter("operation", description);
			}
			// Default log resource. It is replaced by the original exception's log resource only
			// when log data already exists.
			String logResource = "1001600";
			if (agentException.logDataExists()) // if log id was (task itself set the ui - for example ivp)
			{
				logResource = e.getLogResource(); // use the same log id as original e
			}
			agentException.setLogData(logResource, new Object[] { m_agent.getProductCode(),
					m_agent.getInstallationCode(),m_agent.getServerName(),
					m_request.getRequestDescription() });
			
			// write the exception data to agent log
			agentException.addLogAdditionalParameter(m_reader.getAccumulatedStreamData());
			throw agentException;
		}
	}

	// analyze the response - return task status to user
	protected abstract void analyzeResponse() throws PssInternalException;

	// convert the method result data to xml to return to user
	public Element toXml(boolean convertErrorToResource) throws PssInternalException
	{
		return toXml(convertErrorToResource, false);
	}

	public Element toXml(boolean convertErrorToResource, boolean translateKey) throws PssInternalException
	{
		Element response = new Element(RESPONSE);
		Element key = new Element("AGENT_KEY");
		key.setText(m_agent.getKey(translateKey));
		response.addContent(key);
		// On error, the last cached status of this agent is still appended, so the caller sees the
		// error together with the last known status.
		if (m_error != null)
		{
			Element error = ExceptionHandler.logAndReturnXmlError(m_error, AgentsLogger.getLogger());
			if (convertErrorToResource) // error and need to return in resource format
			{
				// The error element is renamed to "resource" when the caller asks for that format.
				error.setName("resource");
			}
			response.addContent(error);
			
			AgentResponseStatus status = AgentResponseStatus.getCachedAgentStatus(getAgent());
    		if (status != null)
    		{
    			status.addResultXml(response);
    		}
		}
		else
		{
			addResultXml(response);
		}
		return response;
	}

	public abstract void addResultXml(Element response) throws PssInternalException;

	// send the request to the agent and get the result steam
	// if the stream is bad - exception
	private void sendRequestToAgent(AgentRequest request, String alternateAgentResponse) throws PssInternalException
	{
		InputStream agentResult = null;

		// A non-null alternateAgentResponse is used as the reply text in place of contacting the
		// agent.
		if (alternateAgentResponse == null)
		{
			agentResult = m_agent.prepareAndSendRequest(request);
		}
		else
		{
			EnhancedString xmlFile = new EnhancedString(alternateAgentResponse);
			agentResult = xmlFile.getInputStream();
		}
		// Each send replaces the reader, so a second send reads a fresh stream.
		m_reader = new ScriptInputStreamFilter(agentResult);
	}

	protected ScriptInputStreamFilter getReader()
	{
		return m_reader;
	}

	protected AgentBase getAgent()
	{
		return m_agent;
	}

	// get the original request from the user
	// it may be null if the caller did not provide it
	protected Element getOriginalRequest()
	{
		return m_originalRequest;
	}

	// read a single line from the response steam
	// if it is bad - exception
	protected String readLine() throws PssInternalException
	{
		try
		{
			String line = m_reader.readLine();
			// A null line means the reply has ended. It is returned to the caller, not treated as
			// an error.
			if (line != null) // it is null only when the stream ends
			{
				AgentsLogger.getLogger().finer("line from agent (" + m_agent.getAgentDescription() + ") is:\n" + line);
			}
			return line;
		}
		catch (PssInternalException e)
		{
			throw new InfraException(e, "error reading line from agent response");
		}
	}
	
	public Throwable getResultError()
	{
		return m_error;
	}
}
