/*
 * Windows form of a machine: it reuses the session's current directory as the working folder, does
 * not delete one, and names the unzip executable.
 */
package com.sydalia.autodiscovery.injection;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.session.InfraSessionWrapper;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.session.CPPSession;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;

public class WindowsMachine extends AbstractMachine {


    public final static String WINDOWS_UNZIP_COMMAND = "unzip.exe";

    protected WindowsMachine(InfraSessionWrapper sesion) {
        super(sesion);
    }

    /**
     * Creates nothing. It returns the current directory that the session reports, which requires
     * the infra session to be a CPPSession. A failure to read it is wrapped as ADException with
     * code 1.
     */
    public String createAndLoginADWorkingFolder() throws ADException {
        String workingFolder;
        CPPSession session = ((CPPSession) m_InfraSesssionWrapper.getInfraSession());
        try {
            workingFolder = session.getSessionPwd();
            ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "session working dir on server "
                    + session.getConnectionProperties().getHostName() + " is:" + workingFolder, null);
        }
        catch (SessionException e) {
            throw new ADException("Unable to get the session working dir", 1, e);
        }
        return workingFolder;
    }

    public void deleteADWorkingFolder() throws ADException {
        // no-op on Windows
    }

    /**
     * The ".exe" name is added after the toolkit path when the host has no unzip cached.
     */
    protected String getUnzipCommand() {
        return WINDOWS_UNZIP_COMMAND;
    }
}
