/*
 * Handles one package file for one database server across a two-phase setup. The prepare methods
 * decide whether the file must first be put into the local cache and whether it must be extracted
 * on the server, and register progress weight and disk space with the SetupProcess. The matching
 * do methods then copy into the cache and extract on the server. The prepare methods store what
 * they decide in m_size, m_sourceFolder, m_needToCopyToCache and m_extractPossibleAndRequired, and
 * the do methods read it, so each prepare call must come before its do call. Setup registry
 * settings can disable, force or skip steps per file or globally.
 */
package com.sydalia.infra.setup.core.files.transferred;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.files.actions.CopyToCache;
import com.sydalia.infra.setup.core.files.actions.CopyToCacheSelf;
import com.sydalia.infra.setup.core.files.actions.CopyToServer;
import com.sydalia.infra.setup.core.files.actions.ExtractOnServer;
import com.sydalia.infra.setup.core.files.actions.LocateFileSelfCopy;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.files.transferred.progress.TransferProgress;
import com.sydalia.infra.setup.core.files.transferred.progress.TransferProgressCopyGuiFilePut;
import com.sydalia.infra.setup.core.files.transferred.progress.TransferProgressCopyGuiMove;
import com.sydalia.infra.setup.core.files.transferred.progress.TransferProgressCopySelf;
import com.sydalia.infra.setup.core.files.transferred.progress.TransferProgressExtract;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFileSize;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFileTransfer;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionsFiles;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;
import java.util.LinkedList;

/**
 * Represents a single server file to be transferred and the actions required for it.
 **/
public class TransferredFile
{
   /**
    * Registry key for the master switch: when its boolean is false, isFileDisabled treats every
    * file as disabled.
    */
   public final static String REGISTRY_TRANSFER_FILES = "transfer-files";
   /**
    * Suffix of the signature file beside each package. A cached package counts as present only if
    * its signature exists, and the signature is copied to the server with the package.
    */
   public final static String DIGITAL_SIGNATURE = ".rsa";
   /**
    * Suffix of the marker file kept under "distribution/" on the target server. Its presence means
    * the package was already extracted there.
    */
   public final static String EXTRACTED_INDICATION = "_extracted";
   /**
    * Full name after product prefixing, possibly renamed by subclasses. It is matched against the
    * pipe-delimited lists in the registry.
    */
   private String m_fileName;
   private DbServer m_server;
   /**
    * The caller's wish to extract. getExtract also requires m_extractPossibleAndRequired.
    */
   private boolean m_extract = true;
   private boolean m_overrideSource = false;
   /**
    * Null means an install: "install" registry keys are chosen, and a non-null value selects the
    * "update" keys and the cache folder.
    */
   private UpdateId m_updateId = null;
   private boolean m_overrideTarget = false;
   /**
    * When true, getUpdateForCacheFolder yields null, so the cache is handled with no update id
    * even during an update.
    */
   private boolean m_getFromCdInsteadOfUpdate = false;
   private boolean m_selfTrace = false;
   /**
    * Passed to CopyToServer and ExtractOnServer for every package and signature copy and every
    * extraction.
    */
   private boolean m_handleErrors = true;
   /**
    * Set to true by prepareCacheRequired for enabled files. Cleared when the file cannot be
    * obtained or is already extracted, and doExtract then does nothing.
    */
   private boolean m_extractPossibleAndRequired;
   /**
    * Whether a do-phase copy into the cache must run. Also gates getRequiredSpaceCache.
    */
   private boolean m_needToCopyToCache;
   /**
    * Size in bytes. Every progress weight and disk-space figure is derived from it, so it must be
    * set before those are requested.
    */
   private long m_size;
   /**
    * Folder on the installation media found by prepareCacheSelfCopyLocateCdFolder. doCacheSelfCopy
    * copies from it.
    */
   private String m_sourceFolder;
   private String m_cdVersion;
   /**
    * Path of each package extracted by this instance, in extraction order. It accumulates across
    * calls and is never cleared here.
    */
   private LinkedList<File> m_extractedFiles = new LinkedList<File>();

