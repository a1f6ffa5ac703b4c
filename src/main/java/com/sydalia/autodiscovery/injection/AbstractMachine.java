/*
 * Carries out shared remote-machine steps through one session wrapper: unzipping archives,
 * creating directories and changing directory. Subclasses supply the platform's unzip executable
 * name. Remote commands are run through the wrapper, and output is read as failure. Session errors
 * become ADException with code 1, and timeouts become ADException with code 4.
 */
package com.sydalia.autodiscovery.injection;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.session.InfraSessionWrapper;
import com.sydalia.autodiscovery.shared.ITLException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.session.HostsTransportCache;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.shared.logger.Level;

/**
 * Common remote machine operations: extracting zip files and handling directories.
 */
public abstract class AbstractMachine implements Machine {

    /**
     * Supplies the host name, OS type, server id and infra session used by every operation here
     * and in subclasses.
     */
    protected InfraSessionWrapper m_InfraSesssionWrapper;

    protected AbstractMachine(InfraSessionWrapper sesion) {
        this.m_InfraSesssionWrapper = sesion;
    }

    /**
     * Builds the unzip command once, then runs it for each archive in turn with a 60-second
     * timeout. The first failure throws, so later archives in the array are not extracted. When
     * the host is cached as lacking unzip, the bundled toolkit copy is used instead.
     */
    public void extractFiles(String[] zipFilesName, String targetDir) throws ADException {
        String command = null;
        String hostName = m_InfraSesssionWrapper.getHostName();
        String unzipPath = "";
        if (!HostsTransportCache.getUnzipExists(m_InfraSesssionWrapper.getServerId(), hostName)) {
            unzipPath = "products/auto-discovery/toolkit";
        }
        String unzipCommand = getUnzipCommand(unzipPath);
        for (int i = 0; i < zipFilesName.length; i++) {
            // For example, "unzip -oq pkg.zip -d ." runs quietly and overwrites existing files
            // without prompting.
            command = unzipCommand + " -oq " + zipFilesName[i] + " -d " + targetDir;
            StringBuffer resultSB = new StringBuffer();
            try {
                m_InfraSesssionWrapper.runCommandByITL(command, 60000L, resultSB);
                if (resultSB.length() > 0) // No output from a successful command
                {
                    // Output is normally a failure. Output mentioning "may be an executable" is
                    // accepted, so that message does not abort the extraction.
                    if (resultSB.indexOf("may be an executable") == -1) {
                        throw new ADException("Unable to run command:" + command + " on host " + m_InfraSesssionWrapper.getHostName() + ". Reason:" + resultSB, 1);
                    }
                }
            }
            catch (SessionException e) {
                throw new ADException("Unable to run command:" + command + " on host " + m_InfraSesssionWrapper.getHostName(), 1, e);
            }
            catch (TimeoutException e) {
                throw new ADException("Unable to run command:" + command + " on host " + m_InfraSesssionWrapper.getHostName() + " because of timeout", 4, e);
            }
        }
    }

    /**
     * Creates the directory only when the existence check fails. A creation error is logged as a
     * warning and not thrown, so the caller goes on, and a later step such as changeDir is where
     * the problem surfaces.
     */
    public void createDir(String directory) throws ADException {
        if (!checkDirectoryExists(directory)) {
            try {
                m_InfraSesssionWrapper.getInfraSession().createDirectory(directory);
            }
            catch (ITLException e) {
                ADLogger.focalLogger.log(Level.WARNING, "1005126", (Object[]) null, e);
            }
        }
    }

    /**
     * A session error during the check is logged and read as "does not exist", which makes
     * createDir try to create the directory.
     */
    protected boolean checkDirectoryExists(String directory) {
        boolean rc;
        try {
            rc = m_InfraSesssionWrapper.getInfraSession().isDirectoryExists(directory);
        }
        catch (SessionException e) {
            rc = false;
            ADLogger.focalLogger.log(Level.FINE, ADLogger.NO_RESOURCE, "unable to check whether directory " + directory + " exists.", null, e);
        }
        return rc;
    }

    /**
     * Has a 5-second timeout. Any output from the cd counts as failure.
     */
    public void changeDir(String directory) throws ADException {
        String command = "cd " + directory;
        runITLCommandNoOutput(command, 5000);
    }

    /**
     * Used for commands expected to print nothing. Any text in the result buffer is put into the
     * ADException message as the reason.
     */
    private void runITLCommandNoOutput(String command, long timeout) throws ADException {
        ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "running " + command + " on host: " + m_InfraSesssionWrapper.getHostName(), (Object[]) null);
        try {
            StringBuffer resultSB = new StringBuffer();
            m_InfraSesssionWrapper.runCommandByITL(command, timeout, resultSB);
            if (resultSB.length() > 0) {
                throw new ADException("Unable to run command:" + command + " on host " + m_InfraSesssionWrapper.getHostName() + ". Reason:" + resultSB, 1);
            }
        }
        catch (SessionException e) {
            throw new ADException("Unable to run command:" + command + " on host " + m_InfraSesssionWrapper.getHostName(), 1, e);
        }
        catch (TimeoutException e) {
            throw new ADException("Unable to run command:" + command + " on host " + m_InfraSesssionWrapper.getHostName() + " because of timeout", 4, e);
        }
    }

    /**
     * An empty path returns the bare executable name. Otherwise the result is the path, the OS
     * separator and the name, converted for the OS type, for example the toolkit folder plus
     * "/unzip" on Unix.
     */
    private String getUnzipCommand(String pathToUnzip) {
        String unzipCommand = getUnzipCommand();
        String osType = m_InfraSesssionWrapper.getHostOSType();
        if (!pathToUnzip.equals("")) {
            StringBuilder sb = new StringBuilder(pathToUnzip);
            sb.append(FileUtils.getPathSeperatorByOs(osType));
            sb.append(unzipCommand);
            unzipCommand = FileUtils.convertPathByOsType(osType, sb.toString());
        }
        return unzipCommand;
    }

    protected abstract String getUnzipCommand();
}
