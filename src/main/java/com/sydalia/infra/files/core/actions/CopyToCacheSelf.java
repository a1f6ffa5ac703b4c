/*
 * Stages a file and its .rsa companion from a source folder into the relative distribution folder,
 * then runs the inherited cache extraction. Both copies and the extraction run under one lock
 * shared by every instance, so concurrent self installs within the process do not overlap. Each
 * copy is tried up to three times before an InfraException with error 17602 is thrown.
 */
package com.sydalia.infra.files.core.actions;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.requests.progress.GuiApi;

import java.io.File;

public class CopyToCacheSelf extends CopyToCache
{
    private static volatile Object m_lock = new Object();
    private String m_sourceFolder;
    /**
     * Holds the same file name CopyToCache keeps privately, for building the copy paths here.
     */
    private String m_fileName;

    public CopyToCacheSelf(GuiApi guiApi, String sourceFolder, String fileName, String toFolder) throws PssInternalException
    {
        super(guiApi, fileName, toFolder);
        m_sourceFolder = sourceFolder;
        m_fileName = fileName;
    }

    @Override
    protected void doUnsafeProcess() throws PssInternalException
    {
        // protect multiple self installs...
        synchronized (m_lock)
        {
            copyToDistributionFolder("");
            copyToDistributionFolder(".rsa");
            super.doUnsafeProcess();
        }
    }

    private void copyToDistributionFolder(String extn) throws PssInternalException
    {
        String from = m_sourceFolder + File.separator + m_fileName + extn;
        // The target is relative to the working directory and keeps the source's name and
        // extension.
        String to = "distribution" + File.separator + m_fileName + extn;

        // retry the copy up to three times before failing
        int retryCount = 3;

        while (true)
        {
            try
            {
                SetupLogger.getLogger().fine("start to copy file (" + from + ") to (" + to + ")");
                new LocalFilesUtility().copyFile(from, to);
                SetupLogger.getLogger().fine("finish to copy file  (" + from + ") to (" + to + ")");

                break;
            }

            catch (InfraException e)
            {
                retryCount--;

                // Counts down 3, 2, 1, so the third InfraException ends the loop. There is no
                // pause between attempts, and other exception types are not retried.
                if (retryCount == 0)
                {
                    InfraException setupException = new InfraException(e, "failed copying file (" + m_fileName + ")from installation path (" + m_sourceFolder + ")");
                    setupException.setErrorNumber(17602);
                    setupException.setParameter("from", from);
                    setupException.setParameter("to", to);
                    setupException.setParameter("internal", e.getMessage());                    
                    throw setupException;
                }
            }
        }
    }

}
