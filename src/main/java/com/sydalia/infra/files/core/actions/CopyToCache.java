package com.sydalia.infra.files.core.actions;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;

import java.io.File;

/**
 * Extracts a file into a cache folder. A failure is tolerated when the error looks like a busy
 * replace and the file is already present in the target.
 */
public class CopyToCache extends GuiInteractiveWrapperStandardLog
{
    private String m_fileName;
    private String m_toFolder;
    
    public CopyToCache(GuiApi guiApi, String fileName, String toFolder) throws PssInternalException
    {
        super(guiApi, SetupLogger.getLogger());
        
        setIncludeIgnore(false);
        // Skip is offered only when the general-ignore registry setting is on. Ignore is never
        // offered.
        setIncludeSkip(SetupRegistrySettings.getInstance().getSettingGeneralIgnore());
        m_fileName = fileName;
        m_toFolder = toFolder;
    }
   

    @Override
    protected void doUnsafeProcess() throws PssInternalException
    {
        runSafeMove();
    }
    
    @Override
    protected void handleSkipIgnore(PssInternalException error)
    {
        SetupLogger.trace("skipping cache copy of file (" + m_fileName + ")");
    }


    private void runSafeMove() throws PssInternalException
    {
        SetupLogger.getLogger().fine("starting safe move file (" + m_fileName + ") to (" + m_toFolder + ")");        
        
        // Creates the target folder tree before extracting. The mkdirs result is not checked, so a
        // folder that already exists is fine.
        new File(m_toFolder).mkdirs();
        
        try
        {
            new FilesHandler().extractFile(m_fileName, false, m_toFolder, FileExtractEventType.INSTALL);
        }
        
        catch (PssInternalException error)
        {
            String errorStack = error.getMessageStackTrace();
            
            // we got error for 2 reasons:...
            // 1. we really have an error (e.g. target folder is not writable or something)
            // 2. another installation already copied files to the cache folder and we failed to replace the files (busy)
            // we are not sure that the error is of reason two but for simplification we will assume that it is and continue
            // to add all the files that we just copied.
            // in case the error is a different one, we might hit again some less clear errors for unable to get file... 
            if (!errorStack.contains("error 2:") && !errorStack.contains("error 17:"))
                throw error;
                                
            // The "/" separator is used regardless of platform.
            String fullFileName = m_toFolder + "/" + m_fileName;
            
            // A matching error code alone is not enough. The file must also exist in the target,
            // or the original error is rethrown.
            if (!new File(fullFileName).exists())
            {
                SetupLogger.trace("file "  + fullFileName + " does not exists - error is provided");
                throw error;
            }

            SetupLogger.getLogger().fine("file might have been moved by another installation, ignoring error: " + fullFileName, error);
        }
        
        SetupLogger.getLogger().fine("finished safe move file (" + m_fileName + ") to (" + m_toFolder + ")");
    }    


}
