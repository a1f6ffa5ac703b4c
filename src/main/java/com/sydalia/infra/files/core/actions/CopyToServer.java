/*
 * Transfers one local file to a server and reports progress while doing so. doUnsafeProcess shows
 * message 17609 naming the server and file, then hands the path to a FilesHandler bound to that
 * server and port. Any failure is wrapped into an InfraException with error 17605 and log data,
 * and a skipped failure is only traced.
 */
package com.sydalia.infra.files.core.actions;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.ui.UiMessage;

public class CopyToServer extends GuiInteractiveWrapperStandardLog
{
    private String m_filePath;
    private String m_serverFullName;
    private int m_port;

    public CopyToServer(GuiApi guiApi, String filePath, String serverFullName, int port) throws PssInternalException
    {
        super(guiApi, SetupLogger.getLogger());

        setIncludeIgnore(false);
        // Skipping is offered only when the general-ignore registry setting allows it; ignoring
        // never is.
        setIncludeSkip(SetupRegistrySettings.getInstance().getSettingGeneralIgnore());
 
        m_filePath = filePath;
        m_serverFullName = serverFullName;
        m_port = port;
    }

    @Override
    protected void doUnsafeProcess() throws PssInternalException
    {
        // The remote target is named by the path without its folder part.
        String fileName = new EnhancedFile(m_filePath).getFileWithoutFolder();

        try
        {
            // show in the progress message which file is now being copied
            SetupLogger.getLogger().fine("starting transfer of file (" + m_filePath + ") to server (" + m_serverFullName + ")");                 

            UiMessage message = new UiMessage(17609);
            message.setParameter("server-name", m_serverFullName);
            message.setParameter("file-name", fileName);

            GuiApiProgress.updateProgressMessage(getGuiApi(), message);

            FilesHandler handler = new FilesHandler(m_serverFullName, m_port);
            handler.transferFileAlways(m_filePath, fileName);

            SetupLogger.getLogger().fine("finished transfer of file (" + m_filePath + ") to server (" + m_serverFullName + ")");
        }

        catch (Exception exception)
        {
            // Reached for any Exception in the block, including a failed progress update, so
            // callers see error 17605 with the original as cause.
            InfraException setupException = new InfraException(exception, "copy of file(" + m_filePath + ") to server(" + m_serverFullName + ") failed");
            setupException.setErrorNumber(17605);
            setupException.setParameter("server", m_serverFullName);
            setupException.setParameter("file", m_filePath);
            setupException.setLogData("1002205", new Object[] { m_filePath, m_serverFullName });
            throw setupException;
        }
    }


    @Override
    protected void handleSkipIgnore(PssInternalException error)
    {
        SetupLogger.trace("skipped copy of file(" + m_filePath + ") to server(" + m_serverFullName + ")");
    }

}