   /**
    * Constructor
    * @param server server
    * @param product product
    * @param fileName file name
    * @throws PssInternalException
    **/
   public TransferredFile(DbServer server, ProductCode product, String fileName) throws PssInternalException
   {
      // With a product, the name gets "ps", the product code passed through EnhancedString.lower,
      // and an underscore. For example, code "AB" and "x.zip" give "psab_x.zip" if lower
      // lowercases. Without a product the name is kept unchanged.
      m_server = server;
      if (product == null)
         m_fileName = fileName;
      else
         m_fileName = "ps" + EnhancedString.lower(product.getCode()) + "_" + fileName;
   }

   /**
    * @param pcdVersion the m_cdVersion to set
    */
   public void setCdVersion(String pcdVersion)
   {
      m_cdVersion = pcdVersion;
   }

   /**
    * set trace
    * @param trace trace
    **/
   public void setSelfTrace(boolean trace)
   {
      m_selfTrace = trace;
   }

   /**
    * @param server server
    */
   public void setServer(DbServer server)
   {
      m_server = server;
   }

   /**
    * @param extract extract
    */
   public void setExtract(boolean extract)
   {
      m_extract = extract;
   }

   /**
    * @param handleErrors handleErrors
    */
   public void setHandleErrors(boolean handleErrors)
   {
      m_handleErrors = handleErrors;
   }

   /**
    * get extract was set
    * @return true if set
    **/
   public boolean getExtractWasSet()
   {
      return m_extract;
   }

   /**
    * get extract real
    * @return true if extract active
    **/
   public boolean getExtract()
   {
      // Extraction really runs only if the caller asked for it and preparation left it possible.
      // getExtractWasSet reports just the caller's flag.
      return m_extract && m_extractPossibleAndRequired;
   }

   /**
    * @throws PssInternalException
    * @param input input
    */
   public void setUpdateId(UpdateId input) throws PssInternalException
   {
      // Set this before preparing, because it chooses the install or update registry keys and the
      // cache folder.
      m_updateId = input;
   }

   /**
    * @param overrideTarget overrideTarget
    */
   public void setOverrideTarget(boolean overrideTarget)
   {
      m_overrideTarget = overrideTarget;
   }

   /**
    * getter
    * @return db server
    **/
   public DbServer getServer()
   {
      return m_server;
   }

   /**
    * setter
    * @param fileName fileName
    **/
   protected void setFileName(String fileName)
   {
      m_fileName = fileName;
   }

   /**
    * @return file name
    * @exception PssInternalException
    */
   public final String getFileName() throws PssInternalException
   {
      // Final, so subclasses can change the name only through setFileName, which they do in their
      // constructors.
      return m_fileName;
   }

   /**
    * Prepare to another instance which is equal
    * @param similar similarFile
    * @throws PssInternalException
    **/
   public void prepareCacheDuplicate(TransferredFile similar) throws PssInternalException
   {
      // Takes the prepared state of an equal file already handled, so this instance never copies
      // to the cache again but can still extract. The server, the m_extract flag and the name are
      // not copied.
      m_needToCopyToCache = false;
      m_sourceFolder = similar.m_sourceFolder;
      m_size = similar.m_size;
      m_extractPossibleAndRequired = similar.m_extractPossibleAndRequired;
      m_updateId = similar.m_updateId;
   }

   /**
    * Decides whether the cache must be refilled even though a copy exists. It checks the instance
    * flag first, then the global install or update setting, then the file-specific list.
    */
   private boolean isOverrideFilesSource() throws PssInternalException
   {
      if (m_overrideSource)
      {
         SetupLogger.getLogger().fine("override source required for " + getFileName());
         return true;
      }
      String updateType;
      if (m_updateId == null)
         updateType = "install";
      else
         updateType = "update";
      if (SetupRegistrySettings.getInstance().getSettingBoolean("global-" + updateType + "-override-files-source"))
      {
         SetupLogger.getLogger().finer("global override source settings");
         return true;
      }
      String specificFiles = SetupRegistrySettings.getInstance().getSetting("specific-" + updateType + "-override-files-source");
      // Lists are pipe-delimited. For example, "|a.zip|b.zip|" matches "a.zip", but a name at
      // either end without a surrounding pipe is never found.
      if (specificFiles.indexOf("|" + getFileName() + "|") != -1)
      {
         SetupLogger.getLogger().finer("specific override source settings for " + getFileName());
         return true;
      }
      return false;

   }

