package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.fileutilimp.PrefixSuffixFilenameFilter;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.io.File;

/**
 * This implementation of the {@link Verifier} interface checks if the number of files
 * of a certain type in a certain directory is within a configured range. The file type
 * is given by a prefix and a suffix.
 */
public class FileExistenceVerifier extends AbstractVerifier
{
    /**
     * The path to verify.
     */
    protected String    m_path;
    /**
     * The minumum number of files to consider a status "green".
     */
    protected long      m_minThreshold;
    /**
     * The number of files from which the status is no longer "green".
     */
    protected long      m_maxThreshold;
    /**
     * The begining string of the file name
     */
    protected String    m_prefix;
    /**
     * The ending string of the file name. It defaults to empty, like the prefix.
     */
    protected String    m_suffix;
    /**
     * A file filer by prefix and suffix.
     */
    protected PrefixSuffixFilenameFilter m_prefixSuffixFilenameFilter;
    

    public void init (Conf configuration)
    throws
        Exception
    {
        super.init(configuration);
        
        m_path = configuration.getString("path");
        m_prefix = configuration.getString("prefix", "");
        m_suffix = configuration.getString("suffix", "");
        // Without a configured maximum the upper bound is Long.MAX_VALUE, and without a minimum
        // the lower bound is 0.
        m_maxThreshold = configuration.getLong("max-number-of-files", Long.MAX_VALUE);
        m_minThreshold = configuration.getLong("min-number-of-files", 0);
        m_prefixSuffixFilenameFilter = new PrefixSuffixFilenameFilter(m_prefix, m_suffix);  
    }   

    /**
     * @param status
     * @return      True if the number of matching files in the configured path is at least the
     *              minimum and less than the maximum, false otherwise.
     */
    protected boolean doTest (RuleStatus status, TaskParameters taskParameters)
    {
        //Create a file representation of the path
        File                testDir = new File(m_path);
        File[]              files = testDir.listFiles(m_prefixSuffixFilenameFilter);
        // An unreadable or missing directory counts as 0 files, which fails only when the minimum
        // is above 0.
        long                amount = (files==null?0:files.length);
    
        status.put("PATH", m_path);
        status.put("FILES_PREFIX", m_prefix);
        // Stored under the key spelled FILES_SUFIX, so readers must use that exact key.
        status.put("FILES_SUFIX", m_suffix);
        status.put("NUMBER_OF_FILES", new Long(amount));
    
        //Done
        if (amount<m_minThreshold)
        {
            return false;
        }
        
        // The upper bound is exclusive: with min 1 and max 5, 1 to 4 files pass, while 0 or 5
        // fail.
        if (amount>=m_maxThreshold)
        {
            return false;
        }
        
        return true;
    }

}
