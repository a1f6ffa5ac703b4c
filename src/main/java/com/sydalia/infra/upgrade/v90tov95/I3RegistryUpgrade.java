/*
 * Refreshes the infrastructure and auto-discovery registry files on disk from the distribution zip
 * during an upgrade. doWork first keeps a one-time copy of the old setup folder. It then
 * re-extracts a fixed list of files, removes the informer AD file, overwrites three setup values
 * and extracts login settings only if they are missing. Finally it deletes leftover .status files
 * under two roots and refreshes the proxy-specific registry files. The main-thread flag is forced
 * to true for the whole run and restored in finally, even when a step throws. m_isMain only
 * decides where the zip is read from.
 */
package com.sydalia.infra.upgrade.v90tov95;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.zip.EnhancedZipFile;

import java.io.File;

import org.jdom.Element;

public class I3RegistryUpgrade {
    /**
     * True selects the installer folder under the configured distribution source location; false
     * selects the relative distribution folder.
     */
    private boolean m_isMain;

    public I3RegistryUpgrade(boolean isMain) throws PssInternalException {
        m_isMain = isMain;

        // make sure registry is writable
        new EnhancedFile("./products/i3fp/registry/").makeWritableDefault();
    }

    public void doWork() throws PssInternalException {
        // The caller's flag is saved so the finally block can put it back after the forced true
        // value.
        boolean isMain = MainThread.isMainThread();

        try {
            MainThread.setMainThread(true);

            copyOldSetup();

            update();

            deleteSyncFiles();
            // Runs only after the .status files are gone and all extractions are done.
            RegistryProxySpecificFiles.refresh();
        } finally {
            MainThread.setMainThread(isMain);
        }
    }

    private void copyOldSetup() throws PssInternalException {
        String target = "./products/i3fp/registry/products/infrastructure/setup_old";

        // The copy is skipped when setup_old already exists, so running the step again does not
        // replace the saved copy with already-upgraded setup files.
        if (new File(target).exists())
            return;

        new LocalFilesUtility().copyFileRecursive("./products/i3fp/registry/products/infrastructure/setup",
                target, true, false);
    }

    /** deletes sync files */
    private void deleteSyncFiles() throws PssInternalException {
        // Each root is made writable right before its recursive delete.
        new EnhancedFile("./products/i3fp/registry").makeWritableDefault();

        deleteSyncFiles("./products/i3fp/registry");
        new EnhancedFile("./products/i3fp/main/registry_proxies").makeWritableDefault();
        deleteSyncFiles("./products/i3fp/main/registry_proxies");
    }

    /**
     * deletes files with .status extension in a path
     * 
     * @param path
     *            the path to remove the files from
     * @throws PssInternalException
     *             on io error
     */
    private void deleteSyncFiles(String path) throws PssInternalException {
        File file = new File(path);
        // Recursion ends at files: a file is deleted only if its name ends with .status, and
        // directories are descended into child by child.
        if (file.isFile()) {
            if (file.getName().endsWith(".status"))
                file.delete();
            return;
        }
        File[] children = file.listFiles();
        for (File child : children) {
            deleteSyncFiles(child.getPath());
        }
    }

