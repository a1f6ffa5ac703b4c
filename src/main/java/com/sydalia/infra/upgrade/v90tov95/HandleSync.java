/*
 * Clears old sync files and, only on the main side, resets the per-proxy sync state before
 * starting a local sync. doWork always deletes the files in the two sync folders first. When
 * m_isMain is true, it then walks every database proxy to clear its sync postfix and adjust its
 * proxy file, and afterwards starts the sync. m_isMain is fixed in the constructor and gates both
 * of these later steps.
 */
package com.sydalia.infra.upgrade.v90tov95;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.sync.core.SyncFilesHandler;
import com.sydalia.shared.sync.core.SyncRunner;

import java.io.File;

public class HandleSync {

    /**
     * Set once by the constructor; when false, doWork only deletes the old sync files.
     */
    private boolean m_isMain;

    public HandleSync(boolean isMain) {
        m_isMain = isMain;
    }

    /**
     * performs sync sub upgrade step
     * 
     * @throws PssInternalException
     *             on io error
     */
    protected void doWork() throws PssInternalException {
        // File deletion runs on both sides and comes before the proxy handling and the sync run.
        deleteSyncFiles();

        if (m_isMain) {
            handleProxySyncFiles();
        }

        if (m_isMain) {
            SyncRunner syncRunner = new SyncRunner(true, true, true, true);
            syncRunner.startLocalSync();
        }
    }

    /**
     * deletes old sync file
     * 
     * @throws PssInternalException
     *             on error
     */
    private void deleteSyncFiles() throws PssInternalException {
        deleteSyncFiles(SyncFilesHandler.FILES_ETC_PATH);
        deleteSyncFiles(SyncFilesHandler.FILES_TEMP_PATH);
    }

    /**
     * deletes sync files from a specific location
     * 
     * @param path
     *            the location to delete from
     * @throws PssInternalException
     *             on io error
     */
    private void deleteSyncFiles(String path) throws PssInternalException {
        File[] files = new File(path).listFiles();
        for (File file : files) {
            // Every other entry in the folder is deleted, but the result of delete is not checked.
            // A file that cannot be removed stays silently, and a subfolder is removed only if it
            // is empty, as File.delete does.
            if (file.getName().equals("MAIN_IN_SYNC_DIFF.xml"))
                continue;

            file.delete();
        }
    }

    private void handleProxySyncFiles() throws PssInternalException {
        for (DbProxy db : DbProxies.loadAll(true)) {
            removeSyncSuffix(db);
            // Proxies with the main product installed lose their proxy file; all other proxies get
            // one registered through addProxyFile with a null second argument.
            if (RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(db)) {
                String path = SyncFilesHandler.getProxyFile(db.getId());
                new File(path).delete();
                // File.delete reports failure only through its return value, so existence is
                // checked again and turned into an InfraException.
                if (new File(path).exists())
                    throw new InfraException(null, "failed removing file " + path);
            } else {
                SyncFilesHandler.addProxyFile(db.getId(), null);
            }
        }
    }

    private void removeSyncSuffix(DbProxy db) throws PssInternalException {
        // The settings folder is created first so that setValue has a parent to write the postfix
        // into; the postfix is then cleared.
        QuickRegistry.createDir("/registry/products/infrastructure/sync/settings", db);
        QuickRegistry.setValue("/registry/products/infrastructure/sync/settings/proxy-template-postfix", "", db);
    }
}
