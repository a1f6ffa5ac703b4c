package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.io.File;

/**
 * This implementation of the {@link Verifier} interface checks if a certain directory contains less
 * than a certain number of files. 
 *
 */
public class FileCountVerifier extends AbstractVerifier
{
   
    /**
     * The number of files from which the verification fails.
     */
    protected long      m_maxNumberOfFiles;
    /**
     * The path to verify
     */
    protected String    m_path;
    

    public void init (Conf configuration)
    throws
        Exception
    {
        super.init(configuration);
        
        m_path = configuration.getString("path");
        m_maxNumberOfFiles = configuration.getLong("max-number-of-files");

    }   

    /**
     * @param status
     * @return      True if the number of files in the configured path is less than the configured value, false otherwise.
     */
    protected boolean doTest (RuleStatus status, TaskParameters taskParameters)
    {
        boolean             result = true;
    
        //Create a file representation of the path
        File                testDir = new File(m_path);
        // listFiles returns null when the path is missing, is not a directory, or cannot be read.
        // That counts as 0 files. Subdirectories are counted as well.
        long                amount = testDir.listFiles()==null?0:testDir.listFiles().length;
        
        // The limit is exclusive: with 10 configured, 9 entries pass and 10 fail.
        result = amount<m_maxNumberOfFiles;
    
        status.put("PATH", m_path);
        status.put("NUMBER_OF_FILES", new Long(amount));
    
        //Done
        return result;
    }

}