   /**
    * getter
    * @return boolean
    * @throws PssInternalException
    **/
   private boolean isOverrideFilesExtract() throws PssInternalException
   {
      // Forces extraction even when the server's marker says it was done. Unlike the source and
      // disable checks, the same keys serve installs and updates.
      if (m_overrideTarget)
      {
         SetupLogger.getLogger().fine("override target required for " + getFileName());
         return true;
      }
      if (SetupRegistrySettings.getInstance().getSettingBoolean("global-always-extract"))
      {
         SetupLogger.getLogger().finer("global always extract settings");
         return true;
      }
      String specificFiles = SetupRegistrySettings.getInstance().getSetting("specific-always-extract");
      if (specificFiles.indexOf("|" + getFileName() + "|") != -1)
      {
         SetupLogger.getLogger().finer("specific always extract settings for " + getFileName());
         return true;
      }
      return false;
   }

   /**
    * getter
    * @return boolean
    * @throws PssInternalException
    **/
   private boolean isExtractDisabled() throws PssInternalException
   {
      // Registry keys differ for install and update. For example, an update reads
      // "global-update-disable-extract" and "specific-update-disable-extract".
      String updateType;
      if (m_updateId == null)
         updateType = "install";
      else
         updateType = "update";
      if (SetupRegistrySettings.getInstance().getSettingBoolean("global-" + updateType + "-disable-extract"))
      {
         SetupLogger.getLogger().finer("global disable extract");
         return true;
      }
      String specificFiles = SetupRegistrySettings.getInstance().getSetting("specific-" + updateType + "-disable-extract");
      if (specificFiles.indexOf("|" + getFileName() + "|") != -1)
      {
         SetupLogger.getLogger().finer("specific disable extract for " + getFileName());
         return true;
      }
      return false;

   }

   /**
    * get update for cache folder
    * @return Update Id
    **/
   public UpdateId getUpdateForCacheFolder()
   {
      // The CD flag makes cache lookups and copies use no update id, as for an install.
      if (m_getFromCdInsteadOfUpdate)
         return null;
      return m_updateId;
   }

   /**
    * @return boolean
    * @param dbProxy dbproxy
    * @throws PssInternalException
    **/
   public boolean prepareCacheRequired(DbProxy dbProxy) throws PssInternalException
   {
      // A disabled file is neither cached nor extracted. Both flags are cleared so the later do
      // methods skip it.
      if (fileDisabled() == true)
      {
         m_extractPossibleAndRequired = false;
         m_needToCopyToCache = false;
         return false;
      }
      // Optimistic default, which later steps may clear.
      m_extractPossibleAndRequired = true;
      m_sourceFolder = null;
      File file = DistributionSource.getInstance().getFile(dbProxy, getFileName(), getUpdateForCacheFolder(),
            false);
      String sigFileName = null;
      // When no cached file exists, sigFileName stays null. The short-circuit on file == null
      // below keeps new File from being built from it.
      if (file != null)
         sigFileName = file + DIGITAL_SIGNATURE;

      String description = "cache of file (" + getFileName() + ") proxy(" + dbProxy.getId() + ") update(" + m_updateId
            + ") update folder(" + getUpdateForCacheFolder() + ") (" + super.toString() + ")";
      // A copy is needed when the source is overridden, nothing is cached, or the signature is
      // missing. A cached package without its signature therefore counts as absent.
      if (isOverrideFilesSource() || file == null || !(new File(sigFileName)).exists())
      {
         SetupLogger.getLogger().fine(description + " required");
         m_needToCopyToCache = true;
      }
      else
      {
         SetupLogger.getLogger().finer(description + " exists");
         m_needToCopyToCache = false;
         // Only the existing-cache path sets the size here. When a copy is needed, the GUI or
         // self-copy preparation supplies it.
         getFileSize(file.getPath());

      }
      return m_needToCopyToCache;
   }

