/*
 * Copies files to remote hosts through a session and keeps a static record of which source files
 * each host and working directory already hold, so a repeat request is skipped. Zip files are
 * unpacked on the target right after they are copied. Cleanup drops the record and removes the
 * remote working folder, so a later injection copies everything again.
 */
package com.sydalia.autodiscovery.injection;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.manage.EventsManager;
import com.sydalia.autodiscovery.session.ADTransportSession;
import com.sydalia.autodiscovery.session.InfraSessionWrapper;
import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// injects files into remote machines and remembers which files were injected
public class InjectorMgr {

    /**
     * Static and shared by every session. Keys come from generateInjectionKey, and each value
     * lists source paths exactly as they were passed in.
     */
    private static Map<String, List<String>> m_filesInjectedToMachines = new HashMap<String, List<String>>();

    /**
     * Does nothing unless the cleanup setting is on. The record is removed before the folder is
     * deleted, so even if the delete throws, later injections copy again. The session must be an
     * InfraSessionWrapper for the cast to work.
     */
    public static void cleanupMachine(ADTransportSession session) throws ADException {
        if (ADConfig.getADConfig().getInfraSessionCleanupInjectionFolder()) {
            m_filesInjectedToMachines.remove(generateInjectionKey(session));
            Machine machine = MachineFactory.createMachine((InfraSessionWrapper) session);
            machine.deleteADWorkingFolder();
        }
    }

    /**
     * The target directory is the source file's relative folder, as given by FileUtils.
     */
    public static void injectFile(ADTransportSession transportSession, Session session,
                                  String sourceFile, boolean isAscii) throws ADException, CopyFileException {
        String targetDir = FileUtils.getRelativeFolderFromFile(sourceFile);
        injectFile(transportSession, session, sourceFile, targetDir, isAscii);
    }

    /**
     * The file is marked injected only after the copy, the event and any unzip all succeed, so a
     * failure leaves it unrecorded and the next call retries it. A CopyFileException passes
     * through unchanged, and a SessionException becomes ADException with code 1.
     */
    public static void injectFile(ADTransportSession transportSession, Session session, String sourceFile,
                                  String targetDir, boolean isAscii) throws ADException, CopyFileException {
        String injectionKey = generateInjectionKey(transportSession);
        if (!wasInjected(injectionKey, sourceFile)) {
            try {
                session.copyFile(sourceFile, targetDir, isAscii);
                EventsManager.getInstance().publishDetectionSetupEnd(transportSession.getHostName(),
                                                                     transportSession.getSessionType(),
                                                                     transportSession.getLastUsedInjector());
                if (sourceFile.endsWith(".zip")) {
                    Machine machine = MachineFactory.createMachine((InfraSessionWrapper) transportSession);
                    // Unpacks into ".", the session's current directory on the remote host, not
                    // into targetDir.
                    machine.extractFiles(new String[]{sourceFile}, ".");
                }
                setFileInjected(injectionKey, sourceFile);
            } catch (SessionException exception) {
                throw new ADException("Unable to inject file", 1, exception);
            }
        }
    }

    /**
     * For host "srv1" with working dir "/tmp/ad1" the key is "srv1_/tmp/ad1". With no working dir
     * it is just "srv1", so different working folders on one host are tracked separately.
     */
    private static String generateInjectionKey(ADTransportSession transportSession) {
        String key = transportSession.getHostName();
        String workingDir = transportSession.getWorkingDir();
        if (workingDir != null) {
            key += "_" + workingDir;
        }
        return key;
    }

    /**
     * Creates the list the first time a key is seen. Duplicates are not filtered here, because
     * injectFile has already checked wasInjected.
     */
    private static void setFileInjected(String injectionKey, String fileName) {
        List<String> injectedFiles = m_filesInjectedToMachines.get(injectionKey);
        if (injectedFiles == null) {
            injectedFiles = new ArrayList<String>();
            m_filesInjectedToMachines.put(injectionKey, injectedFiles);
        }
        injectedFiles.add(fileName);
    }

    /**
     * Matches the exact string, so one file reached through two different path spellings counts as
     * two files.
     */
    private static boolean wasInjected(String injectionKey, String fileName) {
        boolean rc = false;
        List<String> injectedFiles = m_filesInjectedToMachines.get(injectionKey);
        if (injectedFiles != null) {
            rc = injectedFiles.contains(fileName);
        }
        return rc;
    }
}
