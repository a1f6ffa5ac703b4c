/*
 * Searches a CD path for a named file in three candidate folders and remembers the folder where it
 * was found, then checks that this folder holds a version marker file. doUnsafeProcess drives the
 * work: locateFolderInCd sets m_sourceFolder as it tries each candidate, and
 * verifySourceFolderVersion then tests that folder. Each failure throws an InfraException carrying
 * an error number and parameters.
 */
package com.sydalia.infra.files.core.actions;

import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;

import java.io.File;

public class LocateFileSelfCopy extends GuiInteractiveWrapperStandardLog 
{
	private String m_cdPath;
	private String m_fileName;
	private String m_sourceFolder;
	private String	m_cdVersion;
	
	public LocateFileSelfCopy(GuiApi gui, String cdPath, String fileName, String cdVersion) throws PssInternalException 
	{
		super(gui, SetupLogger.getLogger());
		
		setIncludeIgnore(false);
		// Skip is offered only when the general ignore registry setting allows it; ignore is never
		// offered.
		setIncludeSkip(SetupRegistrySettings.getInstance().getSettingGeneralIgnore());
		
		m_cdPath = cdPath;
		m_fileName = fileName;
		m_cdVersion=cdVersion;
	}

	@SuppressWarnings("null")
	protected void doUnsafeProcess() throws PssInternalException 
	{
		if ((m_cdPath == null) || !locateFolderInCd())
		{
			InfraException ex = new InfraException(null, "cannot find file in CD");
			// A null path or the unchanged literal text gets 17596; any other path that fails the
			// search gets 17601.
			if ((m_cdPath ==null) || m_cdPath.equals("--- this field should be updated by the user ---")) ex.setErrorNumber(17596);
			else																	 ex.setErrorNumber(17601);
			
			ex.setParameter("file", m_fileName);
			
			// With no CD path, the distribution root is reported as the path instead.
			if(m_cdPath!=null)
				ex.setParameter("path", m_cdPath);
			else
				ex.setParameter("path", DistributionSource.getInstance().getFolderRoot());
			ex.setParameter("source", DistributionSource.getInstance().getFolderRoot());
			ex.setParameter("installer", DistributionSource.getInstance().getFolderInstaller());
			throw ex;
		}
		else
		{
			verifySourceFolderVersion();
		}
	}

	public static String getDefaultVersionFile()
	{
		return "ver9.5.0.txt";
	}
	private void verifySourceFolderVersion() throws PssInternalException
	{
		String fileToCheckAgainstPath;
		
		// the version file must exist in the located source folder
		if (m_cdVersion==null)
		{
			fileToCheckAgainstPath=getDefaultVersionFile();
		}
		else
		{
			// For example, version "9.6" gives "ver9.6.txt", looked up inside m_sourceFolder.
			fileToCheckAgainstPath="ver"+m_cdVersion+".txt";
		}
		File verFile = new File(m_sourceFolder+"/"+fileToCheckAgainstPath);
		if (verFile.exists())
		{
			return;
		}
		else
		{
			InfraException ex = new InfraException(null, "wrong CD version");
			ex.setErrorNumber(17588);
			ex.setParameter("path", m_cdPath);
			ex.setParameter("version",m_cdVersion);
			throw ex;
			
		}
	}
	/**
	 * Tries the CD path, then its "distribution" folder, then "I3/distribution", and returns at
	 * the first hit. m_sourceFolder is left at the last folder tried, so after a miss it holds the
	 * I3 folder.
	 */
	private boolean locateFolderInCd() throws PssInternalException 
	{
		
		// case 1: file directly under the CD path
		m_sourceFolder = m_cdPath;
		String path = m_sourceFolder + File.separator + m_fileName;
		SetupLogger.getLogger().finest("checking path "+path);
		if (new File(path).exists()) return true;
		
		// case 2: file under the "distribution" folder
		m_sourceFolder = m_cdPath + File.separator + "distribution";
		path = m_sourceFolder + File.separator+ m_fileName;
		SetupLogger.getLogger().finest("checking path "+path);

		if (new File(path).exists()) return true;
		
		// case 3: file under the "I3/distribution" folder
		m_sourceFolder = m_cdPath + File.separator + "I3" + File.separator  + "distribution";
		path = m_sourceFolder + File.separator + m_fileName;
		SetupLogger.getLogger().finest("checking path "+path);
		if (new File(path).exists()) return true;
		
		return false;
	}
			
	/**
	 * Skipping only logs the file name and throws nothing, so getSourceFolder may then return a
	 * folder that was never confirmed.
	 */
	protected void handleSkipIgnore(PssInternalException ex) 
	{
		SetupLogger.trace("skipping locating of file (" + m_fileName + ")");
    }
	public String getSourceFolder()
	{
		return m_sourceFolder;
	}
}
