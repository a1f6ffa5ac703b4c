/*
 * Checks that a named file exists under a CD path and that the CD carries the expected version
 * marker. doUnsafeProcess first searches up to three folders and records in m_sourceFolder where
 * the file was found, then looks for the version file in that same folder, so the search must come
 * before the check. Each failure throws an InfraException with an error number and message
 * parameters; skip is offered only when the general ignore setting is on, and ignore is switched
 * off.
 */
package com.sydalia.infra.setup.core.files.actions;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;

import java.io.File;

/**
 * Locate a file in the CD
 */
public class LocateFileSelfCopy extends GuiInteractiveWrapperStandardLog
{
  private String m_cdPath;
  private String m_fileName;
  /**
   * Folder where the file was found, set by locateFolderInCd and read by verifySourceFolderVersion
   * and getSourceFolder.
   */
  private String m_sourceFolder;
  private String m_cdVersion;

  public LocateFileSelfCopy(GuiApi guiApi, String cdPath, String fileName, String cdVersion) throws PssInternalException
  {
    super(guiApi, SetupLogger.getLogger());

    setIncludeIgnore(false);

    setIncludeSkip(SetupRegistrySettings.getInstance().getSettingGeneralIgnore());

    m_cdPath = cdPath;
    m_fileName = fileName;
    m_cdVersion = cdVersion;
  }

  @Override
  protected void doUnsafeProcess() throws PssInternalException
  {
    // Try to locate folder in CD
    if (m_cdPath == null || locateFolderInCd() == false)
    {
      // If CD doesn't exist or does not contain the requested
      // file, throw an exception
      InfraException e = new InfraException(null, "cannot find file in CD");

      // A missing CD path or the default placeholder gives 17596,
      // any other CD path in which the file wasn't found gives 17601
      if (m_cdPath == null || m_cdPath.equals("--- this field should be updated by the user ---"))
      {
        e.setErrorNumber(17596);
      }
      else
      {
        e.setErrorNumber(17601);
      }
      e.setParameter("file", m_fileName);
      // Without a CD path, the message shows the distribution root as the path.
      if (m_cdPath == null)
        e.setParameter("path", DistributionSource.getInstance().getFolderRoot());
      else
        e.setParameter("path", m_cdPath);
      e.setParameter("source", DistributionSource.getInstance().getFolderRoot());
      e.setParameter("installer", DistributionSource.getInstance().getFolderInstaller());
      throw e;
    }

    // File located; check that the CD has the expected version
    verifySourceFolderVersion();
  }

  public static String getDefaultVersionFile()
  {
    return "ver9.0.1.txt";
  }

  private void verifySourceFolderVersion() throws PssInternalException
  {
    String versionFile;

    // Example: version 2.5 gives ver2.5.txt, looked for in the folder where the file was found; a
    // null version uses the default name.
    if (m_cdVersion == null)
      versionFile = getDefaultVersionFile();
    else
      versionFile = "ver" + m_cdVersion + ".txt";

    File source = new File(m_sourceFolder + "/" + versionFile);
    if (source.exists() == false)
    {
      InfraException e = new InfraException(null, "wrong CD version");
      e.setErrorNumber(17588);
      e.setParameter("path", m_cdPath);
      e.setParameter("version", m_cdVersion);
      throw e;
    }
  }

  /**
   * Tries the CD path, then its distribution folder, then its I3 distribution folder, stopping at
   * the first that holds the file; on failure m_sourceFolder keeps the last candidate. Example:
   * for CD path cd and file a.zip it checks cd/a.zip, cd/distribution/a.zip, then
   * cd/I3/distribution/a.zip, using the platform separator.
   */
  private boolean locateFolderInCd() throws PssInternalException
  {
    // Try to find the file in various folders

    m_sourceFolder = m_cdPath;
    String path = m_sourceFolder + File.separator + m_fileName;
    SetupLogger.getLogger().finest("checking path " + path);
    if (new File(path).exists())
      return true;

    m_sourceFolder = m_cdPath + File.separator + "distribution";
    path = m_sourceFolder + File.separator + m_fileName;
    SetupLogger.getLogger().finest("checking path " + path);

    if (new File(path).exists())
      return true;

    m_sourceFolder = m_cdPath + File.separator + "I3" + File.separator + "distribution";
    path = m_sourceFolder + File.separator + m_fileName;
    SetupLogger.getLogger().finest("checking path " + path);
    if (new File(path).exists())
      return true;

    // File was not found on CD
    return false;
  }

  @Override
  protected void handleSkipIgnore(PssInternalException e)
  {
    SetupLogger.trace("skipping locating of file (" + m_fileName + ")");
  }

  /**
   * Null before any run, since only locateFolderInCd sets it.
   */
  public String getSourceFolder()
  {
    return m_sourceFolder;
  }

}
