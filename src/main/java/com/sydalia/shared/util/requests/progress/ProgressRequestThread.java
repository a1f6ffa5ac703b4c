package com.sydalia.shared.util.requests.progress;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.RequestExtendedData;
import com.sydalia.shared.util.requests.RequestsLogger;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.InputStream;
import java.util.Iterator;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Call a request from a seperated thread, and wait until the process
 * is finished.
 *
 */
public class ProgressRequestThread implements Runnable
{
	/**
	 * The session object that indicates that the user action was done.
	 */
	public static final String SESSION_NAME = "__request_thread";

	/**
	 * Attribute for the session data with the next step
	 */
	public static final String NEXT_STEP = "__next_step";

	/**
	 * Gui api used to run all requests.
	 */
	private GuiApi m_guiApi;

	/**
	 * The xml request data.
	 */
	private Element m_request;

	/**
	 * The response xml that is merged from all threads data.
	 */
	private Element m_response;

	/**
	 * The response or request that are currently active.
	 * When started with thread due to progress, this is the response
	 * and when started with user action, this is request.
	 */
	private Element m_currentResponse;

	/**
	 * The exception from the thread.
	 */
	private volatile Throwable m_exception = null;

	/**
	 * Indication that an user response
	 */
	private volatile boolean m_signaled;

	/**
	 * true if user wanted to wait.
	 * If false, notify user aciton is disabled.
	 */
	private boolean m_wait;

	/**
	 * Stream that open in the GuiApi is used to fetch the stream.
	 */
	private InputStream m_in = null;

	/**
	 * Original request constant, used with progress.
	 */
	private RequestExtendedData m_extendedData;

	/**
	 * True if the thread is terminated, itherway false.
	 */
	private volatile boolean m_terminated = false;

	/**
	 * Some requests needs to run in the main thread. Only for those requests, create a special thread for them.
	 */
	private boolean m_needToRunInMainThread = false;

	/**
	 * Create a new progress thread.
	 *
	 * @param pri
	 *            The gui api used to call the thread
	 * @param request
	 *            The request xml
	 * @param response
	 *            The response xml
	 * @param wait
	 *            True if should pass modal progress.
	 * @param extendedData
	 *            The original request used to call this request.
	 * @throws PssInternalException
	 *             Error creating the thread
	 */
	public ProgressRequestThread(GuiApi pri, Element request, Element response, boolean wait,
			RequestExtendedData extendedData) throws PssInternalException
	{
		m_guiApi = pri;
		m_request = request;
		m_response = response;
		m_currentResponse = response;
		m_wait = wait;
		m_extendedData = extendedData;
		// Read here, on the creating thread, so that run() can give the worker thread the same
		// main-thread marking before the request runs.
		m_needToRunInMainThread = MainThread.isMainThread();
	}

	/**
	 * Handle error that occurd from the gui api.
	 *
	 * @param e
	 *            The exception
	 */
	private void handleError(Throwable e)
	{
		// An abort raised through signalProcessAbort is the normal way to stop the request, so it
		// is neither stored nor shown to the user.
		if (ProgressAbortException.isAbortException(e))
		{
			return;
		}

		if (!m_guiApi.isAbortOnError())
		{
			// not aborting on error: keep the error, it is reported to the client
			// on its next request to the server.
			m_exception = e;
			return;
		}

		showGeneralError(e);
	}

	/**
	 * Show an exception text to the user.
	 *
	 * @param e
	 *            The throwable object to show
	 */
	private void showGeneralError(Throwable e)
	{
		// When the error carries "gui-shut" data it is only logged. No message and no abort signal
		// are sent.
		boolean shutGui = PssInternalException.getInternalData(e, "gui-shut") != null;
		if (shutGui)
		{
			ExceptionHandler.logAndReturnXmlError(e, RequestsLogger.getLogger());
			return;
		}

		UiMessage uiMessage = new UiMessage(e);
		// A code already carried by the exception is kept. 17401 only fills a missing one.
		uiMessage.setCodeIfNotSet(17401);

		// do user action
		UiButtons buttons = new UiButtons();
		// The same close-gui test later picks which abort signal is sent, so the ABORT button
		// always goes with closing the gui.
		if (PssInternalException.getCloseGui(e))
		{
			buttons.add(ButtonType.ABORT);
		} else
		{
			buttons.add(ButtonType.OK);
		}

		NotifyRequest userRequest = new NotifyRequestMessageNotification(buttons, uiMessage);

		try
		{
			// If the notification cannot be sent, the original error is kept so
			// waitAndReturnDataToGui throws it, and no abort is signalled.
			m_guiApi.signalUserAction(userRequest, e);
		} catch (PssInternalException ie)
		{
			// cannot do user action
			// report original error
			m_exception = e;
			return;
		}

		// abort progress
		try
		{
			// Failures while signalling the abort are swallowed, because the user has already been
			// notified.
			if (PssInternalException.getCloseGui(e))
			{
				m_guiApi.signalProcessAbortAndCloseGui(e);

			} else
			{
				m_guiApi.signalProcessAbort(e);
			}
		} catch (Exception ie)
		{
			// error aborting, do nothing
		}
	}

