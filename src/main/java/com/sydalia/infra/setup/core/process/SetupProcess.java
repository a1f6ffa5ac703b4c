/*
 * Drives one setup run from parameters to installed result. Call init first: it copies the
 * caller's parameters and creates empty installer and action-item lists. loadParameters then fills
 * defaults once and snapshots them. invoke resets progress and prepares components, then
 * installers (ad hoc, component, then self installers), and runs them. On any throwable it logs,
 * rolls back the installers and rethrows wrapped; in every case it signals the parallel end and
 * writes the history log. Progress totals are added by progressAddRequired while preparing, and
 * progressReportCompleted credits work done, pushing it to the GUI in progress mode. The static
 * produce methods build a concrete process through FactorySetupProcess and collect its parameters
 * from a batch request.
 */
package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.entries.process.EntryCheckFreeSpaceOnMain;
import com.sydalia.infra.setup.components.entries.process.EntryDistributionSourceOk;
import com.sydalia.infra.setup.components.entries.process.EntryProxyId;
import com.sydalia.infra.setup.components.entries.process.EntryProxyIdDetect;
import com.sydalia.infra.setup.components.entries.process.EntryProxyVersion;
import com.sydalia.infra.setup.components.installers.commit.InstallerCommitActionItems;
import com.sydalia.infra.setup.components.installers.general.InstallerBackup;
import com.sydalia.infra.setup.components.installers.general.InstallerPackagesClean;
import com.sydalia.infra.setup.components.installers.general.InstallerSync;
import com.sydalia.infra.setup.components.installers.general.InstallerTransferFiles;
import com.sydalia.infra.setup.components.installers.general.InstallerUpdateI3FocalPoint;
import com.sydalia.infra.setup.components.types.ComponentInstallationTypeBa;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.ParametersCollection;
import com.sydalia.infra.setup.core.collection.Summary;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.parallel.EntryParallelism;
import com.sydalia.infra.setup.core.parallel.ParallelAction;
import com.sydalia.infra.setup.core.parallel.ParallelNotifier;
import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.server.Servers;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.Progress;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;

/**
 * setup process base class<br>
 * hold attributes to drive setup process<br>
 * <br>
 * &nbsp;- parameters<br>
 * &nbsp;- components includes its installers (extracted from its setup handler
 * and it's vsm collection)<br>
 * &nbsp;- servers<br>
 * <br>
 * concrete class is produced by FactorySetupProcess<br>
 *
 */
public abstract class SetupProcess implements Comparable<SetupProcess>, Cloneable {

  /**
   * Keys into SetupParameters; loadSelfParameters gives this one a placeholder text only when the
   * caller left it unset.
   */
  public static final String PARAMETER_INSTALLATION_CD_PATH = "installation-cd-path";

  /**
   * Parsed lazily by getMode through FactorySetupMode; setMode writes the mode object back under
   * this key.
   */
  public static final String PARAMETER_SETUP_MODE = "setup-mode";

  // when set, overrides the mode of all components
  public static final String PARAMETER_SETUP_MODE_OVERRIDE = "setup-mode-override-components";

  /**
   * Written by init with getName and again by loadParameters with the factory's process name,
   * which overwrites it.
   */
  public static final String PARAMETER_SETUP_PROCESS = "setup-process";

  public static final String PARAMETER_SETUP_CLIENT_MACHINE = "setup-client-machine";

  /**
   * Stored by produce and produceAndRunWithRequest only when a non-null user id is passed.
   */
  public static final String PARAMETER_USER_ID = "login-user-id";

  /**
   * Read by isGuiMode, which treats a missing value as false.
   */
  public static final String PARAMETER_GUI_MODE = "gui-mode";

  /**
   * Filled by loadSelfParameters with the detected proxy's id, read as an integer by getProxy and
   * dropped by removeNonUserParameters.
   */
  public static final String PARAMETER_DETECTED_PROXY_ID = "detected-proxy-id";

  public static final String PARAMETER_PROXY_ALIAS = "proxy-alias";

  public static final String PARAMETER_IGNORE_VERSION = "ignore-version";

  public static final String PARAMETER_PACKAGES_CLEAN = "packages-clean";

  public static final String PARAMETER_SKIP_BACKUP = "skip-backup";

  public static final String PARAMETER_SKIP_SYNC_DB = "skip-sync-db";

  /**
   * Built by prepareComponents; null until a prepare has run.
   */
  private ComponentsInstallations m_components;