   /**
    * @param process process
    * @param actionFileSize size of the file transferred by the gui, or null
    * @throws PssInternalException
    */
   public void prepareCacheGuiCopy(SetupProcess process, ActionFileSize actionFileSize) throws PssInternalException
   {
      SetupLogger.getLogger().fine("preparing cache of file (" + getFileName() + ")  (" + super.toString() + ")");
      // A null size means the GUI cannot provide the file, so neither caching nor extraction will
      // happen.
      if (actionFileSize == null)
      {
         m_extractPossibleAndRequired = false;
         m_needToCopyToCache = false;
         return;
      }
      // Registers two steps: the GUI put, charged with the cache space on the main
      // infrastructure's installed server, and the move into place, which needs no space.
      // doCacheGuiCopyStage1 and doCacheGuiCopyStage2 later report the same weights, because they
      // use the same progress types and m_size.
      m_size = actionFileSize.getSize();
      process.progressAddRequired(this.getRequiredProgress(new TransferProgressCopyGuiFilePut()), "cache - gui file copy of " + this.getFileName(), RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer(), this.getRequiredSpaceCache());
      process.progressAddRequired(this.getRequiredProgress(new TransferProgressCopyGuiMove()), "cache - file move of " + this.getFileName(), null, 0);
   }

   /**
    * @param process process
    * @throws PssInternalException
    */
   public void prepareCacheSelfCopy(SetupProcess process) throws PssInternalException
   {
      // Locating must run first, because it may clear m_needToCopyToCache when the file is not
      // found on the media.
      prepareCacheSelfCopyLocateCdFolder(process);
      if (m_needToCopyToCache)
      {
         String fileName = m_sourceFolder + File.separator + this.getFileName();
         // Size is taken from the media copy. A missing file yields 0 through File.length.
         getFileSize(fileName);
         // doCacheSelfCopy reports the same weight with TransferProgressCopySelf.
         process.progressAddRequired(this.getRequiredProgress(new TransferProgressCopySelf()), "cache of " + this.getFileName(), RegisteredProductInfrastructure.TYPE_MAIN. getInstalledDbServer(), this.getRequiredSpaceCache());
      }
   }

   /**
    * @param process process
    * @return true if extract is required
    * @throws PssInternalException
    */
   public boolean prepareExtract(SetupProcess process) throws PssInternalException
   {
      // Checks run in order: the caller's flag, whether extraction is possible, the registry
      // disable settings, then the server marker. Progress and space are registered only when all
      // of them pass.
      SetupLogger.getLogger().finer("preparing extract of file (" + this.getFileName() + ")  (" + super.toString() + ")");
      if (!m_extract)
      {
         SetupLogger.getLogger().finer("extract of file (" + this.getFileName() + ")  (" + super.toString() + ") is not required ");
         return false;
      }
      if (!m_extractPossibleAndRequired)
      {
         SetupLogger.getLogger().fine("extract of file (" + this.getFileName() + ")  (" + super.toString() + ") is not required/possible");
         return false;
      }
      if (this.isExtractDisabled())
      {
         SetupLogger.getLogger().fine("extract of file (" + this.getFileName() + ")  (" + super.toString() + ") is disabled");
         return false;
      }
      // The override is tested first, so the marker lookup over the network is skipped when
      // extraction is forced. A found marker clears the flag, so doExtract also skips the file.
      if (!this.isOverrideFilesExtract() && this.extractedIndicationFound(process))
      {
         SetupLogger.getLogger().finer("extract of file (" + this.getFileName() + ")  (" + super.toString() + ") already done");
         m_extractPossibleAndRequired = false;
         return false;
      }
      // Extraction space is charged to the target server.
      process.progressAddRequired(this.getRequiredProgress(new TransferProgressExtract()), "extract of " + this.getFileName() + " on server " + this.getServer().getName(), this.getServer(), this.getRequiredSpaceExtract(process.getProxy()));
      return true;
   }

