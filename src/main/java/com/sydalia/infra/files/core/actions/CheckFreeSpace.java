/*
 * Checks that a folder has at least a required amount of free space, and throws a parameterised
 * InfraException carrying RESOURCE when it does not. Each constructor passes into init, which
 * fixes the server, port, folder, byte requirement and the source of the free-space figure.
 * doUnsafeProcess then reads free space in megabytes from one of three sources, converts the
 * requirement to megabytes, logs both and compares them. When the failure is skipped,
 * handleSkipIgnore only traces the last computed figures.
 */
package com.sydalia.infra.files.core.actions;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.transport.ServerConnection;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestFreeSpace;

import java.io.File;

public class CheckFreeSpace extends GuiInteractiveWrapperStandardLog
{
    public final static int RESOURCE = 17603;

    private GuiApi m_guiApi;
    private String m_serverFullName;
    private int m_port;
    private String m_folder;
    /**
     * Requirement in bytes; m_requiredMega and m_freeMega hold the megabyte figures computed in
     * doUnsafeProcess.
     */
    private long m_required;
    private long m_requiredMega;
    private long m_freeMega;
    /**
     * True only for the four-argument constructor, where free space comes from the GUI reply
     * instead of the server.
     */
    private boolean m_useGuiApi;
    private ServerConnection m_connection;

    private void init(GuiApi guiApi, String serverFullName, int port, ServerConnection connection, String folder, long required, boolean useGuiApi)
    {
        m_guiApi = guiApi;
        m_serverFullName = serverFullName;
        m_port = port;
        m_folder = folder;
        m_required = required;
        m_connection = connection;
        m_useGuiApi = useGuiApi;

        // Ignoring a shortage is never offered; only the GUI variant also turns off
        // abort-terminate and error handling in the base wrapper.
        setIncludeIgnore(false);

        if (m_useGuiApi)
        {
            setAbortTerminate(false);
            setHandleErrors(false);
        }
    }


    public CheckFreeSpace(GuiApi guiApi, String serverFullName, int port, String folder, long required)
    {
        super(guiApi, SetupLogger.getLogger());
        init(guiApi, serverFullName, port, null, folder, required, false);
    }

    public CheckFreeSpace(GuiApi guiApi, String serverFullName, int port, ServerConnection connection, String folder, long required) throws PssInternalException
    {
        super(guiApi, SetupLogger.getLogger());
        init(guiApi, serverFullName, port, connection, folder, required, false);
    }

    /**
     * Checks the absolute path of the current working directory on the server whose address and
     * port come from SiteConfigParms.
     */
    public CheckFreeSpace(GuiApi guiApi, long required) throws PssInternalException
    {
        super(guiApi, SetupLogger.getLogger());

        File file = new File(".");

        String folder = file.getAbsolutePath();

        SiteConfigParms configParms = new SiteConfigParms();

        init(guiApi, configParms.getI3FPServerAddress(), configParms.getI3FPServerPort(), null, folder, required, false);

    }


    /**
     * Port is 0 and no connection is kept, because free space is asked of the GUI; the name still
     * appears in the log and error parameters.
     */
    public CheckFreeSpace(GuiApi guiApi, String fullName, String installationFolder, long requiredSpace)
    {
        super(guiApi, SetupLogger.getLogger());
        init(guiApi, fullName, 0, null, installationFolder, requiredSpace, true);
    }



    @Override
    protected void doUnsafeProcess() throws PssInternalException
    {
        if (m_useGuiApi)
        {
            NotifyRequestFreeSpace notify = new NotifyRequestFreeSpace();
            UserResponse response = m_guiApi.signalUserAction(notify, null);

            m_freeMega = response.getFreeSpace().getSpaceMb();
        }

        else
        {
            // Without a connection, a FilesHandler reports kilobytes, which are divided by 1024
            // (e.g. 3,145,728 KB gives 3072 MB); a connection reports megabytes directly.
            if (m_connection == null)
                m_freeMega = new FilesHandler(m_serverFullName, m_port).freeSpaceKilobytes(m_folder) / 1024;
            else
                m_freeMega = m_connection.getFreeSpaceMb(m_folder);
        }

        // Integer division truncates, so 1,572,863 bytes becomes 1 MB, and a requirement below 1
        // MB becomes 0 and passes whenever free space is non-negative.
        m_requiredMega = m_required / 1024 / 1024;


        SetupLogger.getLogger().fine("checking free space on server (" + m_serverFullName + ") folder (" + m_folder + ") free (" + m_freeMega + "M) required (" + m_requiredMega + "M)");

        if (m_freeMega >= m_requiredMega)
            return;
        
        InfraException error = new InfraException(null, "required free space is " + m_requiredMega + " mega. free space is " + m_freeMega + " mega");
        error.setErrorNumber(RESOURCE);
        error.setParameter("server", m_serverFullName);
        error.setParameter("free", Long.toString(m_freeMega));
        error.setParameter("required", Long.toString(m_requiredMega));
        
        String folder = m_folder;
        
        // A literal "." folder is replaced in the error by the installation folder registered for
        // this server and port, if one is found; otherwise "." is reported.
        if (m_folder.equals("."))
        {
            DbServer server = DbServer.loadByFullNameAndPort(m_serverFullName, m_port, false, false);
            if (server != null)
                folder = server.getInstallationFolder();            
        }
        
        error.setParameter("folder", folder);
        error.setLogData("1002202", new Object[] { m_serverFullName, Long.toString(m_requiredMega), Long.toString(m_freeMega) });
        throw error;
    }

    @Override
    protected void handleSkipIgnore(PssInternalException error)
    {
        SetupLogger.trace("free space requirement ignored. server(" + m_serverFullName + ") free(" + m_freeMega + ") required(" + m_requiredMega + ").");
    }

}
