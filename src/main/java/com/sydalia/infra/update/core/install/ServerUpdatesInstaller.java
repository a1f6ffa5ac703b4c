/*
 * Applies a set of updates to one server as a runnable list item. The constructor chooses which
 * updates to apply, and initialize must then bind the parameters and register the server with the
 * progress tracker before the task runs. doWork reloads the server, can check reachability and
 * transfer rate, then passes the sorted bundles this installer and the parameters. handleUpdate
 * applies one update and adds its action items to m_items. m_errorReported keeps a failure from
 * being reported to progress twice.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.TransferRateCheck;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.server.actions.CheckServerUp;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdatesSet;
import com.sydalia.infra.update.core.registry.UpdateRegistrySettings;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.taskpools.RunnableListItem;
import com.sydalia.shared.util.ui.UiMessage;

public class ServerUpdatesInstaller extends RunnableListItem {
    // invoking updates on a single server

    private DbServer m_server;
    private UpdatesSet m_updates;
    private UpdatesApplyParameters m_parameters;
    private boolean m_errorReported;
    private ActionItems m_items;

    public ServerUpdatesInstaller(DbServer dbServer, UpdatesSet updates, UpdatesApplyParameters parameters) throws PssInternalException {

        m_server = dbServer;
        m_updates = updates;
        // In restart-install mode every other update is dropped and only the restart update is
        // kept. The parameters are not stored here; initialize stores them.
        if (parameters.getMode().equals(UpdateClassMode.RESTART_INSTALL)) {
            m_updates = new UpdatesSet();
            m_updates.add(updates.getRestartUpdate());
        }
    }

    /**
     * doWork reads m_parameters, so this must be called first. runnableReset prepares the item to
     * run again.
     */
    public void initialize(UpdatesApplyParameters parameters) throws PssInternalException {

        m_parameters = parameters;
        parameters.getProgress().addServer(m_server, m_updates.size(), parameters.getMode());
        runnableReset();
    }

    @Override
    protected void doWork() throws Exception {

        MainThread.setMainThread(true);
        m_items = new ActionItems();
        // Replaces the constructor's server with a freshly loaded one, so getServer returns the
        // reloaded instance once the task has run.
        m_server = DbServer.loadById(m_server.getId(), true);
        m_errorReported = false;

        try {
            doWorkSafe();

        } catch (Throwable e) {
            // handleUpdate sets the flag after reporting a per-update failure, so the general
            // error is reported only when nothing more specific was.
            if (m_errorReported == false) {
                m_errorReported = true;
                m_parameters.getProgress().updateServerErrorGeneral(m_server, e);
            }

            UpdateLogger.warn("1002056", "update failed", new Object[]{m_server.getName()}, PssInternalException.getAdditionalLogParameters(e), e);
        }
    }

    private void doWorkSafe() throws PssInternalException {

        // With error handling off, a server that cannot be reached or a failed rate check surfaces
        // as an exception and is caught in doWork.
        if (UpdateRegistrySettings.getInstance().getSettingBoolean("check-transfer-rate")) {
            CheckServerUp checkServerUp = new CheckServerUp((GuiApi) null, m_server);
            checkServerUp.setHandleErrors(false);
            checkServerUp.invoke();

            TransferRateCheck rate = new TransferRateCheck(m_parameters.getGuiApi(), m_server);
            rate.setAbortTerminate(false);
            rate.setCheckServer(false);
            rate.invoke();
        }

        InstalledBundles bundles = m_updates.getBundlesSorted();
        UpdateLogger.fine("bundles on server " + m_server.getName() + " mode " + m_parameters.getMode() + " are:\n" + bundles);

        bundles.invoke(this, m_parameters);
        // Disk space is checked only after every bundle has been invoked.
        m_parameters.getDiskSpace().check(m_parameters, m_server);
    }

    public void handleUpdate(Update update) throws PssInternalException {

        m_parameters.getProgress().updateServerStatus(m_server, update, true, null, m_parameters);

        try {
            handleUpdateWorker(update);
            m_parameters.getProgress().updateServerStatus(m_server, update, false, null, m_parameters);

        } catch (Throwable e) {

            m_parameters.getProgress().updateServerStatus(m_server, update, false, e, m_parameters);
            // Set before rethrowing so doWork does not report the same failure again.
            m_errorReported = true;
            throw new InfraException(e, "apply update " + update.getId() + " failed");
        }
    }

    private void handleUpdateWorker(Update update) throws PssInternalException {

        // Matches the update's string form wrapped in pipes. For example, a skip list "|A|B|"
        // skips an update whose string is "A". A skipped update still gets start and finish status
        // from handleUpdate.
        if (UpdateRegistrySettings.getInstance().getSkipUpdates().contains("|" + update + "|")) {
            UpdateLogger.fine("skipping update " + update);
            return;
        }

        UpdateLogger.fine("start update " + update + " on server " + m_server.getName());
        if (m_parameters.getMode().isDbUpdateStart()) {
            update.updateInstallStart(m_server);
        }

        // Runs the installer returned by deepClone rather than the manifest's own instance.
        UpdateInstaller installer = update.getManifest().getInstaller().deepClone();
        ActionItems items = installer.invoke(m_parameters, update, m_server);
        m_items.add(items);

        // Completion is recorded only in INSTALL mode, while the start record depends on
        // isDbUpdateStart.
        if (m_parameters.getMode().equals(UpdateClassMode.INSTALL)) {
            update.updateInstallComplete(m_server);
        }

        UpdateLogger.fine("complete update " + update + " on server " + m_server.getName());
    }

    public ActionItems getActionItems() {

        return m_items;
    }

    public DbServer getServer() {

        return m_server;
    }

    @Override
    public String toString() {

        // Any exception while building the text returns its message instead.
        try {
            return m_server.getName() + " " + m_updates.toString();

        } catch (Exception e) {
            return e.getMessage();
        }
    }

    public boolean isErrorReported() {

        return m_errorReported;
    }

    public void updateServerStatusToCannotRun() throws PssInternalException {

        m_parameters.getProgress().updateServerMessage(m_server, new UiMessage(21349, "cannot run due to other failures"));
    }

}