   /**
    * @param process configured process
    * @return true / false
    * @throws PssInternalException if not relevant to gui handshake
    */
   private boolean extractedIndicationFound(SetupProcess process) throws PssInternalException
   {
      // A new server whose listener is not running cannot be asked, so the package is treated as
      // not yet extracted.
      Server server = process.getServers().getServerByName(m_server.getName(), true);
      if (server.isNewServer() && !server.isListenerRunning())
         return false;
      final String FULL_FILENAME = "distribution/" + getFileName() + EXTRACTED_INDICATION;
      FilesHandler fileHandler = new FilesHandler(m_server.getFullName(), m_server.getPort());
      // Retries the marker check until it succeeds or the user picks Ignore, which reports "not
      // extracted". Without a GUI the error is rethrown. Retry simply loops again.
      while (true)
      {
         try
         {
            if (fileHandler.fileExists(FULL_FILENAME))
               return true;
            return false;
         }
         catch (PssInternalException e)
         {
            GuiApi guiApiProgress = process.getGuiApi();
            if (guiApiProgress == null)
               throw e;
            UiMessage uiMessage = new UiMessage(e);
            UiButtons uiButtons = new UiButtons();
            uiButtons.add(ButtonType.RETRY);
            uiButtons.add(ButtonType.ABORT);
            // Ignore is offered only when the general ignore setting is on.
            if (SetupRegistrySettings.getInstance().getSettingGeneralIgnore())
               uiButtons.add(ButtonType.IGNORE);
            NotifyRequestMessageNotification notifyRequestMessageId = new NotifyRequestMessageNotification(uiButtons,
                  uiMessage);
            ButtonType button = guiApiProgress.signalUserAction(notifyRequestMessageId, e).getButton();
            if (button.equals(ButtonType.ABORT))
               guiApiProgress.signalProcessAbort(new InfraException(uiMessage));
            if (button.equals(ButtonType.IGNORE))
               return false;
         }
      }
   }

   /**
    * @param fileName file name
    */
   private void getFileSize(String fileName)
   {
      // File.length returns 0 for a missing file, so m_size becomes 0 and all derived weights and
      // space follow it.
      File file = new File(fileName);
      m_size = file.length();

   }

   /**
    * @return long
    **/
   public long getRequiredSpaceCache()
   {
      // Cache space is charged only when a copy will actually run.
      if (m_needToCopyToCache)
         return m_size;
      return 0;
   }

   /**
    * @return long
    * @param dbProxy dbProxy
    * @throws PssInternalException
    **/
   public long getRequiredSpaceExtract(DbProxy dbProxy) throws PssInternalException
   {
      // Space is the main package plus every partial staging package, times the registry factor.
      // For example, 100 plus 10 plus 10 bytes with factor 3 gives 360 bytes.
      if (m_extractPossibleAndRequired)
      {
         long packageSize = m_size;
         LinkedList<File> partialFiles = DistributionSource.getInstance().getPartialStaging(dbProxy, getFileName());
         for (File file : partialFiles)
         {
            packageSize += file.length();
         }
         return packageSize * SetupRegistrySettings.getInstance().getSettingInt("extract-disk-space-factor");
      }
      return 0;
   }

   /**
    * @param transferProgress progress control
    * @return required progress for this file and requested operation
    * @throws PssInternalException
    **/
   private int getRequiredProgress(TransferProgress transferProgress) throws PssInternalException
   {
      // The given progress type turns m_size into a weight. Prepare and do must use the same type
      // so registered and reported amounts match.
      return transferProgress.getProgress(m_size);
   }

   /**
    * @return true / false
    * @throws PssInternalException
    **/
   public boolean doCacheRequired() throws PssInternalException
   {
      // The disabled check is repeated at execution time, on top of the flag set during
      // preparation.
      if (!m_needToCopyToCache)
         return false;
      if (fileDisabled() == true)
         return false;
      return true;
   }

   /**
    * @param process to call
    * @param fileTransfer file transfer action
    * @throws PssInternalException if a recovery option is not available
    */
   public void doCacheGuiCopyStage1(SetupProcess process, ActionFileTransfer fileTransfer) throws PssInternalException
   {
      // Performs no copy itself: it only reports completion of the put step registered in
      // prepareCacheGuiCopy. A null transfer means the file was not delivered, so extraction is
      // dropped.
      if (!this.doCacheRequired())
         return;
      if (fileTransfer == null)
      {
         m_extractPossibleAndRequired = false;
         return;
      }
      process.progressReportCompleted(this.getRequiredProgress(new TransferProgressCopyGuiFilePut()), "gui cache of " + this.getFileName());
   }