	/**
	 * Run the request.
	 *
	 */
	public void run()
	{
		try
		{
			try
			{
				// Carries the flag captured in the constructor over to this worker thread.
				MainThread.setMainThread(m_needToRunInMainThread);
				m_guiApi.performRequest(m_request, m_response);
				// Reached only when performRequest did not throw. Otherwise m_in stays null.
				m_in = m_guiApi.getResponseStream();
			} catch (Throwable e)
			{
				handleError(e);
			}
		} finally
		{
			// Set in finally and before notifyAll, so a caller blocked in waitForThreadOrSignal is
			// released whether the request succeeded or failed.
			m_terminated = true;
			synchronized(this)
			{
				notifyAll();
			}
		}
	}

	/**
	 * Copy the respone, so it will have the progress xml child from the originl
	 * response.
	 *
	 */
	private void copyResponse()
	{
		// The two differ only after waitAndReturnDataToGui supplied a new element. The worker's
		// results are then moved into it. When they are the same element, nothing is moved.
		if (m_currentResponse != m_response)
		{
			copyResponseChildren();
			copyNextStepAttribute();
		}

		// The user-action element survives only when a user action was signaled in this round.
		if (!m_signaled)
		{
			// not user action, remvoe wait xml
			m_currentResponse.removeChild("user-action");
		}
	}

	/**
	 * Copy the next step attribute, if existing to the current response.
	 *
	 */
	private void copyNextStepAttribute()
	{
		Attribute next = m_response.getAttribute(NEXT_STEP);
		if (next == null)
		{
			return;
		}

		// must detach next step attribute, so the movement will succeed.
		m_currentResponse.setAttribute(next.detach());
	}

	/**
	 * Copy all children from the current response, to be returned by progress
	 * manager.
	 *
	 */
	private void copyResponseChildren()
	{
		// copy the user action xml, the the official locations.
		Element userAction = m_response.getChild("user-action");
		if (userAction != null)
		{
			// Detached first, because a jdom element cannot be added to a new parent while it
			// still has one.
			userAction.detach();
			m_currentResponse.addContent(userAction);
		}

		// and copy all other top level xmls to the response object
		Iterator<?> children = m_response.getChildren().iterator();
		while (children.hasNext())
		{
			Element child = (Element) children.next();
			if (child.getName() == "progress")
			{
				continue;
			}

			if (child.getName() == "user-action")
			{
				continue;
			}

			// Removing through the iterator detaches the child from m_response, so it can be added
			// to the current response without breaking the iteration.
			children.remove();
			Element currentAddedChild = child;
			m_currentResponse.addContent(currentAddedChild);
		}
	}

	/**
	 * Wait until thread response was read.
	 *
	 * @param response
	 *            The response to return data to.
	 * @throws Throwable
	 *             Error waiting for response.
	 */
	public void waitAndReturnDataToGui(Element response) throws Throwable
	{
		// Set before waiting so that copied data and the progress element land in the caller's
		// response.
		m_currentResponse = response;
		waitForThreadOrSignal();

		// An error kept by handleError is rethrown before anything is copied.
		if (m_exception != null)
		{
			RequestsLogger.getLogger().fine(this + " return error to gui");
			throw m_exception;
		}

		boolean copied = false;
		// Data is copied once the worker signaled a user action, finished, or, in no-wait mode,
		// its progress completed.
		if ((m_signaled) || (m_terminated) || (isProgressDone()))
		{
			RequestsLogger.getLogger().fine(this + " return to gui signal(" + m_signaled + ") terminate(" + m_terminated + ")");
			copied = true;
			copyResponse();
			// The signal is used up once its user action went out, so the next wait waits for a
			// new one; a signal that came before any wait is kept until then.
			RequestsLogger.getLogger().fine(this + " turn signal off");
			m_signaled = false;
		}

		// does not wait, so must return progress
		if (!m_wait)
		{
			// In no-wait mode a progress element is always added. The result is copied early only
			// when the api asks for it and it was not copied above.
			if (m_guiApi.returnResultDuringProgress())
			{
				// mainuplation client may need the result while the background
				// request is runnnig.
				if (!copied)
				{
					copyResponse();
				}
			}

			RequestsLogger.getLogger().fine(this + " return progress to gui");
			getProgress();
		}
	}

