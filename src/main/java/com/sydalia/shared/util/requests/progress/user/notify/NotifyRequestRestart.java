package com.sydalia.shared.util.requests.progress.user.notify;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.notify.actions.ActionRestart;

import org.jdom.Element;

public class NotifyRequestRestart extends NotifyRequest {

	public static final String TIMEOUT = "timeout";
	public static final String RESTART = "restart";
	
	private int m_timeout;
	private Class<?> m_handlingClass;
	
	public NotifyRequestRestart(int timeout, Class<?> handlingClass) {
		m_timeout = timeout;
		m_handlingClass = handlingClass;
	}
	
	/**
	 * A null timeout takes the default one. The handling class is kept in the requesting user's
	 * session, so the user id needs no further handling here.
	 */
	public NotifyRequestRestart(Integer timeout, Class<?> handlingClass, int userId) {
		this(timeout == null ? 120 * 1000 : timeout, handlingClass);
	}

	public NotifyRequestRestart(Class<?> handlingClass) {
		// The default timeout is 120 * 1000 = 120000, which is written as-is into the timeout
		// element.
		this(120 * 1000, handlingClass);
	}
	
	@Override
	public Element toXml() throws PssInternalException {
		Element result = super.toXml();
		Element restart = new Element(RESTART);
		restart.addContent(new Element(TIMEOUT).setText(Integer.toString(m_timeout)));
		result.addContent(restart);
		// Serializing also stores the handling class in a static field that ActionRestart reads.
		// toXml must therefore run before the restart response is handled, and the last request
		// serialized wins.
		ActionRestart.m_handlingClass = m_handlingClass;
		return result;
	}	
}