   /**
    * @param process to call
    * @param fileTransfer file transfer action
    * @throws PssInternalException if a recovery option is not available
    */
   public void doCacheGuiCopyStage2(SetupProcess process, ActionFileTransfer fileTransfer) throws PssInternalException
   {
      if (!this.doCacheRequired())
         return;
      if (fileTransfer == null)
      {
         m_extractPossibleAndRequired = false;
         return;
      }
      // Moves the delivered file into the installer or update folder. The DistributionSource cache
      // is cleared before and after the move so later lookups do not reuse results from before the
      // file existed.
      CopyToCache copyToCache = new CopyToCache(process.getGuiApi(), this.getFileName(), DistributionSource.getInstance().getFolderInstallerOrUpdate(getUpdateForCacheFolder()));
      DistributionSource.clearCache();
      copyToCache.invoke();
      DistributionSource.clearCache();
      process.progressReportCompleted(this.getRequiredProgress(new TransferProgressCopyGuiMove()), "cache move of " + this.getFileName());
   }

   /**
    * fileDisabledByRegistry
    * <br>a setup registry variable is maintained by file name<br>
    * @return boolean
    * @throws PssInternalException
    */
   private boolean fileDisabled() throws PssInternalException
   {
      // The file-specific disabled check, keyed by the current name.
      return isFileDisabled(getFileName());
   }

   /**
    * When the master switch is off, every file is disabled. Otherwise only names in the
    * pipe-delimited "disabled-files" list are, for example "|psab_x.zip|".
    */
   public static boolean isFileDisabled(String fileName) throws PssInternalException
   {
      SetupRegistrySettings registrySettings = SetupRegistrySettings.getInstance();
      if (!registrySettings.getSettingBoolean(TransferredFile.REGISTRY_TRANSFER_FILES))
      {
         SetupLogger.trace("transfer files is disabled. skipping file " + fileName);
         return true;
      }
      String disabledFiles = registrySettings.getSetting("disabled-files");
      if (disabledFiles.indexOf("|" + fileName + "|") != -1)
         return true;
      return false;

   }

   /**
    * @param process process
    * @throws PssInternalException
    */
   public void doCacheSelfCopy(SetupProcess process) throws PssInternalException
   {
      // Relies on m_sourceFolder from prepareCacheSelfCopy. Without that preparation
      // m_needToCopyToCache is never true here, so nothing is copied.
      if (doCacheRequired() == false)
         return;
      GuiApi guiApi = process.getGuiApi();
      String distributionTarget = DistributionSource.getInstance().getFolderInstallerOrUpdate(getUpdateForCacheFolder());
      CopyToCacheSelf copyToCache = new CopyToCacheSelf(guiApi, m_sourceFolder, this.getFileName(), distributionTarget);
      copyToCache.invoke();
      DistributionSource.clearCache();
      process.progressReportCompleted(this.getRequiredProgress(new TransferProgressCopySelf()), "cache of " + this.getFileName());
   }

   /**
    * @param process to call
    * @throws PssInternalException
    */
   private void prepareCacheSelfCopyLocateCdFolder(SetupProcess process) throws PssInternalException
   {
      // The media path parameter and m_cdVersion go to the locator. If it does not complete, the
      // file is neither cached nor extracted.
      String cdSelfLocation = process.getParameters().getParameterValue("installation-cd-path", false);
      LocateFileSelfCopy locateFileSelfCopy = new LocateFileSelfCopy(process.getGuiApi(), cdSelfLocation, this.getFileName(), m_cdVersion);
      locateFileSelfCopy.invoke();
      if (locateFileSelfCopy.isCompleted())
         m_sourceFolder = locateFileSelfCopy.getSourceFolder();
      else
      {
         m_needToCopyToCache = false;
         m_extractPossibleAndRequired = false;
      }
   }

