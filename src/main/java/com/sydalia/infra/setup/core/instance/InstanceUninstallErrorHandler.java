/*
 * Decides whether an error raised while uninstalling an instance is ignored, retried or left to
 * end the process. handleError acts only for app-tier or server processes in UNINSTALL mode. If
 * the "uninstall-ignore" parameter is already set, it ignores the error without asking. Otherwise,
 * in GUI mode, it asks the user to choose Ignore, Retry or Abort. Choosing Ignore stores that
 * parameter, so later errors in the same process are ignored silently. When handleError returns
 * true, callers read isIgnore to tell Ignore (true) from Retry (false).
 */
package com.sydalia.infra.setup.core.instance;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestPredefinedDialog;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

public class InstanceUninstallErrorHandler
{
    /**
     * Supplies the parameters, mode and GUI used for every decision; it is set once in the
     * constructor.
     */
    private SetupProcess m_process;
    /**
     * Holds the outcome of the last handleError call: true only when that error was ignored, false
     * after retry, abort or an unhandled case.
     */
    private boolean m_ignore;

    public InstanceUninstallErrorHandler(SetupProcess process)
    {
        m_process = process;
    }
    
    /**
     * A process that has never ignored an error has no parameter, and the default makes this
     * false.
     */
    public boolean isAlreadyIgnoredErrors() throws PssInternalException
    {
        return m_process.getParameters().getParameterValueAsBooleanWithDefault("uninstall-ignore", false);
    }
    
    /**
     * Returns true when the caller should carry on, by ignoring or retrying, and false when the
     * error stands: wrong process type, another mode, no GUI and no earlier ignore, or Abort.
     */
    public boolean handleError(PssInternalException e) throws PssInternalException
    {
        // Cleared first so the outcome of an earlier error cannot carry over to this one.
        m_ignore = false;
        
        if (!(m_process instanceof SetupProcessAppTier) && !(m_process instanceof SetupProcessServer))
            return false;
        
        SetupMode mode = m_process.getMode();
        if (mode != null && mode.equals(FactorySetupMode.UNINSTALL))
        {
            // After one Ignore, every later error in this process is ignored without a dialog,
            // even when there is no GUI.
            if (isAlreadyIgnoredErrors())
            {
                ignoreError(e);
                return true;
            }
            
            // With no GUI there is no one to ask, so the error is left unhandled.
            if (!GuiApi.isGuiMode(m_process.getGuiApi()))
                return false;
            
            return showIgnoreErrorWindows(e);
        }
        
        return false;
    }
    
    private boolean showIgnoreErrorWindows(PssInternalException e) throws PssInternalException
    {
        UiLanguage language = new UiLanguage(m_process.getParameters());
        UiMessage uiMessage = new UiMessage(17558, "number:text");
        // The dialog shows the error number and its text in the process's UI language.
        uiMessage.setParameter("error-number", e.getErrorNumber());
        uiMessage.setParameter("error-text", e.getUiMessage().getTextSafe(language));
                
        UiButtons buttons = new UiButtons();
        buttons.add(ButtonType.IGNORE);
        buttons.add(ButtonType.RETRY);
        buttons.add(ButtonType.ABORT);

        NotifyRequest userRequest = new NotifyRequestPredefinedDialog(buttons, uiMessage, "uninstall-error", null);
        UserResponse userResponse = m_process.getGuiApi().signalUserAction(userRequest, null);
        
        // Any answer other than Ignore or Retry, Abort included, falls through to the abort path.
        if (userResponse.getButton().equals(ButtonType.IGNORE))
        {
            ignoreError(e);
            return true;
        }
        else if (userResponse.getButton().equals(ButtonType.RETRY))
        {
            // Retry returns true but keeps m_ignore false; that is how callers tell it apart from
            // Ignore.
            m_ignore = false;
            return true;
        }
        
        m_process.getGuiApi().signalProcessAbortAndCloseGui(e);
        return false;
    }
    
    private void ignoreError(PssInternalException e) throws PssInternalException
    {
        SetupLogger.trace(e, "ignoring instance uninstall error");
        // Storing the flag makes isAlreadyIgnoredErrors true for every later error in this
        // process.
        m_process.getParameters().setParameter("uninstall-ignore", true);
        m_ignore = true;
    }
    
    public boolean isIgnore()
    {
        return m_ignore;
    }
}
