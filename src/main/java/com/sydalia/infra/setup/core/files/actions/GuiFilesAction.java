/*
 * Drives a file operation through the GUI and repeats it until no file is left pending. The
 * constructor builds the pending actions by reflection and registers them with TransferredFiles;
 * handleAll then loops over the inherited invoke(), whose pass (doUnsafeProcess) sends the pending
 * actions to the user, moves the handled ones into the results and throws an error naming the
 * first unhandled file. handleAll drops that file and tries again, so m_problematicFile links each
 * pass to the loop.
 */
package com.sydalia.infra.setup.core.files.actions;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestFiles;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFile;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionsFiles;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * @iiComment:Represents actions which might be repeated by the user
 */
public abstract class GuiFilesAction extends GuiInteractiveWrapperStandardLog
{
  private Class<? extends ActionsFiles> m_actionsClass;
  private int m_errorResource;
  private String m_actionDescription;
  private GuiApi m_guiApi;
  /**
   * Pending actions, the same instance passed to TransferredFiles; it shrinks as files are handled
   * or dropped.
   */
  private ActionsFiles m_filesActions;
  /**
   * Accumulates handled files across passes; handleAll creates it, so doUnsafeProcess needs
   * handleAll to run first.
   */
  private ActionsFiles m_results;
  /**
   * The file right after the last handled one in the latest pass, or null once nothing followed.
   */
  private ActionFile m_problematicFile;

  public GuiFilesAction(GuiApi guiApi, TransferredFiles transferredFiles, Class<? extends ActionsFiles> filesActionsClass, int errorResource, String actionDescription, boolean withProgress) throws PssInternalException
  {
    super(guiApi, SetupLogger.getLogger());

    setIncludeIgnore(false);

    m_guiApi = guiApi;
    m_actionsClass = filesActionsClass;
    m_errorResource = errorResource;
    m_actionDescription = actionDescription;

    // Create the actions instance
    m_filesActions = createActionsInstance();

    transferredFiles.addFilesActions(m_filesActions, withProgress, m_guiApi);
  }

  /**
   * create instance of ActionsFiles class
   */
  private ActionsFiles createActionsInstance() throws PssInternalException
  {
    try
    {
      // Uses the class's no-argument constructor; any failure, including errors, is wrapped in an
      // InfraException.
      return m_actionsClass.newInstance();
    }
    catch (Throwable e)
    {
      throw new InfraException(e, "cannot create files actions class");
    }
  }

  /**
   * invoke handling of all files
   */
  public void handleAll() throws PssInternalException
  {
    m_results = createActionsInstance();

    while (true)
    {
      invoke();

      // If process is completed, return.
      if (isCompleted())
      {
        // Any actions still pending are added to the results as well.
        m_results.addFiles(m_filesActions);
        break;
      }
      else
      {
        // Process is not yet completed. Continue with process for next
        // file.
        // Remove the problematic file from the actions
        m_filesActions.removeFileByName(m_problematicFile.getFileName());
      }
    }
  }

  /**
   * get results
   */
  public ActionsFiles getResults()
  {
    return m_results;
  }

  @Override
  protected void doUnsafeProcess() throws PssInternalException
  {
    NotifyRequestFiles request = new NotifyRequestFiles(m_filesActions);

    // request user handling
    SetupLogger.trace(getClass().getSimpleName() + " requesting:\n" + m_filesActions);
    UserResponse response = m_guiApi.signalUserAction(request, null);

    ActionsFiles handledFiles = createActionsInstance().getFromResponse(response);

    SetupLogger.trace(getClass().getSimpleName() + " received:\n" + handledFiles);
    m_results.addFiles(handledFiles);

    // The first pending file after the last handled one is where the user's handling stopped; null
    // means nothing followed.
    m_problematicFile = m_filesActions.getFileAfter(handledFiles.getLastFile());

    m_filesActions.removeFiles(handledFiles);

    if (m_problematicFile == null)
    {
      // We've handled all the files
      return;
    }

    // throw an exception
    UiMessage myError = handledFiles.getResult();
    // A zero code means the response carried no specific error, so this action's own error
    // resource is used instead.
    if(myError.getCode() == 0)
      myError = new UiMessage(m_errorResource);

    myError.setParameter("file", m_problematicFile.getFileName());

    InfraException setupException = new InfraException(myError);
    setupException.setLogData("1002204", new Object[] { m_problematicFile.getFileName() });
    throw setupException;
  }

  @Override
  protected void handleSkipIgnore(PssInternalException e) throws PssInternalException
  {
    SetupLogger.trace("skipped file (" + m_problematicFile.getFileName() + ") " + m_actionDescription);
  }

}