	/**
	 * Return true if there is no waiting and the original progress is completed.
	 *
	 * @return True if done, otherwise false.
	 * @throws PssInternalException
	 *             Error getting the progress from the api.
	 */
	private boolean isProgressDone() throws PssInternalException
	{
		if (m_wait)
		{
			return false;
		}

		// Expects a Progress stored in the session under "__progress". Without it, isCompleted()
		// fails with a NullPointerException.
		Progress p = (Progress) m_guiApi.getSessionObject("__progress");
		if (!p.isCompleted())
		{
			return false;
		}

		return true;
	}

	/**
	 * Add progress to response as a progress element. Used for waiting
	 * progresses.
	 *
	 * @throws PssInternalException
	 *             Error getting progress
	 */
	private void getProgress() throws PssInternalException
	{
		Progress p = (Progress) m_guiApi.getSessionObject("__progress");
		Element result = p.toXml();
		// m_extendedData must not be null here. original-id is added only when an id exists.
		result.setAttribute("original-request", m_extendedData.getCode());

		if (m_extendedData.getId() != null)
		{
			result.setAttribute("original-id", m_extendedData.getId());
		}

		m_currentResponse.addContent(result);
	}

	/**
	 * Wait until the thread signals or the thread is terminated, if only waiting.
	 *
	 */
	private void waitForThreadOrSignal()
	{
		// No-wait callers return at once and get a progress element instead.
		if (!m_wait)
		{
			return;
		}

		while ((!m_terminated) && (!m_signaled))
		{
			synchronized (this)
			{
				try
				{
					// The 10-second timeout rechecks the volatile flags even if a notifyAll is
					// missed. Interrupts are ignored, so the loop ends only on termination or a
					// signal.
					wait(10000);
				} catch (InterruptedException e)
				{
					// do nothing
				}
			}
		}
	}

	/**
	 * Signal process abort, and set the next step to message.
	 *
	 * @param nextAction
	 *            The step that should be done next.
	 * @param cause
	 *            The exception that caused the abort.
	 */
	public void signalProcessAbort(String nextAction, Throwable cause)
	{
		if (nextAction == null)
		{
			// A null step becomes "__abort".
			nextAction = "__abort";
		}

		m_response.setAttribute(NEXT_STEP, nextAction);
		// Any error element is dropped so the response carries the abort step instead.
		m_response.removeChild("error");
		// Never returns normally. The thrown exception unwinds the request running in run().
		throw new ProgressAbortException(cause);
	}

	/**
	 * Send a user notify request
	 *
	 * @param request
	 *            The request to send.
	 * @throws PssInternalException
	 *             Error sending notification.
	 */
	public void signalUserAction(NotifyRequest request) throws PssInternalException
	{
		Element action = request.toXml();
		RequestsLogger.getLogger().fine(this + " signaling error " + new XmlPrinter(action) + " adding to " + m_response);

		// An earlier action with the same element name is replaced, so the response holds at most
		// one of each.
		m_response.removeChildren(action.getName());
		m_response.addContent(action);

		ErrorSignal errSignal = new ErrorSignal();
		// The monitor is stored before m_signaled is set and waiters are woken, so
		// waitForUserResponse can find it.
		m_guiApi.setSessionObject("__button_monitor", errSignal);
		m_signaled = true;

		RequestsLogger.getLogger().fine(this + " signaled is true");
		synchronized(this)
		{
			notifyAll();
		}

	}

	/**
	 * Wait until the user has responsed to the request.
	 *
	 * @return The user response gotten from the gui.
	 * @throws PssInternalException
	 *             Error waiting.
	 */
	public UserResponse waitForUserResponse() throws PssInternalException
	{
		// Requires a prior signalUserAction in the same session. The wait rechecks every 15
		// seconds and ignores interrupts, so it returns only once the monitor has a result.
		ErrorSignal errSignal = (ErrorSignal) m_guiApi.getSessionObject("__button_monitor");

		synchronized(errSignal)
		{
			while (!errSignal.gotResult())
			{
				try
				{
					errSignal.wait(15000);
				} catch (InterruptedException e)
				{
				}
			}
		}

		return errSignal.getUserResponse();
	}

	/**
	 * Get the stream that was received.
	 *
	 * @return The stream.
	 */
	public InputStream getReturnedStream()
	{
		return m_in;
	}
}