   /**
    * extract it all ...
    * @param process setup process
    * @param showLockedErrorsInGui showLockedErrorsInGui
    * @param extractType extractType
    * @throws PssInternalException
    **/
   public void doExtract(SetupProcess process, FileExtractEventType extractType, boolean showLockedErrorsInGui) throws PssInternalException
   {
      // Completion is reported after the worker with the weight prepareExtract registered.
      // doExtractWorker itself checks nothing and reports no progress.
      if (fileDisabled() == true)
         return;
      if (getExtract() == false)
         return;
      doExtractWorker(process, extractType, showLockedErrorsInGui);
      process.progressReportCompleted(this.getRequiredProgress(new TransferProgressExtract()), "extract of " + this.getFileName());
   }

   /**
    * extractWorker ...
    * @param process setup process
    * @param showLockedErrorsInGui showLockedErrorsInGui
    * @param extractType extractType
    * @throws PssInternalException
    **/
   public void doExtractWorker(SetupProcess process, FileExtractEventType extractType, boolean showLockedErrorsInGui) throws PssInternalException
   {
      // The main package is extracted first, then each partial staging package. When partials
      // exist, the marker's content is read and the marker deleted between the two stages, then
      // rewritten at the end. If reading fails, the text "not found" is written back instead.
      File sourceFile = DistributionSource.getInstance().getFile(process.getProxy(), getFileName(), getUpdateForCacheFolder(), true);
      LinkedList<File> packagesList = DistributionSource.getInstance().getPartialStaging(process.getProxy(), this.getFileName());
      doExtractForOnePackage(process, extractType, sourceFile.getPath(), showLockedErrorsInGui);
      String extractedData = "not found";
      FilesHandler filesHandler = new FilesHandler(m_server.getFullName(), m_server.getPort());
      if (packagesList.size() > 0)
      {
         try
         {
            final String FULL_FILENAME = "distribution/" + getFileName() + EXTRACTED_INDICATION;
            extractedData = filesHandler.getFileContent(FULL_FILENAME);
            filesHandler.deleteFile(FULL_FILENAME);
            SetupLogger.getLogger().fine("de-commiting " + getFileName());
         }
         catch (Exception exception)
         {
            SetupLogger.getLogger().fine("extracted not found after extract, ignoring " + getFileName(), exception);
         }
      }
      {
         // Partials are extracted in the order getPartialStaging returns them.
         for (File packageFile : packagesList)
         {
            doExtractForOnePackage(process, extractType, packageFile.getPath(), showLockedErrorsInGui);
         }
      }
      if (packagesList.size() > 0)
      {
         SetupLogger.getLogger().fine("re-commiting " + getFileName());
         // Restores the marker so later prepareExtract calls see the package as extracted.
         filesHandler.transferFileFromString(extractedData, getFileName() + EXTRACTED_INDICATION);
      }
   }

   /**
    * doExtractForOnePackage ...
    * @param process setup process
    * @param extractType extractType
    * @param filePath file Path
    * @param showLockedErrorsInGui showLockedErrorsInGui
    * @throws PssInternalException
    **/
   private void doExtractForOnePackage(SetupProcess process, FileExtractEventType extractType,
         String filePath, boolean showLockedErrorsInGui) throws PssInternalException
   {
      // Copy zip to server
      copyFileToServer(process, "", filePath);
      // copy signature file to server
      copyFileToServer(process, TransferredFile.DIGITAL_SIGNATURE, filePath);
      // The package goes first and its signature second, then extraction, which receives the name
      // without its folder.
      String fileName = new EnhancedFile(filePath).getFileWithoutFolder();
      // Extract file on server
      extractOnServer(process, extractType, fileName, showLockedErrorsInGui);
      historyLog(process, filePath);
      m_extractedFiles.add(new File(filePath));

   }

   /**
    * getter
    * @return linked list
    **/
   public LinkedList<File> getExtractedFiles()
   {
      // Returns the live list, so the caller's changes affect this instance.
      return m_extractedFiles;
   }

