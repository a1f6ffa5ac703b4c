/*
 * Holds the files to transfer to one server, keyed by file name, and drives their extraction.
 * prepareExtract checks that the server is up and has enough disk space, but only when at least
 * one file needs extraction. Each file's own prepareExtract is called only from that disk check.
 * extract then runs each file's extraction, and handleErrors is passed on to the checks.
 */
package com.sydalia.infra.setup.core.files;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.actions.CheckFreeSpace;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.infra.setup.core.server.actions.CheckServerUp;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;

import java.util.HashMap;

public class ServerTransferredFiles
{
    private DbServer                           m_server;
    /**
     * Keyed by file name, so adding a second file with the same name replaces the first.
     */
    private HashMap< String, TransferredFile> m_files = new HashMap< String, TransferredFile>();
    private SetupProcess                       m_process;

    public ServerTransferredFiles( SetupProcess process, DbServer server )
    {
        m_process = process;
        m_server = server;
    }

    public void add( TransferredFile transferredFile )
            throws PssInternalException
    {

        m_files.put( transferredFile.getFileName(), transferredFile );
    }

    public void prepareExtract( DbProxy proxy, boolean handleErrors )
            throws PssInternalException
    {

        boolean needPrepareExtract = false;

        // The scan stops at the first file that needs extraction.
        for ( TransferredFile file : m_files.values() )
        {
            if ( file.getExtract() )
            {
                needPrepareExtract = true;
                break;
            }
        }
        if ( needPrepareExtract )
        {
            ensureServerUp( handleErrors );
            checkDiskSpace( proxy, handleErrors );
        }
    }

    private void ensureServerUp( boolean handleErrors )
            throws PssInternalException
    {
        Server server = m_process.getServers().getServerByName( m_server.getName(), true );
        // New servers skip the up check.
        if ( server.isNewServer() )
        {
            return;
        }
        CheckServerUp checkServerUp = new CheckServerUp( m_process, m_server );
        checkServerUp.setHandleErrors( handleErrors );
        checkServerUp.invoke();
    }

    private void checkDiskSpace( DbProxy proxy, boolean handleErrors )
            throws PssInternalException
    {
        // Summed over every file in the map, not only the extracting ones: for example, 100 and
        // 250 give 350.
        long requiredSpace = 0;
        for ( TransferredFile file : m_files.values() )
        {
            file.prepareExtract( m_process );
            requiredSpace += file.getRequiredSpaceExtract( proxy );

        }
        Server server = m_process.getServers().getServerByName( m_server.getName(), true );
        CheckFreeSpace checkFreeSpace;
        // With the listener running, free space is checked through the listener port; otherwise
        // the server's connection object is passed as well.
        if ( server.isListenerRunning() )
        {
            checkFreeSpace = new CheckFreeSpace( m_process.getGuiApi(),
                    m_server.getFullName(),
                    m_server.getPort(),
                    m_server.getInstallationFolder(),
                    requiredSpace );
        }
        else
        {
            checkFreeSpace = new CheckFreeSpace( m_process.getGuiApi(),
                    m_server.getFullName(),
                    m_server.getPort(),
                    server.getServerConnection(),
                    m_server.getInstallationFolder(),
                    requiredSpace );
        }
        checkFreeSpace.setHandleErrors( handleErrors );
        checkFreeSpace.invoke();
    }

    /**
     * Files are extracted in HashMap iteration order, which is not specified.
     */
    public void extract( FileExtractEventType fileExtractEventType, boolean showLockedErrorsInGui )
            throws PssInternalException
    {
        for ( TransferredFile file : m_files.values() )
        {
            file.doExtract( m_process, fileExtractEventType, showLockedErrorsInGui );
        }
    }

}