  /**
   * Created empty by init, filled by prepareInstallers, rolled back when invoke fails and replaced
   * with an empty list by updateSummary.
   */
  private Installers m_installers;

  // adhoc installers, added before the components' installers
  private Installers m_adhocInstallers = null;

  /**
   * Cache for getMode; stays null until the mode parameter is present and parsed. After it is
   * cached, later edits to the parameter are ignored unless setMode is called.
   */
  private SetupMode m_mode;

  /**
   * The servers hold a back-reference to this process, so deepClone rebinds the copy to the clone.
   */
  private Servers m_servers = new Servers(this);

  private SetupParameters m_parameters;

  /**
   * Snapshot taken at the end of loadParameters and compared against by
   * isParameterBeforeEditChanged.
   */
  private SetupParameters m_parametersBeforeEditChange = new SetupParameters();

  /**
   * Filled while installers run; appended to the history on success and returned to remote callers
   * by produceAndRunWithRequest.
   */
  private ActionItems m_actionItems;

  private GuiApi m_guiApi;

  // progress reported to the gui while the process runs
  private Progress m_progress;

  // for debugging
  private String m_progressRequirement = "";

  /**
   * One line per progressReportCompleted call that has a progress object; traced by
   * logFinishAlways only when non-empty.
   */
  private String m_progressPerformed = "";

  /**
   * Non-null only inside updateSummary, where progressAddRequired routes disk-space estimates into
   * it.
   */
  private Summary m_summary = null;

  /**
   * Makes loadParameters run once per instance. Object.clone copies the flag, so a clone of a
   * loaded process also counts as loaded.
   */
  private boolean m_loaded = false;

  /**
   * Messages gathered during the run and written out by logFinishAlways through
   * SetupLogger.history.
   */
  private UiMessages m_historyLog = new UiMessages();

  public abstract String getName();

  public abstract String getNiceName() throws PssInternalException;

  protected abstract SetupProcessPriority getPriority();

  protected abstract ComponentsInstallations getComponents() throws PssInternalException;

  protected abstract SetupProcesses getRequiredProcesses() throws PssInternalException;

  /**
   * Default self installers, in this order. prepareInstallers adds them after every component
   * installer. Subclasses may override to change the set.
   */
  protected Installers getSelfInstallers() throws PssInternalException {
    Installers ret = new Installers();
    ret.addInstaller(new InstallerBackup(this));
    ret.addInstaller(new InstallerSync(this));
    ret.addInstaller(new InstallerPackagesClean(this));
    ret.addInstaller(new InstallerTransferFiles(this));
    ret.addInstaller(new InstallerCommitActionItems(this));
    ret.addInstaller(new InstallerUpdateI3FocalPoint(this));
    return ret;
  }

  public void setAdhocInstallers(Installers installers) {
    m_adhocInstallers = installers;
  }