   /**
    * historyLog ...
    * @param process setup process
    * @param filePath file path
    * @throws PssInternalException
    **/
   private void historyLog(SetupProcess process, String filePath) throws PssInternalException
   {
      // A dummy process gets a plain-text history line. A real process gets a UiMessage with file
      // and server parameters.
      if (process instanceof SetupProcessDummy)
      {
         String message = "Transferring file " + filePath + " to server " + m_server.getName();
         SetupLogger.history(message, null);
      }
      else
      {
         UiMessage uiMessage = new UiMessage(17683);
         uiMessage.setParameter("file", filePath);
         uiMessage.setParameter("server", m_server.getName());
         process.addHistoryLogMessage(uiMessage);
      }
   }

   /**
    * copyFileToServer ...
    * @param process setup process
    * @param fileSuffix fileSuffix
    * @param filePath file Path
    * @throws PssInternalException
    **/
   private void copyFileToServer(SetupProcess process, String fileSuffix, String filePath) throws PssInternalException
   {
      // An empty suffix copies the package and ".rsa" copies its signature, both from the same
      // local path.
      CopyToServer copyToServer = new CopyToServer(process.getGuiApi(), filePath + fileSuffix, m_server.getFullName(), m_server.getPort());
      copyToServer.setHandleErrors(m_handleErrors);
      copyToServer.invoke();
   }

   /**
    * extractOnServer ...
    * @param process setup process
    * @param extractType extractType
    * @param fileName file Name
    * @param showLockedErrorsInGui showLocked Errors In Gui
    * @throws PssInternalException
    **/
   private void extractOnServer(SetupProcess process, FileExtractEventType extractType, String fileName, boolean showLockedErrorsInGui) throws PssInternalException
   {
      // The trace line is written only when self trace is enabled.
      if (m_selfTrace)
         SetupLogger.trace("Extracting package " + fileName + " on " + m_server.getName() + " mode " + extractType.toString());
      ExtractOnServer extract = new ExtractOnServer(process.getGuiApi(), fileName, m_server.getFullName(), m_server.getPort(), extractType, showLockedErrorsInGui);
      extract.setHandleErrors(m_handleErrors);
      extract.invoke();
   }

   /**
    * @param actions actions
    * @param updateProgress updateProgress
    * @param guiApi guiApi
    * @throws PssInternalException
    **/
   public void addFileAction(ActionsFiles actions, boolean updateProgress, GuiApi guiApi) throws PssInternalException
   {
      // Adds the package and then its signature to the actions. With updateProgress, the package
      // entry is an ActionFileTransfer carrying a normalized weight when the GUI is in progress
      // mode. The signature is always added plainly.
      if (updateProgress == true)
      {
         ActionFileTransfer fileTransfer = new ActionFileTransfer(this.getFileName(), null, m_getFromCdInsteadOfUpdate, m_cdVersion);
         if (GuiApiProgress.isGuiProgressMode(guiApi))
         {
            GuiApiProgress guiApiProgress = (GuiApiProgress) guiApi;
            // The same put weight that prepareCacheGuiCopy registers, converted to the GUI's
            // scale.
            int progress = this.getRequiredProgress(new TransferProgressCopyGuiFilePut());
            fileTransfer.setProgress(guiApiProgress.getGuiNormalizedWeight(progress));
         }
         actions.addFile(fileTransfer);
      }
      else
         actions.addFile(this.getFileName(), null, m_getFromCdInsteadOfUpdate, m_cdVersion);
      actions.addFile(this.getFileName() + DIGITAL_SIGNATURE, null, m_getFromCdInsteadOfUpdate, m_cdVersion);
   }

   /**
    * @param flag getFromCd
    */
   public void setGetFromCdInsteadOfUpdate(boolean flag)
   {
      m_getFromCdInsteadOfUpdate = flag;
   }

   /**
    * @return file and server name
    */
   @Override
   public String toString()
   {
      // Falls back to the exception's message if building the text fails.
      try
      {
         return getServer().getName() + " " + getFileName();
      }
      catch (Exception e)
      {
         return e.getMessage();
      }
   }

   /**
    * @param size the size to set
    */
   public void setSize(long size)
   {
      // Replaces the size behind all progress and space figures. Changing it after preparation
      // makes later reported weights differ from those registered.
      m_size = size;
   }

}
