/*
 * Ends a parallel session. doWork sends a SESSION_END update for the request's session id to the
 * shared ParallelSessions instance. signalSessionError then tells any waiting GUI monitor that the
 * session is gone, through an ErrorSignal object kept in the session under "__button_monitor".
 */
package com.sydalia.infra.setup.requests.parallel;

import com.sydalia.infra.setup.core.parallel.ParallelAction;
import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.parallel.ParallelSessions;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.progress.ErrorSignal;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.session.SessionManager;

import java.io.InputStream;

import org.jdom.Element;

public class RequestParallelEnd implements InterfaceRequestXml
{

	// constants
	// ---------
	public final static String REQUEST_TYPE = "parallel-end";

	/**
	 * Key set to "true" in the raised exception's internal data, so a reader of the error can tell
	 * a shut GUI from other failures.
	 */
	public final static String GUI_SHUT = "gui-shut";

	// InterfaceRequestXml implementation
	// ---------------------------------------------------------
	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		String sessionId = request.getChildText("session-id");
		ParallelRequest information = new ParallelRequest(sessionId, ParallelAction.SESSION_END);
		ParallelSessions.getInstance().update(information);
		// The update runs first, so the parallel session is ended even when no error signal is
		// found.
		signalSessionError(sessionId);
	}

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	// implementation
	// --------------
	/**
	 * signal gui that session is in error
	 *
	 * @param sessionId
	 * @throws PssInternalException
	 */
	public static void signalSessionError(String sessionId) throws PssInternalException
	{
		Session session = SessionManager.getSession(sessionId, false);
		// A session id with no session returns quietly, without raising anything.
		if (session == null)
		{
			return;
		}

		ErrorSignal errorSignal = (ErrorSignal) session.getSessionObject("__button_monitor", false);
		// Without a monitor object in the session there is no one to notify, so nothing is set.
		if (errorSignal == null)
		{
			return;
		}
		InfraException e = new InfraException(null, "session " + sessionId + " terminated. Maybe GUI was forcely closed.");
		e.setInternalData(GUI_SHUT, "true");
		errorSignal.setError(e);
	}

}
