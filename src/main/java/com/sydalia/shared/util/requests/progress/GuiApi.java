package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.Request;
import com.sydalia.shared.util.requests.RequestExtendedData;
import com.sydalia.shared.util.requests.RequestExtendedDataInterface;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.session.SessionManager;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Base of the requests that talk with a user interface. Under a ProgressHandler, and with a
 * session id in the request, the request runs in a ProgressRequestThread: it may then ask the
 * user (signalUserAction) or abort the process, which is "gui mode". Elsewhere performRequest runs
 * directly.
 */
public abstract class GuiApi implements InterfaceRequestXml, RequestExtendedDataInterface
{
	public static final String SESSION_ID = "session-id";

	/**
	 * Attribute set on the returned response once the process was aborted.
	 */
	public static final String ABORT = "__abort";

	private Element m_request = null;
	private RequestExtendedData m_extendedData = null;
	private ProgressRequestThread m_thread = null;
	private boolean m_abortOnError = true;

	public abstract void performRequest(Element request, Element response) throws Throwable;

	@Override
	public void setExtendedData(RequestExtendedData data)
	{
		m_extendedData = data;
	}

	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		runRequest(request, response, true);
	}

	/**
	 * @param wait true waits for the end or for a user action; false returns at once with the
	 *            progress, and the client polls with "__progress"
	 */
	void runRequest(Element request, Element response, boolean wait) throws Throwable
	{
		setRequest(request);
		boolean progressHandler = m_extendedData != null && m_extendedData.getHandler() instanceof ProgressHandler;
		if (!progressHandler || request.getChild(SESSION_ID) == null)
		{
			performRequest(request, response);
			return;
		}
		ProgressRequestThread thread = new ProgressRequestThread(this, request, new Element(Request.RESPONSE), wait, m_extendedData);
		m_thread = thread;
		prepareThread();
		setSessionObject(ProgressRequestThread.SESSION_NAME, thread);
		Thread worker = new Thread(thread, "progress(" + m_extendedData.getCode() + ")");
		worker.setDaemon(true);
		worker.start();
		returnDataToGui(thread, response);
	}

	/**
	 * Called before the request thread starts.
	 */
	void prepareThread() throws PssInternalException
	{
	}

	static void returnDataToGui(ProgressRequestThread thread, Element response) throws Throwable
	{
		thread.waitAndReturnDataToGui(response);
		String nextStep = response.getAttributeValue(ProgressRequestThread.NEXT_STEP);
		if (nextStep != null)
			response.setAttribute(ABORT, nextStep);
	}

	void setRequest(Element request)
	{
		m_request = request;
	}

	void setThread(ProgressRequestThread thread)
	{
		m_thread = thread;
	}

	ProgressRequestThread getThread()
	{
		return m_thread;
	}

	/**
	 * Lets a component that works for this api share its request, session and thread.
	 */
	void copyState(GuiApi api)
	{
		m_request = api.m_request;
		m_extendedData = api.m_extendedData;
		m_thread = api.m_thread;
		m_abortOnError = api.m_abortOnError;
	}

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		if (m_thread != null)
			return m_thread.getReturnedStream();
		return getResponseStream();
	}

	/**
	 * The stream to send after the response, once performRequest has ended.
	 */
	public InputStream getResponseStream() throws Throwable
	{
		return null;
	}

	/**
	 * The api of the request itself; a component working for it answers its parent's.
	 */
	public GuiApi getOriginalGuiApi()
	{
		return this;
	}

	public static boolean isGuiMode(GuiApi api)
	{
		return api != null && api.getThread() != null;
	}

	public boolean isAbortOnError()
	{
		return m_abortOnError;
	}

	public void setAbortOnError(boolean abortOnError)
	{
		m_abortOnError = abortOnError;
	}

	/**
	 * When true, a request that returns at once also returns the response built so far.
	 */
	public boolean returnResultDuringProgress()
	{
		return false;
	}

	private ProgressRequestThread getGuiThread(Throwable cause) throws PssInternalException
	{
		if (isGuiMode(this))
			return getThread();
		if (cause instanceof PssInternalException)
			throw (PssInternalException) cause;
		throw new InfraException(cause, "no user interface is attached to this request");
	}

	/**
	 * Sends the notification to the user and waits for the answer.
	 */
	public UserResponse signalUserAction(NotifyRequest request, Throwable cause) throws PssInternalException
	{
		ProgressRequestThread thread = getGuiThread(cause);
		thread.signalUserAction(request);
		return thread.waitForUserResponse();
	}

	/**
	 * Ends the process: the request unwinds and the user interface gets the abort step.
	 */
	public void signalProcessAbort(Throwable cause) throws PssInternalException
	{
		getGuiThread(cause).signalProcessAbort(null, cause);
	}

	public void signalProcessAbortAndCloseGui(Throwable cause) throws PssInternalException
	{
		if (cause instanceof PssInternalException)
			((PssInternalException) cause).setCloseGui(true);
		signalProcessAbort(cause);
	}

	public static Session getSession(Element request) throws PssInternalException
	{
		String id = request.getChildText(SESSION_ID);
		if (id == null)
			throw new InfraException(null, "no " + SESSION_ID + " in request");
		return SessionManager.getSession(id);
	}

	/**
	 * A session of the request that has expired is ended.
	 */
	public static void handleSession(Element request) throws PssInternalException
	{
		String id = request.getChildText(SESSION_ID);
		if (id == null)
			return;
		Session session = SessionManager.getSession(id, false);
		if (session != null && session.isExpired())
			session.destroy();
	}

	public Session getSession() throws PssInternalException
	{
		return getSession(m_request);
	}

	public String getSessionId() throws PssInternalException
	{
		return getSession().getId();
	}

	public Object getSessionObject(String name) throws PssInternalException
	{
		return getSession().getSessionObject(name, true);
	}

	public Object getSessionObject(String name, boolean mandatory) throws PssInternalException
	{
		return getSession().getSessionObject(name, mandatory);
	}

	public Object getSessionObject(Class<?> objectClass, boolean mandatory) throws PssInternalException
	{
		return getSession().getSessionObject(objectClass, mandatory);
	}

	public void setSessionObject(String name, Object object) throws PssInternalException
	{
		getSession().setSessionObject(name, object);
	}

	public void setSessionObjectByClass(Object object) throws PssInternalException
	{
		getSession().setSessionObjectByClass(object);
	}

	public Element getRequest()
	{
		return m_request;
	}

	public String getRequestId()
	{
		return m_request.getAttributeValue("id");
	}

	public Element getRequestParameter(String name) throws PssInternalException
	{
		Element parameter = m_request.getChild(name);
		if (parameter == null)
			throw new InfraException(null, "parameter (" + name + ") is missing in request");
		return parameter;
	}

	public String getRequestParameterValue(String name) throws PssInternalException
	{
		return getRequestParameter(name).getText();
	}
}