  /**
   * Never replaces a CD path the caller already gave. It does always overwrite the detected proxy
   * id with a fresh detection.
   */
  protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion)
      throws PssInternalException {
    m_parameters.setParameterIfNotSet(PARAMETER_INSTALLATION_CD_PATH,
        "--- this field should be updated by the user ---");
    DbProxy proxy = EntryProxyId.detectProxy(getParameters(), true);
    getParameters().setParameter(PARAMETER_DETECTED_PROXY_ID, proxy.getId());
  }

  /**
   * set each component parameter and for each component vsm instance set it's parameter
   *
   * @throws PssInternalException internal error in pss
   */
  public void loadParameters(LoadPasswords loadPasswords, boolean blockByServerVersion)
      throws PssInternalException {
    // Later calls return here, so user edits and the snapshot made below are not overwritten.
    if (m_loaded) {
      return;
    }
    String setupProcessName = new FactorySetupProcess().getProcessName(this);
    m_parameters.setParameter(PARAMETER_SETUP_PROCESS, setupProcessName);
    loadSelfParameters(loadPasswords, blockByServerVersion);
    // Product setup handlers load their parameters after this process has set its own, including
    // the detected proxy id.
    RegisteredProducts.getInstance().getSetupHandlers().loadParameters(this, loadPasswords);
    m_parameters.setParameterIfNotSet(PARAMETER_SETUP_MODE,
        "--- this field should be updated by the user ---");
    // Deep copy, so edits made later to m_parameters do not leak into the snapshot.
    m_parametersBeforeEditChange = (SetupParameters) m_parameters.deepClone();
    m_loaded = true;
    SetupLogger.trace("parameters loaded for " + this + ":\n" + m_parameters);
  }

  /**
   * Works on a deep copy, so the caller's parameter object is not changed by this process. Every
   * other parameter access assumes init has run, because m_parameters is null before it.
   */
  public void init(SetupParameters parameters, GuiApi guiApi) throws PssInternalException {
    m_parameters = (SetupParameters) parameters.deepClone();
    m_parameters.setParameter(PARAMETER_SETUP_PROCESS, getName());
    m_guiApi = guiApi;
    progressReset();
    m_installers = new Installers();
    m_actionItems = new ActionItems();
  }

  public void progressReset() throws PssInternalException {
    // Built with TIME_FOR_SETUP_MECHANISM units for the mechanism itself; doWork credits the same
    // 13 units once the installers finish.
    m_progress =
        new Progress(TIME_FOR_SETUP_MECHANISM, "setup process " + getName());
  }

  /**
   * In GUI progress mode, adopts the progress object stored in the session under "__progress".
   * Otherwise the current one is kept.
   */
  public void progressUseSession() throws PssInternalException {
    if (GuiApiProgress.isGuiProgressMode(m_guiApi)) {
      m_progress = (Progress) m_guiApi.getSessionObject("__progress");
    }
  }

  /**
   * Does nothing without a progress object or when the GUI is not in progress mode.
   */
  private void progressSendToGui() throws PssInternalException {
    if (null == m_progress) {
      return;
    }
    if (GuiApiProgress.isGuiProgressMode(m_guiApi)) {
      GuiApiProgress updater = (GuiApiProgress) m_guiApi;
      updater.setProgress(m_progress);
    }
  }

  public void progressAddRequired(
      int estimatedDuration, String reason, DbServer server, long estimatedSize)
      throws PssInternalException {
    // Checked before the progress guard, so disk space is recorded even with no progress object; a
    // size of zero adds nothing.
    if ((null != m_summary) && (0 != estimatedSize)) {
      m_summary.addDiskSpace(server, estimatedSize);
    }
    if (null == m_progress) {
      return;
    }
    // For example, duration 5 with reason "copy" appends "expected progress (5) for (copy)" and
    // adds 5 to the total. A null reason skips only the trace line.
    if (null != reason) {
      m_progressRequirement +=
          "expected progress ("
              + estimatedDuration
              + ") for ("
              + reason
              + ")"
              + "\n";
    }
    m_progress.addToTotal(estimatedDuration, reason);
  }

  public void progressReportCompleted(int completedDuration, String reason)
      throws PssInternalException {
    // Without a local progress object the completed amount goes straight to the GUI, and nothing
    // is added to m_progressPerformed.
    if (null == m_progress) {
      // no progress object: push the value directly to the gui
      GuiApiProgress.updateProgress(m_guiApi, completedDuration, reason);
    } else {
      m_progress.addToCurrent(completedDuration, reason);
      progressSendToGui();
      // The status part shows current and total as read after the addition.
      m_progressPerformed +=
          "progress "
              + completedDuration
              + " (status "
              + m_progress.getCurrent()
              + "/"
              + m_progress.getTotal()
              + ") for ("
              + reason
              + ")"
              + "\n";
    }
  }

  public Progress progressGet() {
    return m_progress;
  }


  public GuiApi getGuiApi() {
    return m_guiApi;
  }

  public void setGuiApi(GuiApi guiApi) {
    m_guiApi = guiApi;
  }

  /**
   * Returns null while the mode parameter is absent, and tries parsing again on the next call.
   */
  public SetupMode getMode() throws PssInternalException {
    if (null == m_mode) {
      String string = m_parameters.getParameterValue(PARAMETER_SETUP_MODE, false);
      if (null != string) {
        m_mode = new FactorySetupMode().produce(string);
      }
    }
    return m_mode;
  }

  public void setMode(SetupMode mode) throws PssInternalException {
    m_mode = mode;
    m_parameters.setParameter(PARAMETER_SETUP_MODE, mode);
  }

  public void addHistoryLogMessage(UiMessage message) throws PssInternalException {
    m_historyLog.add(message);
  }

  private void logStartup() throws PssInternalException {
    // getMode may parse and cache the mode here, before any installer runs.
    SetupLogger.traceMajor("starting " + getName() + " " + getMode() + " setup process");
    SetupLogger.trace("setup parameters are:" + "\n" + m_parameters.toString());
    // History entry carrying the process nice name and the full parameter dump.
    UiMessage message = new UiMessage(17680);
    message.setParameter("process", getNiceName());
    message.setParameter("parameters", m_parameters.toString());
    addHistoryLogMessage(message);
  }

  private void logError(Throwable e) throws PssInternalException {
    SetupLogger.trace(e, "error in setup process");
    UiMessage message = new UiMessage(17681);
    message.setParameter("error", PssInternalException.getMessageStackTrace(e, false));
    addHistoryLogMessage(message);
  }

  private void logFinishSuccessLast() throws PssInternalException {
    SetupLogger.traceMajor(getName() + " " + getMode() + " setup process done");
  }

  /**
   * Runs in invoke's finally block, so completed progress and the history log are written on
   * success and failure alike.
   */
  private void logFinishAlways() throws PssInternalException {
    if (m_progressPerformed.length() > 0) {
      SetupLogger.trace("completed progress action are:" + "\n" + m_progressPerformed);
    }
    SetupLogger.history(m_historyLog.getText(UiLanguage.DEFAULT, false), null);
  }

  /**
   * Adds the action-item text to the history only when at least one action item exists.
   */
  private void logFinishSuccessFirst() throws PssInternalException {
    addHistoryLogMessage(new UiMessage(17682));
    if (m_actionItems.getSize() > 0) {
      UiMessage message = new UiMessage(17684);
      message.setParameter("actions", m_actionItems.getTextOldFormat(UiLanguage.DEFAULT, false));
      addHistoryLogMessage(message);
    }
  }

  /**
   * A failure in doWork or in logFinishSuccessFirst is caught. It is logged first, so the error
   * reaches the history even if rollback then throws. Then it is wrapped in InfraException.
   */
  public void invoke() throws PssInternalException {
    logStartup();
    try {
      progressReset();
      doWork();
      logFinishSuccessFirst();
    } catch (Throwable t) {
      logError(t);
      m_installers.rollback();
      throw new InfraException(t, "error in setup process");
    } finally {
      // The parallel end notice and the history output happen whether the run succeeded or failed.
      parallelEnd();
      logFinishAlways();
    }
    // Reached only when nothing was thrown, so "done" is traced only for successful runs.
    logFinishSuccessLast();
  }

  private void parallelEnd() throws PssInternalException {
    // Tells the parallel mechanism, through the GUI API and this process's parameters, that this
    // setup has ended.
    ParallelRequest request = new ParallelRequest(getGuiApi(), getParameters(), ParallelAction.SETUP_END);
    new ParallelNotifier().update(request);
  }

  public Servers getServers() throws PssInternalException {
    return m_servers;
  }

  public void setServers(Servers servers) throws PssInternalException {
    m_servers = servers;
  }

  private void doWork() throws PssInternalException {
    // Needs m_progress to be non-null, which invoke makes sure of by calling progressReset just
    // before.
    updateDescription(17615);
    prepare();
    doInstallers();
    // Credits the units that progressReset reserved for the setup mechanism, then marks the
    // progress completed.
    progressReportCompleted(TIME_FOR_SETUP_MECHANISM, "setup itself");
    m_progress.setCompleted();
    updateDescription(17616);
  }

  /**
   * Sets the progress message, with the process nice name as its "process-name" parameter, and
   * pushes it to the GUI.
   */
  private void updateDescription(int resource) throws PssInternalException {
    UiMessage uiMessage = new UiMessage(resource);
    uiMessage.setParameter("process-name", getNiceName());
    m_progress.setUiMessage(uiMessage);
    progressSendToGui();
  }

  private void prepare() throws PssInternalException {
    // prepareInstallers collects installers from m_components, so the components must be prepared
    // first.
    prepareComponents();
    // self - after components !!
    prepareInstallers();
    progressSendToGui();
    // By now the components and installers have added their estimates through progressAddRequired.
    SetupLogger.trace("requirements for progress are:" + "\n" + m_progressRequirement);
  }

  private void doInstallers() throws PssInternalException {
    SetupLogger.trace("running installers");
    m_installers.invoke();
  }

  public SetupParameters getParameters() {
    return m_parameters;
  }

  public SetupParameters getParametersBeforeEditChange() {
    return m_parametersBeforeEditChange;
  }

  /**
   * For example, old "a" and new "b" gives true, both null gives false, and old null with new "b"
   * gives handleNullChange. A missing snapshot counts as a null old value.
   */
  public boolean isParameterBeforeEditChanged(String parameterName, boolean handleNullChange)
      throws PssInternalException {
    String oldValue = null;
    if (null != m_parametersBeforeEditChange) {
      oldValue = m_parametersBeforeEditChange.getParameterValue(parameterName, false);
    }
    String newValue = getParameters().getParameterValue(parameterName, false);
    if ((null == oldValue) && (null == newValue)) {
      return false;
    }
    if ((null == oldValue) || (null == newValue)) {
      if (handleNullChange) {
        return true;
      } else {
        return false;
      }
    }
    if (oldValue.equals(newValue)) {
      return false;
    }
    return true;
  }

  private void prepareInstallers() throws PssInternalException {
    SetupLogger.trace("preparing installers");
    // Order is ad hoc, then component, then self installers. m_adhocInstallers stays null unless
    // setAdhocInstallers was called.
    m_installers.addInstallers(m_adhocInstallers);
    m_installers.addInstallers(m_components.collectInstallers(this));
    // collect the components' installers first and only after that add self installers
    m_installers.addInstallers(getSelfInstallers());
    // Prepared only after all three groups are present, then dumped to the log.
    m_installers.prepare();
    m_installers.dumpToLog();
  }

  public void prepareComponents() throws PssInternalException {
    SetupLogger.trace("preparing components");
    // Starts from the product handlers' components and appends this process's own getComponents
    // before preparing them all.
    m_components = RegisteredProducts.getInstance().getSetupHandlers().getComponents(this);
    m_components.addComponentsInstallations(getComponents());
    m_components.prepare(this);
    // if an override mode is given, apply it to all components
    String overrideModeString =
        getParameters().getParameterValue(PARAMETER_SETUP_MODE_OVERRIDE, false);
    // Applied after prepare and before fixMode, so every component gets the override mode first
    // and fixMode works on the result.
    if (null != overrideModeString) {
      SetupMode overrideMode = new FactorySetupMode().produce(overrideModeString);
      for (ComponentInstallation installation : m_components.getList()) {
        installation.setMode(overrideMode);
      }
    }
    ComponentInstallationTypeBa.fixMode(m_components, this);
    m_components.dumpToLog();
  }

  public ComponentsInstallations getComponentsInstallations() {
    return m_components;
  }

  public ActionItems getActionItems() {
    return m_actionItems;
  }

  // priority is reversed for uninstall
  private SetupProcessPriority getPriorityByModeSafe() {
    // Turns the checked exception into null, so compareTo, which cannot throw it, can call this.
    try {
      return getPriorityByMode();
    } catch (PssInternalException e) {
      return null;
    }
  }

  private SetupProcessPriority getPriorityByMode() throws PssInternalException {
    SetupProcessPriority priority = getPriority();
    // Uses the cached m_mode rather than getMode, so a mode not yet parsed leaves the priority
    // unreversed.
    if (m_mode instanceof SetupModeUninstall) {
      priority = priority.reverse();
    }
    return priority;
  }

  /**
   * Orders by priority, reversed for processes in uninstall mode.
   */
  public int compareTo(SetupProcess process) {
    return getPriorityByModeSafe().compareTo(process.getPriorityByModeSafe());
  }

  public boolean equals(Object object) {
    // Processes are equal when their names are equal, which keeps equals consistent with hashCode.
    if (!(object instanceof SetupProcess)) {
      return false;
    }
    return equals((SetupProcess) object);
  }

  public boolean equals(SetupProcess other) {
    if (!getName().equals(other.getName())) {
      return false;
    }
    return true;
  }

  public int hashCode() {
    return getName().hashCode();
  }

  public String toString() {
    return getName();
  }

  public String getIds() {
    // Object.toString gives an identity string, which tells apart clones that compare equal by
    // name.
    return "process id: " + super.toString() + " " + m_servers.getIds();
  }

  public void updateMode(
      SetupProcess mainProcess, SetupMode modeToSet, Defaults defaultsToUpdateWith)
      throws PssInternalException {
    // null-op by default
    return;
  }

  public void updateSummary(Summary summary) throws PssInternalException {
    // prepare the process only to collect summary data, then restore servers
    // and clear installers so the real process data is not affected
    Servers servers = m_servers.deepClone(this);
    m_summary = summary;
    // While m_summary is set, progressAddRequired adds disk-space estimates to the summary. The
    // prepared components stay in m_components afterwards.
    prepare();
    summary.addComponents(m_components);
    m_installers = new Installers();
    m_servers = servers;
    m_summary = null;
  }

  public SetupProcess deepClone() throws PssInternalException {
    SetupProcess ret;
    try {
      // Object.clone is shallow: components, installers, action items, progress and the history
      // log stay shared with the original.
      ret = (SetupProcess) clone();
    } catch (Exception e) {
      throw new InfraException(e, "failed to clone");
    }
    ret.m_parameters = (SetupParameters) m_parameters.deepClone();
    // Rebinds the copied servers to the clone rather than to this process.
    ret.m_servers = m_servers.deepClone(ret);
    return ret;
  }

  public CollectionEntries getCollectionEntries() throws PssInternalException {
    CollectionEntries entries = new CollectionEntries();
    // Entries checked during parameter collection; subclasses may add more on top of these.
    entries.addEntry(new EntryParallelism(this));
    entries.addEntry(new EntryProxyId(this));
    entries.addEntry(new EntryProxyIdDetect(this));
    entries.addEntry(new EntryProxyVersion(this));
    entries.addEntry(new EntryDistributionSourceOk(this));
    entries.addEntry(new EntryCheckFreeSpaceOnMain(this));
    return entries;
  }

  /**
   * Same test as equals, by name only, but the argument must be a SetupProcess.
   */
  public boolean isSameEntity(SetupProcess other) throws PssInternalException {
    if (!other.getName().equals(getName())) {
      return false;
    }
    return true;
  }

  /**
   * Progress units reserved for the setup mechanism itself, added by progressReset and credited at
   * the end of doWork.
   */
  private static final int TIME_FOR_SETUP_MECHANISM = 13;

  public static SetupProcess produce(
      SetupParameters parameters, GuiApi guiApi, String userId, boolean blockLoadParameters)
      throws PssInternalException {
    // Written into the caller's parameter object itself, before the factory sees it.
    if (null != userId) {
      parameters.setParameter(SetupProcess.PARAMETER_USER_ID, userId);
    }
    SetupProcess process = new FactorySetupProcess().produce(parameters, guiApi);
    // Fills the new process's parameters from the batch request; blockLoadParameters is passed
    // through unchanged.
    new ParametersCollection(process).handleBatchRequest(guiApi, parameters, blockLoadParameters);
    // at this stage process can be ready for regular invocation
    return process;
  }

  // produces the process and invokes it
  public static SetupProcess produceAndRun(
      SetupParameters parameters, GuiApi guiApi, String userId, boolean blockLoadParameters)
      throws PssInternalException {
    SetupProcess process = produce(parameters, guiApi, userId, blockLoadParameters);
    process.invoke();
    return process;
  }

  // runs locally on the main server, otherwise sends the request to the main server
  public static ActionItems produceAndRunWithRequest(
      SetupParameters parameters, GuiApi guiApi, String userId, boolean blockLoadParameters)
      throws PssInternalException {
    // On the main server the process runs here and its action items are returned directly.
    if (MainInformation.isMainServer()) {
      SetupProcess process = produceAndRun(parameters, guiApi, userId, blockLoadParameters);
      return process.getActionItems();
    }
    // Off the main server the user id must be in the parameters themselves, because only their XML
    // is sent.
    if (null != userId) {
      parameters.setParameter(PARAMETER_USER_ID, userId);
    }
    // Sends a single "simple-setup" request to "/main" and builds the returned action items from
    // its first response.
    Requestor requestor = new Requestor("in-setup-simple", "/main");
    requestor.addRequest("simple-setup", parameters.toXml());
    requestor.sendRequests();
    return new ActionItems(requestor.getFirstResponse());
  }

  public DbProxy getProxy() throws PssInternalException {
    // Needs PARAMETER_DETECTED_PROXY_ID to be set, which loadSelfParameters does.
    return DbProxy.loadById(
        getParameters().getParameterValueAsInteger(PARAMETER_DETECTED_PROXY_ID, true), true);
  }

  public boolean isGuiMode() throws PssInternalException {
    return getParameters().getParameterValueAsBooleanWithDefault(PARAMETER_GUI_MODE, false);
  }

  /**
   * Drops the detected proxy id, which loadSelfParameters sets again on the next load.
   */
  public void removeNonUserParameters() throws PssInternalException {
    getParameters().removeParameter(PARAMETER_DETECTED_PROXY_ID);
  }
}