    private void update() throws PssInternalException {
        // The auto-discovery files come from a different registry root than the infrastructure
        // files below, through extractFullFileAd.
        extractFullFileAd("detectors/generic/ad-detect-apache_unix.xml");
        extractFullFileAd("detectors/generic/ad-detect-apache_windows.xml");
        extractFullFileAd("detectorsConfiguration.xml");
        extractFullFile("settings.xml");

        extractFullFile("action-item/products/IN.xml");
        extractFullFile("agents/ivp/DN.xml");
        extractFullFile("agents/ivp/FS.xml");
        extractFullFile("agents/ivp/IN.xml");
        extractFullFile("agents/ivp/IS.xml");
        extractFullFile("agents/ivp/JE.xml");
        extractFullFile("agents/ivp/OR.xml");
        extractFullFile("agents/ivp/PF.xml");
        extractFullFile("agents/ivp/PU.xml");
        extractFullFile("agents/ivp/PW.xml");
        extractFullFile("agents/ivp/SP.xml");
        extractFullFile("agents/ivp/SQ.xml");
        extractFullFile("agents/ivp/ST.xml");
        extractFullFile("agents/ivp/SY.xml");
        extractFullFile("agents/ivp/TP.xml");
        extractFullFile("agents/ivp/UD.xml");
        extractFullFile("agents/ivp/WW.xml");
        extractFullFile("agents/settings.xml");
        extractFullFile("backup/settings.xml");
        extractFullFile("dialogs/settings.xml");
        extractFullFile("controller/settings.xml");
        extractFullFile("editor/settings.xml");
        extractFullFile("events/settings.xml");
        extractFullFile("informer/products/IN.xml");
        extractFullFile("informer/settings.xml");

        extractFullFile("logger/settings/loggers/com.sydalia.infra.cluster.shared.xml");
        extractFullFile("logger/settings/loggers/com.sydalia.infra.setup.history.xml");
        extractFullFile("logger/settings/loggers/com.sydalia.infra.setup.trace.xml");
        extractFullFile("logger/settings/loggers/com.sydalia.infra.security.audit.xml");
        extractFullFile("logger/settings/loggers/com.sydalia.infra.sts.statistics.xml");
        extractFullFile("logger/settings/loggers/com.sydalia.infra.thin.audit.xml");
        extractFullFile("logger/settings/loggers/com.sydalia.infra.time.diff.history.xml");
        extractFullFile("logger/settings/loggers/com.sydalia.infra.time.resync.history.xml");
        extractFullFile("logger/settings/loggers/com.sydalia.infra.update.history.xml");
        extractFullFile("logger/settings/loggers/default-c.xml");
        extractFullFile("logger/settings/consts.xml");

        extractFullFile("logger/settings/old/loggers/default-c.xml");
        extractFullFile("logger/settings/old/loggers/default-java.xml");

        extractFullFile("logger/settings/old/loggers/com.sydalia.infra.cluster.shared.xml");
        extractFullFile("logger/settings/old/loggers/com.sydalia.infra.setup.history.xml");
        extractFullFile("logger/settings/old/loggers/com.sydalia.infra.setup.trace.xml");
        extractFullFile("logger/settings/old/loggers/com.sydalia.infra.sts.statistics.xml");
        extractFullFile("logger/settings/old/loggers/com.sydalia.infra.update.history.xml");

        // The default Java logger file goes through the public extractJavaLoggerFile, which uses
        // the same infrastructure path as the surrounding calls.
        extractJavaLoggerFile();

        extractFullFile("logger/settings/consts.xml");

        extractFullFile("main/settings.xml");
        extractFullFile("requests/settings.xml");

        extractFullFile("roles/configuration/ui/IN.xml");
        extractFullFile("scheduler/products/IN.xml");
        extractFullFile("scheduler/products/INBA.xml");

        extractFullFile("setup/cd-path.xml");

        extractFullFile("setup/products/IS.xml");
        extractFullFile("setup/products/OR.xml");
        extractFullFile("setup/products/SP.xml");
        extractFullFile("setup/products/SQ.xml");
        extractFullFile("setup/products/SY.xml");
        extractFullFile("setup/products/UD.xml");
        extractFullFile("setup/products/WW.xml");

        extractFullFile("sts/settings.xml");

        extractFullFile("support/products/IN.xml");
        extractFullFile("taskpools/products/IN.xml");
        extractFullFile("thin/settings.xml");

        extractFullFile("ui/settings.xml");

        // Removed after the extractions, so the informer AD file is absent after every run.
        new LocalFilesUtility()
                .deleteFileRecursive("./products/i3fp/registry/products/infrastructure/informer/products/AD.xml");

        // update setup settings values
        handleSetup();

        // Login settings are handled last, after the setup values have been written.
        handleLoginSettings();
    }

    private void handleLoginSettings() throws PssInternalException {
        Element login = QuickRegistry.getTree("/registry/products/infrastructure/login/");
        // An existing settings child is left as it is; the login settings file is extracted only
        // when that child is absent.
        if (login.getChild("settings") != null)
            return;

        extractFullFile("login/settings.xml");
    }

    private void handleSetup() throws PssInternalException {
        // These three values are overwritten on every run, whatever the existing registry holds.
        QuickRegistry.setValue("/registry/products/infrastructure/setup/settings/recommend-send-wait-time", 30000);
        QuickRegistry.setValue("/registry/products/infrastructure/setup/settings/free-space-tmp-mega", 10);
        QuickRegistry.setValue("/registry/products/infrastructure/setup/settings/ulimit-data-required", 512000);
    }

    /**
     * extracts the default-java.xml logger settings to the registry
     * 
     * @throws PssInternalException
     *             on failure to extract
     */
    public void extractJavaLoggerFile() throws PssInternalException {
        extractFullFile("logger/settings/loggers/default-java.xml");
    }

    private void extractFullFile(String fileName) throws PssInternalException {
        // For example, "settings.xml" becomes
        // ./products/i3fp/registry/products/infrastructure/settings.xml.
        String filePath = "./products/i3fp/registry/products/infrastructure/" + fileName;
        extractFileFullPath(filePath);
    }

    private void extractFullFileAd(String fileName) throws PssInternalException {
        String filePath = "./products/i3fp/registry/products/auto-discovery/" + fileName;
        extractFileFullPath(filePath);
    }

    private void extractFileFullPath(String filePath) throws PssInternalException {
        // make sure it does not start with ./ or .\
        if (filePath.startsWith("./") || filePath.startsWith(".\\")) {
            // For example, ./products/i3fp/registry/products/infrastructure/settings.xml becomes
            // products/i3fp/registry/products/infrastructure/settings.xml. That stripped relative
            // path is used both for the folders on disk and as the name passed to extractFile.
            filePath = filePath.substring(2);
        }

        // create necessary folders for the file
        EnhancedFile file = new EnhancedFile(filePath);
        // The parent folders are created before the extraction writes the file.
        file.createFoldersForFile();

        // build base part of distribution path
        String base;

        if (m_isMain) {
            // On the main side, a configured location of X gives X/installer, so the zip read is
            // X/installer/psin_i3fp_ALL.zip.
            base = SetupRegistrySettings.getInstance().getSetting("distribution-source-location") + "/installer";
        } else {
            base = "distribution";
        }

        // complete str with / and file name
        String distribution = base + "/psin_i3fp_ALL.zip";

        EnhancedZipFile zipExtracter = new EnhancedZipFile(distribution);
        zipExtracter.extractFile(filePath, null);

        // make sure no left over ".status" file remains
        new LocalFilesUtility().deleteFileRecursive(filePath + ".status");
    }
}
