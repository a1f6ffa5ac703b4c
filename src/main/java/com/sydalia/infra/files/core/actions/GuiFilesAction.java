/*
 * Drives a GUI-side file operation over a list of transferred files and moves past files the GUI
 * could not handle. The constructor builds the pending ActionsFiles from the given class and
 * registers it with the transferred files. handleAll then invokes the wrapper repeatedly; its
 * doUnsafeProcess sends the pending list to the GUI, moves handled files into the results and
 * raises an error naming the first unhandled file. Subclasses supply the actions class, the
 * fallback error resource and a description for the skip trace.
 */
package com.sydalia.infra.files.core.actions;

import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestFiles;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFile;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionsFiles;
import com.sydalia.shared.util.ui.UiMessage;

public abstract class GuiFilesAction extends GuiInteractiveWrapperStandardLog
{
    private Class<? extends ActionsFiles> m_actionsClass;
    private int m_errorResource;
    private String m_actionDescription;
    private GuiApi m_guiApi;
    private ActionsFiles m_filesActions;
    private ActionsFiles m_results; // the status of each file at end of process
    /**
     * First pending file that the last GUI reply did not cover; null once a reply covered
     * everything.
     */
    private ActionFile m_problematicFile;


    public GuiFilesAction(GuiApi guiApi, TransferredFiles transferredFiles, Class<? extends ActionsFiles> filesActionsClass, int errorResource, String actionDescription, boolean showProgress) throws PssInternalException
    {
        super(guiApi, SetupLogger.getLogger());

        setIncludeIgnore(false);

        m_guiApi = guiApi;
        m_actionsClass = filesActionsClass;
        m_errorResource = errorResource;
        m_actionDescription = actionDescription;
        m_filesActions = createActionsInstance();

        transferredFiles.addFilesActions(m_filesActions, showProgress, m_guiApi);
    }

    private ActionsFiles createActionsInstance() throws PssInternalException
    {
        try
        {
            // Needs an accessible no-argument constructor; any failure becomes an InfraException.
            return m_actionsClass.newInstance();
        }

        catch (Throwable error)
        {
            throw new InfraException(error, "cannot create files actions class");
        }
    }


    public void handleAll() throws PssInternalException
    {
        // doUnsafeProcess adds to m_results, so it relies on this call having run first.
        m_results = createActionsInstance();

        // we simply keep handling the files one by one until we're done
        while (true)
        {
            invoke();

            if (isCompleted())
            {
                // move last set of results
                m_results.addFiles(m_filesActions);
                break;
            }

            // remove the problematic file from the pending files and keep going
            m_filesActions.removeFileByName(m_problematicFile.getFileName());
        }
    }

    public ActionsFiles getResults()
    {
        return m_results;
    }


    @Override
    protected void doUnsafeProcess() throws PssInternalException
    {
        NotifyRequestFiles request = new NotifyRequestFiles(m_filesActions);

        SetupLogger.trace(getClass().getSimpleName() + " requesting:\n" + m_filesActions);
        UserResponse response = m_guiApi.signalUserAction(request, null);
        ActionsFiles handledFiles = createActionsInstance().getFromResponse(response);

        SetupLogger.trace(getClass().getSimpleName() + " received:\n" + handledFiles);

        // they are ok - move to overall results and remove them from the pending results
        m_results.addFiles(handledFiles);

        // Looked up before the removal, while the last handled file is still in the pending list.
        m_problematicFile = m_filesActions.getFileAfter(handledFiles.getLastFile());
        m_filesActions.removeFiles(handledFiles);

        // we're done !
        if (m_problematicFile == null)
            return;

        // we did not handle this file form the array that we were given - raise error
        UiMessage myError = handledFiles.getResult();

        // When the reply's message has code 0, the subclass's error resource is used instead.
        if (myError.getCode() == 0)
            myError = new UiMessage(m_errorResource);

        myError.setParameter("file", m_problematicFile.getFileName());
        InfraException setupException = new InfraException(myError);
        setupException.setLogData("1002204", new Object[] { m_problematicFile.getFileName() });
        throw setupException;
    }


    @Override
    protected void handleSkipIgnore(PssInternalException error) throws PssInternalException
    {
        SetupLogger.trace("skipped file (" + m_problematicFile.getFileName() + ") " + m_actionDescription);
    }
}
