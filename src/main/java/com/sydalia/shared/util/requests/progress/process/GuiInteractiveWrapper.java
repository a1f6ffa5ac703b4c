package com.sydalia.shared.util.requests.progress.process;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.Progress;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;

/**
 * 
 * When errors are generated in a progress task, the user must be able to retry/ignore/skip etc.
 * this class wraps a generic process, and offer the user a choice in case an error is generated.
 * 
 *
 */
public abstract class GuiInteractiveWrapper {

	public static String SKIP_HANDLE_ERRORS = "skip-handle-errors"; // if attached to an exception, it will be just rethrown (no gui user interaction)
	public static String SIMULATE_BUTTON = "simulate-button"; // if attached to an exception, act AS IF the user has pressed this button (no gui user interaction)

	private GuiApi m_guiApi;
	private boolean m_completed;
	private boolean m_includeIgnore;
	private boolean m_includeSkip;
	private boolean m_includeRetry;
	private boolean m_includeAbort;
	private boolean m_includeOk;
	private boolean m_handleErrors;
	private boolean m_abortTerminate;

	protected abstract void logException(PssInternalException e) throws PssInternalException;

	protected abstract void handleSkipIgnore(PssInternalException e) throws PssInternalException;

	protected abstract void doUnsafeProcess() throws PssInternalException;

	/**
	 * Defaults: errors are handled, abort terminates, and the dialog offers Abort, Retry and
	 * Ignore. OK and Skip must be turned on explicitly.
	 */
	public GuiInteractiveWrapper(GuiApi guiApi) {
		m_guiApi = guiApi;
		m_completed = false;
		m_handleErrors = true;
		m_abortTerminate = true;
		m_includeAbort = true;
		m_includeIgnore = true;
		m_includeRetry = true;
		m_includeOk = false;
		m_includeSkip = false;
	}

	public void setHandleErrors(boolean handle) {
		m_handleErrors = handle;
	}

	public void setIncludeRetry(boolean include) {
		m_includeRetry = include;
	}

	public void setIncludeIgnore(boolean include) {
		m_includeIgnore = include;
	}

	public void setIncludeSkip(boolean include) {
		m_includeSkip = include;
	}

	public void setIncludeAbort(boolean include) {
		m_includeAbort = include;
	}

	public void setIncludeOk(boolean include) {
		m_includeOk = include;
	}

	/**
	 * Buttons are always added in this order, OK, Abort, Retry, Ignore, Skip, whatever order the
	 * setters were called in.
	 */
	private UiButtons getUiButtons() {
		UiButtons buttons = new UiButtons();
		if (m_includeOk) {
			buttons.add(ButtonType.OK);
		}
		if (m_includeAbort) {
			buttons.add(ButtonType.ABORT);
		}
		if (m_includeRetry) {
			buttons.add(ButtonType.RETRY);
		}
		if (m_includeIgnore) {
			buttons.add(ButtonType.IGNORE);
		}
		if (m_includeSkip) {
			buttons.add(ButtonType.SKIP);
		}
		return buttons;

	}

	public void invoke() throws PssInternalException {
		while (true) {
			// IMPORTANT: if errors need to be handled, make sure to restore progress contents (otherwise they would already be in the "complete" state, and the window would NOT appear to the user!!!
			Progress startupProgress = null;
			GuiApiProgress guiApiProgress = null;
			// The snapshot is taken before every attempt, so a retry restores the state from just
			// before the failed run.
			if (GuiApiProgress.isGuiProgressMode(m_guiApi)) {
				guiApiProgress = (GuiApiProgress) m_guiApi;
				startupProgress = (Progress) guiApiProgress.getProgress().deepClone();
			}

			try {
				// Reset on each attempt, so a second invoke after a success starts from false
				// again.
				m_completed = false;
				doUnsafeProcess();
				m_completed = true;
			} catch (PssInternalException e) {
				logException(e);
				// The exception is already logged, so even rethrown ones reach the log. A
				// simulated button is not honoured outside gui mode or with error handling off.
				if (GuiApi.isGuiMode(m_guiApi) == false || m_handleErrors == false) {
					// if not in gui mode, just throw the exception
					throw e;
				}
				if (e.getInternalData(SKIP_HANDLE_ERRORS) != null) {
					throw e;
				}

				// check for simulate buttons.
				ButtonType button = (ButtonType) e.getInternalData(SIMULATE_BUTTON);
				if (button == null) {
					NotifyRequestMessageNotification request = new NotifyRequestMessageNotification(getUiButtons(), e.getUiMessage());
					UserResponse response = m_guiApi.signalUserAction(request, e);
					button = response.getButton();
				}

				if (button.equals(ButtonType.ABORT)) {
					// With abort termination off, Abort hands the exception back to the caller
					// instead of signalling an abort.
					if (m_abortTerminate == false) {
						throw e;
					}
					e.setCloseGui(true);
					m_guiApi.signalProcessAbort(e);
				}
				if (button.equals(ButtonType.X) || button.equals(ButtonType.OK)) {
					m_guiApi.signalProcessAbort(e);
				}

				// Skip and ignore leave the loop with m_completed still false, so isCompleted
				// tells them apart from a success.
				if (button.equals(ButtonType.SKIP) || button.equals(ButtonType.IGNORE)) {
					handleSkipIgnore(e);
					break;
				}

				if (button.equals(ButtonType.RETRY) && guiApiProgress != null) {
					// also make sure that the global progress task can be "output" again properly - do this only if gui is not null
					Progress startupCopy = (Progress) startupProgress.deepClone();
					guiApiProgress.setProgress(startupCopy);
				}

				// run the process again
				continue;
			}
			break;
		}
	}

	public boolean isCompleted() {
		return m_completed;
	}

	protected GuiApi getGuiApi() {
		return m_guiApi;
	}

	protected boolean isAllowIgnore() {
		return m_includeIgnore;
	}

	/**
	 * Takes effect only when thrown from doUnsafeProcess in gui mode with error handling on.
	 * Otherwise invoke rethrows it like any other error.
	 */
	protected void simulateButton(ButtonType button) throws PssInternalException {
		InfraException e = new InfraException(null, "simulate button " + button);
		e.setInternalData(SIMULATE_BUTTON, button);
		throw e;
	}

	public void setAbortTerminate(boolean terminate) {
		m_abortTerminate = terminate;
	}

	protected boolean isHandleErrors() {
		return m_handleErrors;
	}
}
