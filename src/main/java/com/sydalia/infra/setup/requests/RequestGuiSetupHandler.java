/*
 * Serves the GUI setup requests, branching on the request id. For the "setup" id it runs the
 * installation and returns the resulting action items. Every other id collects setup parameters,
 * first for the handled setup process and then for each other process in the session. Session
 * state is reset for the ids that start a new flow, the processes are loaded from the session, and
 * each process's parameter collection is loaded through snapshots so a failed collection step can
 * be reverted. Progress is marked completed at the end of each request.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.EntryActionItems;
import com.sydalia.infra.setup.core.EntrySummary;
import com.sydalia.infra.setup.core.collection.ParametersCollection;
import com.sydalia.infra.setup.core.collection.ParametersCollectionSnapshots;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.collection.defaults.DefaultsHistory;
import com.sydalia.infra.setup.core.parallel.ParallelAction;
import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.parallel.ParallelSessions;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.Progress;

import org.jdom.Element;

// ---------------------------------------------------------------
public class RequestGuiSetupHandler extends GuiApiProgress
  // ---------------------------------------------------------------
  {

    public static final String REQUEST_TYPE = "gui-setup-handler";
    public static final String ID_START_INSTALLER = "start-installer";
    public static final String ID_APPTIER_EDIT = "apptier-edit";
    public static final String SUMMARY = "summary";

    /**
     * Passed unchanged to handleGuiRequest for every process that is collected.
     */
    public static final int PROCESS_COLLECTION = 100000;

    /**
     * Reloaded by SetupProcesses.load on each performRequest. Every private helper reads it, so
     * they must run only after that load.
     */
    private SetupProcesses m_processes;

    @Override
    // ---------------------------------------------------------
    public void performRequest(Element request, Element response) throws Throwable
      // ---------------------------------------------------------
      {
        // Must run in the main JVM. The thread is marked as main, and abort-on-error stays on
        // unless the "setup" branch turns it off.
        MainThread.verifyMainJvm();
        MainThread.setMainThread(true);
        setAbortOnError(true);

        // resetSession is passed on to SetupProcesses.load, to the snapshot loader and to
        // DefaultsHistory. All of them therefore see the same fresh-or-existing choice.
        boolean resetSession  = false;
          {
            // a new installer, server addition or framework uninstall starts a fresh session
            if (getRequestId().equals(ID_START_INSTALLER) || getRequestId().equals("server-add-details") || getRequestId().equals("framework-uninstall"))
              {
                resetSession = true;
                setSessionObjectByClass(this);
              }
            else
              {
                // Any other id reuses the stored session object. The true flag is passed through
                // to getSessionObject.
                getSessionObject(getClass(), true);
              }
          }

        m_processes = SetupProcesses.load(this, resetSession);
        // Only apptier-edit sets resetScopeSnashot and loads parameters in EDIT mode here.
        // apptier-uninstall loads in UNINSTALL mode. framework-uninstall defers its UNINSTALL load
        // until collectionRequest has a process.
        boolean resetScopeSnashot        = false;
        boolean immediateLoadParameters  = false;
        if (getRequestId().equals(ID_APPTIER_EDIT))
          {
            m_processes.loadParameters(request, FactorySetupMode.EDIT);
            resetScopeSnashot        = true;
          }
        else if (getRequestId().equals("apptier-uninstall"))
          {
            m_processes.loadParameters(request, FactorySetupMode.UNINSTALL);
          }
        else if (getRequestId().equals("framework-uninstall"))
          {
            immediateLoadParameters = true;
          }

        // The "setup" id installs with abort-on-error cleared. Every other id, including the ones
        // handled above, goes through parameter collection.
        if (getRequestId().equals("setup"))
          {
            setAbortOnError(false);
            installRequest(response);
          }
        else
          {
            collectionRequest(request, response, resetScopeSnashot, resetSession, immediateLoadParameters);
          }
        GuiApiProgress.updateProgressCompleted(this);
      }

    // ------------------------------------------------------------
    private void installRequest(Element response) throws PssInternalException
      // ------------------------------------------------------------
      {
        // Runs the loaded processes and saves the resulting action items to the session. It then
        // passes a ParallelRequest for this session with ACTION_ITEMS to ParallelSessions and adds
        // the items to the response.
        ActionItems items = m_processes.invoke(this, 1);
        items.saveToSession(this);
        ParallelRequest information = new ParallelRequest(getSessionId(), ParallelAction.ACTION_ITEMS);
        ParallelSessions.getInstance().update(information);
        EntryActionItems.addActionItemsForGuiInResponse(items, response);
        GuiApiProgress.updateProgressCompleted(this);
      }

    // --------------------------------------------------------------------
    private void collectionRequest(Element request, Element response, boolean resetScopeSnashot, boolean resetSession, boolean immediateLoadParameters) throws PssInternalException
      // --------------------------------------------------------------------
      {
        GuiApiProgress.updateProgress(this, new Progress(200001, "processes collection"));

        SetupProcess process;
        // When the session has no process yet, one is fetched or created from the setup-process
        // parameter. Otherwise the first process is the one handled.
        if (m_processes.getProcesses().size() == 0)
          {
            String processName = (new SetupParameters(request)).getParameterValue("setup-process", true);
            process        = m_processes.getOrCreate(processName, request, this);
          }
        else
          {
            process = m_processes.getProcesses().getFirst();
          }

        // framework-uninstall loads its parameters only here, once a process exists in
        // m_processes.
        if (immediateLoadParameters)
          {
            m_processes.loadParameters(request, FactorySetupMode.UNINSTALL);
          }

        boolean isSummary = isSummaryRequest(request);

        // Output is built in a temporary element and moved into the response only at the end. If
        // an exception is thrown on the way, the response gets none of the partial content.
        Element tempResponse = new Element("temp");
        // DefaultsHistory.updateDefaults runs with true before collection and with false, false
        // after it, so the two calls bracket all process collection.
        DefaultsHistory.updateDefaults(this, request, true, resetSession);
        collectionRequest(process, request, tempResponse, resetScopeSnashot, resetSession, isSummary);
        // The handled process is collected first, then every other process, all into the same
        // temporary element.
        handleOtherProcesses(request, tempResponse, process, resetScopeSnashot, resetSession, isSummary);
        // The summary is added after all processes have been collected, built from the handled
        // process and its defaults.
        if (isSummary)
          {
            EntrySummary entry = new EntrySummary(process, m_processes);
            Defaults defaults = DefaultsHistory.load(this, process).getDefault();
            entry.setDefaults(defaults);
            tempResponse.addContent(entry.invoke());
          }
        DefaultsHistory.updateDefaults(this, request, false, false);
        response.addContent(tempResponse.removeContent());
      }

    // ---------------------------------------------------------------------------------------
    private void handleOtherProcesses(Element request, Element response, SetupProcess handledProcess, boolean resetScopeSnashot, boolean resetSession, boolean isSummary) throws PssInternalException
      // ---------------------------------------------------------------------------------------
      {
        // Iterates over the processes of a SetupProcesses built from m_processes, not over
        // m_processes itself.
        SetupProcesses cloned = new SetupProcesses(m_processes);
        // The first process's mode is applied to each other process. When that mode is null, the
        // other processes are collected without calling updateMode.
        SetupMode mode = m_processes.getProcesses().getFirst().getMode();
        for (SetupProcess process : cloned.getProcesses())
          {
            // Processes are compared by reference, so only the exact handled object is skipped.
            if (handledProcess != process)
              {
                if (mode != null)
                  {
                    Defaults defaults = DefaultsHistory.load(this, process).getDefault();
                    process.updateMode(handledProcess, mode, defaults);
                  }
                collectionRequest(process, request, response, resetScopeSnashot, resetSession, isSummary);
              }
          }
      }


    // ---------------------------------------------------------------------------------------
    private void collectionRequest(SetupProcess process, Element request, Element response, boolean resetScopeSnashot, boolean resetSession, boolean isSummary) throws PssInternalException
      // ---------------------------------------------------------------------------------------
      {
        Defaults defaults = DefaultsHistory.load(this, process).getDefault();

        // The collection is loaded through the snapshot store before the GUI request is applied.
        // If handleGuiRequest throws any Exception, the process's snapshot is reverted and the
        // error is rethrown wrapped in an InfraException.
        ParametersCollection collection = ParametersCollectionSnapshots.load(this, request, process, resetSession);
        Element result;
        try
          {
            result = collection.handleGuiRequest(this, getRequestId(), request, isSummary, defaults, resetScopeSnashot, PROCESS_COLLECTION);
          }
        catch (Exception e)
          {
            ParametersCollectionSnapshots.revert(this, process);
            throw new InfraException(e, "rollback due to error");
          }
        // removeContent detaches the children from result so they can be added to the response.
        response.addContent(result.removeContent());
      }

    // -----------------------------------------------------
    private boolean isSummaryRequest(Element request) throws PssInternalException
      // -----------------------------------------------------
      {
        // Returns true only when required-response-elements exists and has a summary child. If
        // either is missing, the result is false.
        Element fields = request.getChild("required-response-elements");
        if (fields == null)
          {
            return false;
          }
        Element summary = fields.getChild(SUMMARY);
        if (summary == null)
          {
            return false;
          }
        return true;
      }
  }
