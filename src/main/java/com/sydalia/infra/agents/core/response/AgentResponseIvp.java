package com.sydalia.infra.agents.core.response;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.streams.resource.ResourceStream;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;

import org.jdom.Element;

/**
 * Reply to an IVP request: a SUCCESS/FAIL line, then resource messages only on FAIL.
 */
public class AgentResponseIvp extends AgentResponseSuccessIndication
{
	private UiMessages m_messages = new UiMessages();
	private boolean m_isSuccess;
	
	@Override
	public void addResultXml(Element response) throws PssInternalException
	{
		// The status comes from the agent's status cache, not from this reply. It is omitted when
		// no status has been cached for the current thread kind.
		AgentResponseStatus status = AgentResponseStatus.getCachedAgentStatus(getAgent());
		if (status != null)
		{
			status.addResultXml(response);
		}
		if (m_messages.size() > 0)
		{
			Element errors = new Element("IVP_ERRORS");
			errors.addContent(m_messages.toXml());
			response.addContent(errors);
			// The create time is added only when there are messages to report.
			String now = PsDateFormat.formatGMT(System.currentTimeMillis());
			response.addContent(new Element("IVP_CREATE_TIME").setText(now));
		}
	}

	@Override
	protected void analyzeResponse() throws PssInternalException
	{
		// Runs before reading the reply, so pending action items produce a message, and a DB
		// insert, even when the agent reports SUCCESS.
		addActionItems();
		
		m_isSuccess = isSuccess(); // throws if the first line is neither SUCCESS nor FAIL
		if (!m_isSuccess)
		{
			readIvpMessages(); // read the IVP errors into m_messages
		}
		// Always deleted, so a clean IVP clears the errors stored by an earlier one.
		getAgent().deleteIvp(); // delete previous IVP errors from DB
		if (m_messages.size() > 0) // if was errors
		{
			getAgent().insertIvp(m_messages); // save current errors to DB
		}
	}
	
	public static final int INCOMPLETE_ACTION_ITEMS_RESOURCE = 17665;
	private void addActionItems() throws PssInternalException
	{
		ActionItems actionItems = getAgent().getActionItems();
		if (actionItems.getSize() > 0)
		{
			m_messages.add(new UiMessage(INCOMPLETE_ACTION_ITEMS_RESOURCE));
		}
	}

	// read the IVP errors to messages
	private void readIvpMessages() throws PssInternalException
	{
		ResourceStream resourceStream = new ResourceStream(getReader());
		// On FAIL, the reply must contain resources. Any read error is wrapped.
		resourceStream.setMustProvideResource(true);
		try
		{
			m_messages.add(resourceStream.readAllResources());
		}
		catch (Exception e)
		{
			throw new InfraException(e, "error reading ivp messages");
		}
	}

	// get IVP messages which may be created during IVP
	public UiMessages getIvpMessages()
	{
		return m_messages;
	}
}
