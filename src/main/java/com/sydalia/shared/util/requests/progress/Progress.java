package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.RequestsLogger;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

/**
 * Progress of a request: current steps out of a total, with the message shown beside it. Only
 * setCompleted makes it complete, so the shown current stays below the total until then.
 */
public class Progress
{
	private int m_total;
	private int m_current = 0;
	private boolean m_completed = false;
	private UiMessage m_uiMessage;

	public Progress(int total, String reason)
	{
		m_total = total;
		m_uiMessage = new UiMessage(reason);
		log("created with total " + total, reason);
	}

	private void log(String change, String reason)
	{
		RequestsLogger.getLogger().finer("progress " + change + " (" + reason + ") now " + this);
	}

	public int getTotal()
	{
		return m_total;
	}

	/**
	 * The current steps as shown: the total once completed, otherwise at most one below it.
	 */
	public int getCurrent()
	{
		if (m_completed)
			return m_total;
		return Math.max(0, Math.min(m_current, m_total - 1));
	}

	public int getCurrentPercent()
	{
		if (m_completed || m_total <= 0)
			return m_completed ? 100 : 0;
		return (int) ((long) getCurrent() * 100 / m_total);
	}

	public boolean isCompleted()
	{
		return m_completed;
	}

	public void setCompleted()
	{
		m_completed = true;
		m_current = m_total;
		log("completed", null);
	}

	public void setCurrent(int current, String reason)
	{
		m_current = current;
		log("set current " + current, reason);
	}

	public void addToCurrent(int add, String reason)
	{
		m_current += add;
		log("added " + add, reason);
	}

	public void addToTotal(int add, String reason)
	{
		m_total += add;
		log("added to total " + add, reason);
	}

	public void setStatus(int current, int total, String reason)
	{
		m_current = current;
		m_total = total;
		log("status set", reason);
	}

	public UiMessage getUiMessage()
	{
		return m_uiMessage;
	}

	public void setUiMessage(UiMessage uiMessage)
	{
		m_uiMessage = uiMessage;
	}

	public Object deepClone() throws PssInternalException
	{
		Progress copy = new Progress(m_total, null);
		copy.m_current = m_current;
		copy.m_completed = m_completed;
		copy.m_uiMessage = (m_uiMessage == null) ? null : (UiMessage) m_uiMessage.deepClone();
		return copy;
	}

	/**
	 * The client counts the progress as done when current and out-of are equal.
	 */
	public Element toXml()
	{
		Element result = new Element("progress");
		Element step = new Element("step");
		step.addContent(new Element("current").setText(Integer.toString(getCurrent())));
		// A total that is not above the shown current would read as done before completion.
		int outOf = m_completed ? m_total : Math.max(m_total, getCurrent() + 1);
		step.addContent(new Element("out-of").setText(Integer.toString(outOf)));
		result.addContent(step);
		if (m_uiMessage != null)
			result.addContent(m_uiMessage.toXml("message"));
		return result;
	}

	@Override
	public String toString()
	{
		return getCurrent() + "/" + m_total + (m_completed ? " completed" : "");
	}
}
