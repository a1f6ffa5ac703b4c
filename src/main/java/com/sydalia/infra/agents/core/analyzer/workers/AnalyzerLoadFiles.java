/*
 * Scans a configured folder, and optionally its subfolders, for data files picked by name prefix
 * and suffix. It raises up to four messages: files too old, too many files, total size too large,
 * or a data file and its stamp file not both present. Every limit is an optional setting, and a
 * limit left unset disables its check. doWork resets the flags, check scans and applies the
 * limits, and reportErrors turns each raised flag into one message. Problems are counted so that a
 * configured number of them can be tolerated before a flag is raised.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

//---------------------------------------------------------------------------
public class AnalyzerLoadFiles extends AbstractRemoteIvpAnalyzer
{
	//---------------------------------------------------------------------------
	private static final String IGNORE_ERRORS = "ignored-errors";
	private static final String MAX_FILES = "max-files";
	private static final String EXPIRATION = "expiration";
	private static final String RELATED_FILE_POSTFIX = "related-file-postfix";
	private static final String RELATED_FILE_STAMP = "related-file-stamp-postfix";
	private static final String RELATED_FILE_STARTER  = "related-file-starter";
	private static final String INCLUDE_SUB_FOLDERS  = "include-sub-folders";

	//---------------------------------------------------------------------------
	private Long m_ignoredErrors;
	private Long m_maxFiles;
	private Long m_maxSizeMega;
	private Long m_expiration;
	private String m_folder;
	private String m_relatedFilePostfix;
	private String m_relatedFileStampPostfix;
	private String m_relatedFileStarter;
	private boolean m_isIncludeSubFolders;

	/**
	 * Running count of problems found in this run, advanced only by isIgnoreError.
	 */
	private long m_currentErrorsAmount;
	private boolean m_isExpired;
	private boolean m_isOverSizeLimit;
	private boolean m_isOverFilesNumberLimit;
	private boolean m_isStampMissing;
    /**
     * Total bytes and number of relevant data files found by the current scan.
     */
    private long m_size;
    private long m_count;
    /**
     * Summary of the active settings, attached to every message.
     */
    private String m_internalSearchData;

	//---------------------------------------------------------------------------
	@Override
	public void analyzeOnLocalMachine() throws PssInternalException
	{
		m_folder = getSettings().getSetting("folder",true);
		m_ignoredErrors = getSettings().getSettingLong(IGNORE_ERRORS , false);
		m_maxFiles = getSettings().getSettingLong(MAX_FILES , false);
		m_maxSizeMega = getSettings().getSettingLong("max-size-mega" , false);
		m_expiration = getSettings().getSettingLong(EXPIRATION , false);
		m_relatedFilePostfix = getSettings().getSetting(RELATED_FILE_POSTFIX , false);
		m_relatedFileStampPostfix = getSettings().getSetting(RELATED_FILE_STAMP , false);
		m_relatedFileStarter = getSettings().getSetting(RELATED_FILE_STARTER , false);
		// Subfolders are skipped unless the setting is given as true.
		m_isIncludeSubFolders = getSettings().getSettingBooleanWithDefault(INCLUDE_SUB_FOLDERS, false);
		
		doWork();
	}
	
	//---------------------------------------------------------------------------
	protected void setFolder(String folder)
	{
		// Lets a subclass point the scan at another folder before it calls doWork.
		m_folder = folder;
	}
	
	//---------------------------------------------------------------------------
	protected void doWork() throws PssInternalException
	{
		// Flags and the error counter are cleared here because doWork can run several times on one
		// object, once per folder, and each run must report only on its own folder.
		m_isExpired = false;
		m_isOverSizeLimit = false;
		m_isOverFilesNumberLimit = false;
		m_isStampMissing = false;
		m_currentErrorsAmount = 0;
		check();
		reportErrors();
	}

	//---------------------------------------------------------------------------
	private void check() throws PssInternalException
    {
	    m_size = 0;
	    m_count = 0;
	    
	    scanFolder(new File(m_folder));
		
	    if (m_maxSizeMega != null)
	    {
		    // The size limit is in bytes: max-size-mega 50 allows up to 52,428,800 bytes, and one
		    // byte more sets the flag.
		    if (m_size > m_maxSizeMega * 1024L * 1024L)
		    {
		    	m_isOverSizeLimit = true;
		    }
	    }
	    
	    if (m_maxFiles != null)
	    {
		    // Strictly greater: with max-files 100, exactly 100 files still pass.
		    if (m_count > m_maxFiles)
		    {
		    	m_isOverFilesNumberLimit = true;
		    }
	    }
    }
	
	//---------------------------------------------------------------------------
	private void scanFolder(File myFolder)
    {
	    File[] files = myFolder.listFiles();
	    if (files == null)
	    {
	    	return;
	    }
	    
		for (File file : files)
	    {
			if (file.isDirectory())
			{
	    		// Directories are never counted themselves, only descended into when subfolders
	    		// are enabled.
	    		if (m_isIncludeSubFolders)
	    		{
	    			scanFolder(file);
	    		}
				continue;
			}
			
	    	String fileName = file.getName();
	    	
	    	// A file is relevant only if it matches both the data suffix and the prefix, when
	    	// these are set. The && chain below stops early, so isIgnoreError, which advances the
	    	// error counter, runs only once a stamp file is known to lack its data file.
	    	if (!isFileRelevant(fileName))
	    	{
	    		// Stamp files are not counted, but a stamp without its data file is still an error.
	    		if ((m_relatedFilePostfix != null) && (m_relatedFileStampPostfix != null)
	    				&& fileName.endsWith(m_relatedFileStampPostfix)
	    				&& ((m_relatedFileStarter == null) || fileName.startsWith(m_relatedFileStarter))
	    				&& isStampMissing(file) && !isIgnoreError())
	    		{
	    			m_isStampMissing = true;
	    		}
	    		continue;
	    	}
	    	
	        // Only relevant data files add to the size and count totals.
	        m_size += file.length();
	        m_count += 1;
	        
	        checkFile(file);
	    }
    }
	
	//---------------------------------------------------------------------------
	private void checkFile(File file) 
    {
	    // Each problem found calls isIgnoreError, so a stamp problem and an expiry problem on one
	    // file count twice toward the tolerance.
	    if (isStampMissing(file))
	    {
	        if (!isIgnoreError())
	        {
	            m_isStampMissing = true;
	        }
	    }

	    if (isExpired(file))
	    {
	        if (!isIgnoreError())
	        {
	            m_isExpired = true;
	        }
	    }
    }
	
	//---------------------------------------------------------------------------
    private boolean isIgnoreError()
    {
	    // Tolerates the first m_ignoredErrors - 1 problems. With ignored-errors 3, the first and
	    // second calls return true and the third and later calls return false, which raises the
	    // flag. With 0 or 1, no problem is ignored.
	    if (m_ignoredErrors == null)
	    {
	        return false;
	    }
	    
	    m_currentErrorsAmount += 1;
	    if (m_currentErrorsAmount < m_ignoredErrors)
	    {
	        return true;
	    }
	    
	    return false;
    }

	//---------------------------------------------------------------------------
    private boolean isExpired(File file)
    {
		if (m_expiration == null)
		{
			return false;
		}
		
		// Expiration is a number of milliseconds added to the last modification time. With
		// 3,600,000, a file last modified an hour or more ago counts as expired, including exactly
		// at the boundary.
		if ((file.lastModified() + m_expiration) > System.currentTimeMillis())
		{
			return false;
		}

		return true;
    }

	//---------------------------------------------------------------------------
	private boolean isStampMissing(File file)
    {
		// Both suffixes must be set, otherwise stamps are not checked at all.
		if (m_relatedFileStampPostfix == null)
		{
			return (false);
		}

		if (m_relatedFilePostfix == null)
		{
			return (false);
		}
		
		if (file.getName().endsWith(m_relatedFilePostfix))
		{
			// The stamp path is formed by replacing the data suffix in the full path with the
			// stamp suffix. For example, "in/a.dat" with ".dat" and ".ok" gives "in/a.ok".
			String stampFileName = StringUtil.findAndReplace(file.getPath(), m_relatedFilePostfix, m_relatedFileStampPostfix);
			if (!new File(stampFileName).exists())
			{
				return (true);
			}
		}
		
		// Reverse case: a stamp file whose data file does not exist.
		if (file.getName().endsWith(m_relatedFileStampPostfix))
		{
			String dataFileName = StringUtil.findAndReplace(file.getPath(), m_relatedFileStampPostfix, m_relatedFilePostfix);
			if (!new File(dataFileName).exists())
			{
				return (true);
			}
		}
		
		return (false);
    }

	//---------------------------------------------------------------------------
	private boolean isFileRelevant(String name)
	{
		// A null suffix or prefix accepts any name for that part.
		if ((m_relatedFilePostfix != null) && (!name.endsWith(m_relatedFilePostfix)))
		{
			return (false);
		}
		
		if ((m_relatedFileStarter != null) && (!name.startsWith(m_relatedFileStarter)))
		{
			return (false);
		}
		
		return (true);
	}

	//---------------------------------------------------------------------------
	private void reportErrors() throws PssInternalException
	{
		// Must run before messages are built, since each message carries this summary.
		updateSearchData();

		// Each flag yields at most one message, however many files caused it.
		if (m_isExpired)
	    {
	        addErrorMessage(11766);
	    }
	    if (m_isOverFilesNumberLimit)
	    {
	        addErrorMessage(11767);
	    }
	    if (m_isOverSizeLimit)
	    {
	        addErrorMessage(11768);
	    }
	    if (m_isStampMissing)
	    {
	        addErrorMessage(11769);
	    }
	}

	//---------------------------------------------------------------------------
	private void updateSearchData()
	{
		StringBuilder sb = new StringBuilder();
		addInternalData(sb, m_ignoredErrors, IGNORE_ERRORS);
		addInternalData(sb, m_expiration, EXPIRATION);
		addInternalData(sb, m_maxFiles, MAX_FILES);
		addInternalData(sb, m_maxSizeMega, "max-size-mega");
		addInternalData(sb, m_relatedFilePostfix, RELATED_FILE_POSTFIX);
		addInternalData(sb, m_relatedFileStampPostfix, RELATED_FILE_STAMP);
		addInternalData(sb, m_relatedFileStarter, RELATED_FILE_STARTER);
		// For example, the summary might read " max-files : 100 include-sub-folders : false".
		sb.append(" " + INCLUDE_SUB_FOLDERS + " : "+ m_isIncludeSubFolders);
		
		m_internalSearchData = sb.toString();
	}

	//---------------------------------------------------------------------------
	private void addInternalData(StringBuilder sb, Object val, String key)
	{
		// Unset settings are left out of the summary.
		if (val != null)
		{
			sb.append(" " + key + " : " + val);
		}
	}

	//---------------------------------------------------------------------------
	private void addErrorMessage(int msgCode) throws PssInternalException
	{
		UiMessage msg = new UiMessage(msgCode);
		msg.setParameter("folder", m_folder);
		msg.setParameter("internal-search", m_internalSearchData);
		addMessage(msg);
	}
}
