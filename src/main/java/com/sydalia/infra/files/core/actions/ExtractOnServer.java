/*
 * Extracts a previously transferred file on a server, then removes its staged copy and .rsa
 * companion from the server's distribution folder. doUnsafeProcess serializes extract across all
 * instances with a static lock. extract shows progress message 17610, runs the extraction and
 * passes failures to handleError, then deletes both staged files through delete, which retries
 * once after a pause. isLockedError decides which failures count as locked files, and the two
 * constructor flags choose whether such failures are ignored or rethrown without GUI error
 * handling.
 */
package com.sydalia.infra.files.core.actions;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapper;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;

public class ExtractOnServer extends GuiInteractiveWrapperStandardLog
{
    private static volatile Object m_lock = new Object();

    private String m_fileName;
    private String m_serverFullName;
    private int m_port;
    private FileExtractEventType m_eventType;
    /**
     * When false, locked-file extraction errors are rethrown marked to skip the wrapper's error
     * handling.
     */
    private boolean m_showLockedErrorsInGui = true;
    /**
     * When true, locked-file extraction errors are swallowed and the staged files are still
     * deleted.
     */
    private boolean m_ignoreLockedErrors = false;


    public ExtractOnServer(GuiApi guiApi, String fileName, String serverFullName, int port, FileExtractEventType eventType, boolean showLockedErrorsInGui, boolean ignoreLockedErrors)
    {
        super(guiApi, SetupLogger.getLogger());

        m_fileName = fileName;
        m_serverFullName = serverFullName;
        m_port = port;

        m_eventType = eventType;
        m_showLockedErrorsInGui = showLockedErrorsInGui;
        m_ignoreLockedErrors = ignoreLockedErrors;
    }



    @Override
    protected void doUnsafeProcess() throws PssInternalException
    {
        // extractions are serialized across all instances
        synchronized (m_lock)
        {
            extract();
        }
    }


    private void extract() throws PssInternalException
    {
        SetupLogger.getLogger().fine("starting extract of file (" + m_fileName + ") on server (" + m_serverFullName + ") event (" + m_eventType.toString() + ")");

        UiMessage message = new UiMessage(17610);
        message.setParameter("server-name", m_serverFullName);
        message.setParameter("file-name", m_fileName);

        GuiApiProgress.updateProgressMessage(getGuiApi(), message);

        FilesHandler handler = new FilesHandler(m_serverFullName, m_port);

        try
        {
            handler.extractFile(m_fileName, true, null, m_eventType);
        }

        catch (PssInternalException error)
        {
            handleError(error);
        }

        SetupLogger.getLogger().fine("finished extract of file (" + m_fileName + ") on server (" + m_serverFullName + ")");

        // Runs only when the extraction succeeded or a locked error was ignored.
        delete(handler, "distribution/" + m_fileName);
        delete(handler, "distribution/" + m_fileName + ".rsa");

        SetupLogger.getLogger().fine("finished delete of file (" + m_fileName + ") on server (" + m_serverFullName + ")");
    }


    private void handleError(PssInternalException error) throws PssInternalException
    {
        // Ignoring takes precedence over the GUI flag; every other error, locked or not, is
        // rethrown.
        if (m_ignoreLockedErrors && isLockedError(error))
        {
            SetupLogger.trace(error, "expected locked files error is ignored");
            return;
        }


        if (!m_showLockedErrorsInGui && isLockedError(error))
            error.setInternalData(GuiInteractiveWrapper.SKIP_HANDLE_ERRORS, "true");

        throw error;
    }

    private void delete(FilesHandler handler, String file) throws PssInternalException
    {
        try
        {
            deleteWorker(handler, file);
        }

        catch (Exception error)
        {
            // Any failure that is not a locked error propagates with its original error.
            if (!isLockedError(error))
            {
                if (error instanceof PssInternalException)
                    throw (PssInternalException) error;
                if (error instanceof RuntimeException)
                    throw (RuntimeException) error;
                // A checked exception that is not a PssInternalException is replaced by a new
                // InfraException without the original as cause.
                throw new InfraException(null, "failed deleting file (" + file + ")");
            }

            // locked files error: wait one second and retry the deletion once
            EnhancedTime.sleep(1000);
            // The second attempt is not wrapped, so a repeated failure of either kind leaves
            // delete unchanged.
            deleteWorker(handler, file);
        }
    }

    private void deleteWorker(FilesHandler handler, String file) throws PssInternalException
    {
        handler.deleteFile(file);
    }


    @Override
    protected void handleSkipIgnore(PssInternalException error)
    {
        SetupLogger.trace("skipped extract of file(" + m_fileName + ") on server(" + m_serverFullName + ")");
    }


    public static boolean isLockedError(Throwable error) throws PssInternalException
    {
        // Only codes 11701, 11705 and 11699 qualify. E.g. code 11705 whose stack text contains
        // "Permission Denied" is locked after lower-casing, while the same code with "disk full"
        // is not.
        if (PssInternalException.getError(error).getCode() != 11701 &&
            PssInternalException.getError(error).getCode() != 11705 &&
            PssInternalException.getError(error).getCode() != 11699)
            return false;

        String message = PssInternalException.getMessageStackTrace(error, true);

        message = EnhancedString.lower(message);

        if (message.contains("cannot delete old"))
            return true;

        if (message.contains("permission denied"))
            return true;

        return false;
    }



}
