/*
 * Prepares and removes a unique working folder on Unix hosts under the configured injection
 * folder, and runs remote commands through the session.
 */
package com.sydalia.autodiscovery.injection;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.session.InfraSessionWrapper;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.shared.logger.Level;

public class UnixMachine extends AbstractMachine {

    public final static String UNIX_UNZIP_COMMAND = "unzip";

    protected UnixMachine(InfraSessionWrapper sesion) {
        super(sesion);
    }

    /**
     * The folder is the configured injection folder for the host plus "/" plus a generated unique
     * name. It is created, then entered with cd, in that order, because cd into a missing folder
     * fails. Since createDir does not throw, a failed creation shows up as the cd error.
     */
    public String createAndLoginADWorkingFolder() throws ADException {
        String hostname = m_InfraSesssionWrapper.getHostName();
        String workingDir = ADConfig.getADConfig().getInfraSessionUnixRemoteInjectionFolder(hostname) + "/" + FileUtils.generateUniqueFileName();
        createDir(workingDir);
        changeDir(workingDir);
        return workingDir;
    }

    /**
     * Removes the folder that the configuration names for cleaning on this host, with a 5-second
     * timeout. "cd /" comes first so the shell is not inside the tree being removed. This call
     * does not check the command's output, so only session errors or timeouts throw.
     */
    public void deleteADWorkingFolder() throws ADException {
        String hostname = m_InfraSesssionWrapper.getHostName();
        String workingDir = ADConfig.getADConfig().getUnixRemoteInjectionFolderToClean(hostname);
        try {
            String command = "cd /; rm -Rf " + workingDir;
            ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "UnixCommand running delete AD working dir command " + command + " on host: "
                    + hostname, (Object[]) null);
            m_InfraSesssionWrapper.runCommandByITL(command, 5000);
        }
        catch (SessionException e) {
            throw new ADException("1005163", new Object[]{workingDir, hostname, e.getCause()}, 1, e);
        }
        catch (TimeoutException e) {
            throw new ADException("1005163", new Object[]{workingDir, hostname, e.getCause()}, 4, e);
        }
    }

    /**
     * Returned to AbstractMachine, which may put the toolkit path before it.
     */
    protected String getUnzipCommand() {
        return UNIX_UNZIP_COMMAND;
    }
}
