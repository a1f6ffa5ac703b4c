/*
 * Tracks one distribution file and its ".rsa" companion through a two-phase setup flow: prepare
 * methods decide whether the file must be copied into the local cache and extracted on a target
 * server, and they register progress units and disk space with the SetupProcess; do methods then
 * perform the copy and the extraction and report the progress as completed. The copy either comes
 * from a GUI client upload or is a self copy from a located CD folder. The state flags
 * m_needToCopyToCache and m_extractPossibleAndRequired, and m_size, are set by the prepare methods
 * and read by the do methods, so each prepare method must run before its matching do method.
 * Registry settings can force a source override, force or disable extraction, or disable files
 * entirely, and the install or update variant of a setting is chosen by whether an update id is
 * set.
 */
package com.sydalia.infra.files.core.transferred;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.actions.CopyToCache;
import com.sydalia.infra.files.core.actions.CopyToCacheSelf;
import com.sydalia.infra.files.core.actions.CopyToServer;
import com.sydalia.infra.files.core.actions.ExtractOnServer;
import com.sydalia.infra.files.core.actions.LocateFileSelfCopy;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.files.core.transferred.progress.TransferProgress;
import com.sydalia.infra.files.core.transferred.progress.TransferProgressCopyGuiFilePut;
import com.sydalia.infra.files.core.transferred.progress.TransferProgressCopyGuiMove;
import com.sydalia.infra.files.core.transferred.progress.TransferProgressCopySelf;
import com.sydalia.infra.files.core.transferred.progress.TransferProgressExtract;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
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
import com.sydalia.shared.registry.QuickRegistry;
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

public class TransferredFile {

	/**
	 * Registry setting key; when it is false, isFileDisabled treats every file as disabled.
	 */
	public static final String REGISTRY_TRANSFER_FILES = "transfer-files";
	/**
	 * Suffix naming the companion file; its presence next to a cached file marks the cached copy
	 * as usable, and it is copied to the server with each package.
	 */
	public static final String RSA = ".rsa";
	/**
	 * Suffix of the marker file kept under "distribution/" on the server; its presence makes
	 * prepareExtract skip extraction unless extraction is overridden.
	 */
	public static final String EXTRACTED_INDICATION = "_extracted";

	private String m_fileName;
	private DbServer m_server = null;

	/**
	 * Caller-level extract switch; getExtract also requires m_extractPossibleAndRequired, which
	 * the prepare steps may clear.
	 */
	private boolean m_extract = true;
	/**
	 * When true, isOverrideFilesSource returns true without reading any registry setting.
	 */
	private boolean m_overrideSource = false;
	/**
	 * A null value means an install flow and a non-null value means an update flow; this picks the
	 * "install" or "update" registry keys and, through getUpdateForCacheFolder, the cache folder.
	 */
	private UpdateId m_updateId = null;
	private boolean m_overrideTarget = false;
	/**
	 * When true, getUpdateForCacheFolder returns null, so the install cache folder is used and
	 * getClientCd may supply a CD path.
	 */
	private boolean m_getFromCdInsteadOfUpdate = false;
	/**
	 * When true, extractOnServer writes a trace line before each package is extracted.
	 */
	private boolean m_selfTrace = false;
	/**
	 * Passed on to every CopyToServer and ExtractOnServer action this object creates.
	 */
	private boolean m_handleErrors = true;
	
	private boolean m_ignoreLockedError = false;
	
	/**
	 * With a product code, the name gets a prefix: code "AB" and file "core.zip" give
	 * "psab_core.zip"; with a null code, the name is used unchanged.
	 */
	public TransferredFile(DbServer server, ProductCode prodCode, String fileName) throws PssInternalException {
		super();
		m_server = server;
		if (prodCode == null)
			m_fileName = fileName;
		else
			m_fileName = "ps" + EnhancedString.lower(prodCode.getCode()) + "_" + fileName;
		
	}

	/**
	 * Set to true by prepareCacheRequired and cleared when the file is disabled, the client has no
	 * file, the CD lookup fails, the server marker is found or no transfer happened.
	 */
	private boolean m_extractPossibleAndRequired;
	private boolean m_needToCopyToCache;
	/**
	 * Size in bytes of the main file; it drives both the progress units and the disk-space
	 * figures.
	 */
	private long m_size;
	/**
	 * Folder holding the file for a self copy, found by the CD lookup; prepareCacheDuplicate
	 * copies it from the first file.
	 */
	private String m_sourceFolder;
	private String m_cdVersion;
	/**
	 * Path of every package extracted so far, in extraction order: the main package first, then
	 * the partial packages.
	 */
	private LinkedList<File> m_extractedFiles = new LinkedList<File>();

	public void setCdVersion(String cdVersion) {
		m_cdVersion = cdVersion;
	}

	public void setSelfTrace(boolean selfTrace) {
		m_selfTrace = selfTrace;
	}

	public void setServer(DbServer server) {
		m_server = server;
	}

	public void setExtract(boolean extract) {
		m_extract = extract;
	}

	public void setHandleErrors(boolean handleErrors) {
		m_handleErrors = handleErrors;
	}
	
	/**
	 * a version of getExtract to be used for operations not related to extract logic 
	 */
	public boolean getExtractWasSet()
	{
		// Returns the raw flag and ignores what the prepare steps decided.
		return m_extract;		
	}
	
	
	public boolean getExtract()
	{
		// Both must hold: for example, m_extract is true but a server marker was found, so
		// prepareExtract cleared the second flag and this returns false.
		if (m_extract && m_extractPossibleAndRequired)
		{
			return true;
		}
		return false;
	}

	public void setUpdateId(UpdateId updateId) throws PssInternalException {
		m_updateId = updateId;
	}

	public void setOverrideTarget(boolean overrideTarget) {
		m_overrideTarget = overrideTarget;
	}

	public DbServer getServer() {
		return m_server;
	}

	protected void setFileName(String fileName) {
		m_fileName = fileName;
	}

	public final String getFileName() {
		return m_fileName;
	}

	
	/**
	 * There are two files that represent a file: file and file.rsa
	 */
	public void prepareCacheDuplicate(TransferredFile firstFile) throws PssInternalException {
		// Clears the copy flag so the companion does not trigger a second copy, and so its
		// getRequiredSpaceCache returns 0 and the space is not counted twice.
		m_needToCopyToCache = false;
		m_sourceFolder = firstFile.m_sourceFolder;
		m_size = firstFile.m_size;
		m_extractPossibleAndRequired = firstFile.m_extractPossibleAndRequired;
		m_updateId = firstFile.m_updateId;
	}
		
	/**
	 * Checks, in order, the instance flag, the global setting and the specific list for the
	 * current flow, and returns at the first match.
	 */
	private boolean isOverrideFilesSource() throws PssInternalException {
		
		if (m_overrideSource)
		{
			SetupLogger.getLogger().fine("override source required for " + getFileName());
			return true;
		}
		
		String settingName = null;
		if (m_updateId == null)
		{
			settingName = "install";
		}
		else
		{
			settingName = "update";
		}
		
		// if override source is set, override always
		if (SetupRegistrySettings.getInstance().getSettingBoolean("global-" + settingName + "-override-files-source"))
		{
			SetupLogger.getLogger().finer("global override source settings");
			return true;
		}
		
		// if specific files are to be overrided, override here...
		String overrideSourceSettings = SetupRegistrySettings.getInstance().getSetting("specific-" + settingName + "-override-files-source");
		// The list is matched with pipes on both sides, so "|a.zip|b.zip|" matches "a.zip" but not
		// "a", and the first and last entries need surrounding pipes too.
		if (overrideSourceSettings.indexOf("|"+getFileName()+"|") != -1)
		{
			SetupLogger.getLogger().finer("specific override source settings for " + getFileName());
			return true;
		}
		
		return false;
	}

	
	/**
	 * Uses the same order as isOverrideFilesSource, but its registry keys do not depend on install
	 * versus update.
	 */
	private boolean isOverrideFilesExtract() throws PssInternalException {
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
		
		// if specific files are always to be extracted, override here...
		String overrideSourceSettings = SetupRegistrySettings.getInstance().getSetting("specific-always-extract");
		if (overrideSourceSettings.indexOf("|"+getFileName()+"|") != -1)
		{
			SetupLogger.getLogger().finer("specific always extract settings for " + getFileName());
			return true;
		}
		
		return false;
	}

	/**
	 * A true result makes prepareExtract skip the file even when an override would otherwise force
	 * extraction, because this check runs first.
	 */
	private boolean isExtractDisabled() throws PssInternalException {
		String settingName = "install";
		if (m_updateId != null)
		{
			settingName = "update";
		}
		
		if (SetupRegistrySettings.getInstance().getSettingBoolean( "global-" + settingName + "-disable-extract"))
		{
			SetupLogger.getLogger().finer("global disable extract");
			return true;
		}
		
		// if specific files are not extracted, dont extract here...
		String specificExtractSettings = SetupRegistrySettings.getInstance().getSetting("specific-" + settingName + "-disable-extract");
		if (specificExtractSettings.indexOf("|"+getFileName()+"|") != -1)
		{
			SetupLogger.getLogger().finer("specific disable extract for " + getFileName());
			return true;
		}
		
		return false;
	}

	
	/**
	 * Returning null sends cache lookups to the install folder rather than the update folder.
	 */
	public UpdateId getUpdateForCacheFolder()
	{
		if (m_getFromCdInsteadOfUpdate)
		{
			return null;
		}
		return m_updateId;
	}

	
	
	/**
	 * 
	 * @return true if copy is required
	 */
	public boolean prepareCacheRequired(DbProxy proxy) throws PssInternalException {
		
		// A disabled file gets both flags cleared, so the later do methods do nothing for it.
		if (isFileDisabled())
		{
			m_extractPossibleAndRequired = false;
			m_needToCopyToCache = false;
			return false;
		}
		// Set optimistically here; the later prepare steps may clear it.
		m_extractPossibleAndRequired = true;

		m_sourceFolder = null;
		File sourceFile = DistributionSource.getInstance().getFile(proxy, getFileName(), getUpdateForCacheFolder(), false);

		String sourceFileRsa = null;
		if (sourceFile != null)
			sourceFileRsa = sourceFile + RSA;

		
		String logStart = "cache of file (" + getFileName() + ") proxy("+proxy.getId()+") update(" + m_updateId + ") update folder(" + getUpdateForCacheFolder() + ") (" + super.toString() + ")";
		// A copy is needed when the source is overridden, no cached file exists or its ".rsa"
		// companion is missing; otherwise the size is read from the cached file so the space and
		// progress figures are ready.
		if (isOverrideFilesSource() || sourceFile == null || !(new File(sourceFileRsa)).exists()) {
			SetupLogger.getLogger().fine(logStart+ " required");
			m_needToCopyToCache = true;
		} else {
			SetupLogger.getLogger().finer(logStart + " exists");
			m_needToCopyToCache = false;
			getFileSize(sourceFile.getPath());
		}
		return m_needToCopyToCache;
		
	}
		
	

	public void prepareCacheGuiCopy(SetupProcess setupProcess, ActionFileSize fileSize) throws PssInternalException {

		SetupLogger.getLogger().fine("preparing cache of file (" + getFileName() + ")  (" + super.toString() + ")");

		// A null size means the client reported no file, so neither a copy nor an extraction is
		// planned.
		if (fileSize == null)
		{
			m_extractPossibleAndRequired = false;
			m_needToCopyToCache = false;
			return;
		}
		
		m_size = fileSize.getSize();

		// Registers two progress entries: the upload, counted against the main DB server's space,
		// and the move into the cache, which takes no server or space.
		setupProcess.progressAddRequired(getRequiredProgress(new TransferProgressCopyGuiFilePut()), "cache - gui file copy of " + getFileName(), RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer(), getRequiredSpaceCache());
		setupProcess.progressAddRequired(getRequiredProgress(new TransferProgressCopyGuiMove()), "cache - file move of " + getFileName(), null, 0L);
	
		updateCdPath(fileSize.getClientCdPath());
	}




	private void updateCdPath(String cdPath) throws PssInternalException {
		// An empty path leaves the registry untouched; a path equal to the stored one, ignoring
		// case, is not rewritten.
		if (new EnhancedString(cdPath).isEmptyOrNull())
			return;
		
		String val = QuickRegistry.getValue("/registry/products/infrastructure/setup/cd-path/location");
		if (!new EnhancedString(cdPath).isEmptyOrNull() && val.equalsIgnoreCase(cdPath))
			return;
		QuickRegistry.setValue("/registry/products/infrastructure/setup/cd-path/location", cdPath);
	
	}


	public void prepareCacheSelfCopy(SetupProcess setupProcess) throws PssInternalException {
		// The lookup runs first because it may clear m_needToCopyToCache, and it sets
		// m_sourceFolder, which the size read below needs.
		prepareCacheSelfCopyLocateCdFolder(setupProcess);
		if (m_needToCopyToCache)
		{
			getFileSize(m_sourceFolder + File.separator + getFileName());
			setupProcess.progressAddRequired(getRequiredProgress(new TransferProgressCopySelf()), "cache of " + getFileName(), RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer(), getRequiredSpaceCache());
		}
	}


	
	public boolean prepareExtract(SetupProcess setupProcess) throws PssInternalException {
		SetupLogger.getLogger().finer("preparing extract of file (" + getFileName() + ")  (" + super.toString() + ")");

		// The checks run in order: caller switch, the prepare outcome, disabled settings, then the
		// server marker; only when all pass is progress registered and true returned.
		if (!m_extract)
		{
			SetupLogger.getLogger().finer("extract of file (" + getFileName() + ")  (" + super.toString() + ") is not required ");
			return false;
		}
		
		if (!m_extractPossibleAndRequired)
		{
			SetupLogger.getLogger().fine("extract of file (" + getFileName() + ")  (" + super.toString() + ") is not required/possible");
			return false;
		}
		
		if (isExtractDisabled())
		{
			SetupLogger.getLogger().fine("extract of file (" + getFileName() + ")  (" + super.toString() + ") is disabled");
			return false;
		}
		
		// When no override applies and the marker exists, the flag is cleared, so getExtract
		// returns false and doExtract skips the file.
		if (!isOverrideFilesExtract() && (extractedIndicationFound(setupProcess)))
		{	
			SetupLogger.getLogger().finer("extract of file (" + getFileName() + ")  (" + super.toString() + ") already done");
			m_extractPossibleAndRequired = false;
			return false;
		}
		
		// The disk space is charged to the target server and computed by getRequiredSpaceExtract
		// from the file and its partial staging packages.
		setupProcess.progressAddRequired(getRequiredProgress(new TransferProgressExtract()), "extract of " + getFileName() + " on server " + getServer().getName(), getServer(), getRequiredSpaceExtract(setupProcess.getProxy()));
		return true;
	}





	private boolean extractedIndicationFound(SetupProcess setupProcess) throws PssInternalException
	{
		
		Server server = setupProcess.getServers().getServerByName(m_server.getName(), true);
		// A new server whose listener is not running is treated as never extracted, with no remote
		// query.
		if (server.isNewServer() && !server.isListenerRunning()) //handle the initial installation of a server
		{
			return false;
		}
		
		String extractedIndicationfile = "distribution/" + getFileName() + EXTRACTED_INDICATION;
		FilesHandler fh = new FilesHandler(m_server.getFullName(), m_server.getPort());
		
		// Loops only on Retry; in non-GUI mode the error is rethrown, and Ignore, offered only
		// when the general ignore setting is on, treats the file as not yet extracted.
		while (true) {
			try {
				if (fh.fileExists(extractedIndicationfile))
				{
					return true;
				}
				return false;
			}
			catch (PssInternalException e) {
				GuiApi guiApi = setupProcess.getGuiApi();
				if (!GuiApi.isGuiMode(guiApi)) {
					throw e;
				}

				UiMessage message = new UiMessage(e);
				UiButtons buttons = new UiButtons();
				buttons.add(ButtonType.RETRY);
				buttons.add(ButtonType.ABORT);
				if (SetupRegistrySettings.getInstance().getSettingGeneralIgnore())
				{
					buttons.add(ButtonType.IGNORE);
				}
				NotifyRequestMessageNotification messageNotification = new NotifyRequestMessageNotification(buttons, message);
				
				ButtonType button = guiApi.signalUserAction(messageNotification, e).getButton();
				if (button.equals(ButtonType.ABORT)) {
					guiApi.signalProcessAbort(new InfraException(message));
				}
				if (button.equals(ButtonType.IGNORE)) {
					return false;
				}
			}
		}

		
	}
	

	/**
	 * Uses File.length, which gives 0 for a missing file, so m_size then becomes 0.
	 */
	private void getFileSize(String sourceFile) {
		
		File file = new File(sourceFile);
		m_size = file.length();
	}

	public long getRequiredSpaceCache()
	{
		// Nonzero only when a copy is planned, which keeps duplicate companions at 0.
		if (m_needToCopyToCache)
		{
			return m_size;
		}
		return 0;
	}
	
	
	public long getRequiredSpaceExtract(DbProxy proxy) throws PssInternalException
	{
		if (m_extractPossibleAndRequired)
		{
			// Sums the main file and every partial staging package, then multiplies by the
			// registry factor: 100 + 20 + 30 bytes with factor 3 gives 450.
			long partialFilesSize = m_size;
			for (File file : DistributionSource.getInstance().getPartialStaging(proxy, getFileName()))
			{
				partialFilesSize += file.length();
			}

			long sizeFactor = (long) SetupRegistrySettings.getInstance().getSettingInt("extract-disk-space-factor");
			return partialFilesSize * sizeFactor;
		}
		return 0;
	}
	
	
	
	
	/**
	 * Progress units counting the amount of work done while transferring the file.
	 */
	private int getRequiredProgress(TransferProgress type) throws PssInternalException
	{
		// Each progress type converts the same m_size, so the units registered at prepare time
		// match those reported as completed later.
		return type.getProgress(m_size);
	}

	
	
	
	
	public boolean doCacheRequired() throws PssInternalException {
		// The disabled setting is checked again at execution time, on top of the prepare decision.
		if (!m_needToCopyToCache) {
			return false;
		}

		if (isFileDisabled())
			return false;

		return true;
	}

	public void doCacheGuiCopyStage1(SetupProcess setupProcess, ActionFileTransfer fileTransfer) throws PssInternalException
	{
		if (!doCacheRequired())
			return;
		
		// A null transfer also clears the extract flag, so doExtract skips this file.
		if (fileTransfer == null) // no file was transferred
		{
			m_extractPossibleAndRequired = false;
			return;
		}
		
		// Stage one only reports the upload progress registered in prepareCacheGuiCopy; the move
		// happens in stage two.
		setupProcess.progressReportCompleted(getRequiredProgress(new TransferProgressCopyGuiFilePut()), "gui cache of " + getFileName());
	}


	
	public void doCacheGuiCopyStage2(SetupProcess setupProcess, ActionFileTransfer fileTransfer) throws PssInternalException
	{	
		if (!doCacheRequired())
			return;
		
		if (fileTransfer == null) // no file was transferred
		{
			m_extractPossibleAndRequired = false;
			return;
		}
		
		CopyToCache copyToCache = new CopyToCache(setupProcess.getGuiApi(), getFileName(), DistributionSource.getInstance().getFolderInstallerOrUpdate(getUpdateForCacheFolder()));
		// The DistributionSource cache is cleared before and after the move, so that later lookups
		// are made against the state after the move.
		DistributionSource.clearCache();
		copyToCache.invoke();
		DistributionSource.clearCache();	
		setupProcess.progressReportCompleted(getRequiredProgress(new TransferProgressCopyGuiMove()), "cache move of " + getFileName());
	}

	private boolean isFileDisabled() throws PssInternalException {
		return isFileDisabled(getFileName());
	}

	/**
	 * The global transfer switch disables every file; otherwise a file is disabled only when it
	 * appears pipe-delimited in "disabled-files".
	 */
	public static boolean isFileDisabled(String fileName) throws PssInternalException {
		SetupRegistrySettings registry = SetupRegistrySettings.getInstance();
		if (!registry.getSettingBoolean(REGISTRY_TRANSFER_FILES))
		{
			SetupLogger.trace("transfer files is disabled. skipping file " + fileName);
			return true;
		}
		
		String disabledFiles = registry.getSetting("disabled-files");
		int index = disabledFiles.indexOf("|" + fileName + "|");
		if (index != -1)
			return true;
		
		return false;
	}

	public void doCacheSelfCopy(SetupProcess setupProcess) throws PssInternalException
	{
		// verify again that the copy is still required
		if (!doCacheRequired())
			return;

		GuiApi guiApi = setupProcess.getGuiApi();
		// Copies from the folder found during preparation into the install or update cache folder
		// chosen by getUpdateForCacheFolder.
		String cacheFolder = DistributionSource.getInstance().getFolderInstallerOrUpdate(getUpdateForCacheFolder());
		CopyToCacheSelf copyToCache = new CopyToCacheSelf(guiApi, m_sourceFolder, getFileName(), cacheFolder);
		copyToCache.invoke();
		DistributionSource.clearCache();
		setupProcess.progressReportCompleted(getRequiredProgress(new TransferProgressCopySelf()), "cache of " + getFileName());
	}
	
	

	private void prepareCacheSelfCopyLocateCdFolder(SetupProcess setupProcess) throws PssInternalException {
		// The lookup uses the "installation-cd-path" parameter and m_cdVersion; when it does not
		// complete, both flags are cleared, so neither a copy nor an extraction follows.
		String clientCdPath = setupProcess.getParameters().getParameterValue("installation-cd-path", false);
		LocateFileSelfCopy locateCdFolder = new LocateFileSelfCopy(setupProcess.getGuiApi(), clientCdPath, getFileName(), m_cdVersion);
		locateCdFolder.invoke();
		if (locateCdFolder.isCompleted()) {
			m_sourceFolder = locateCdFolder.getSourceFolder();
		} else {
			m_needToCopyToCache = false;
			m_extractPossibleAndRequired = false;
		}
	}
	
	
	
	
	
	public void doExtract(SetupProcess setupProcess, FileExtractEventType fileExtractEventType, boolean showErrorsInGui) throws PssInternalException
	{
		if (isFileDisabled())
			return;
		
		// getExtract reflects both the caller switch and the prepare outcome.
		if (!getExtract())
			return;
		
		doExtractWorker(setupProcess, fileExtractEventType, showErrorsInGui);
		
		// The whole extract progress is reported once, after the main package and all partial
		// packages are done.
		setupProcess.progressReportCompleted(getRequiredProgress(new TransferProgressExtract()), "extract of " + getFileName());
	}


	public void doExtractWorker(SetupProcess setupProcess, FileExtractEventType fileExtractEventType, boolean showErrorsInGui) throws PssInternalException {
		
		// Extracts the main cached file first, then each partial staging package in list order.
		File mainFileRsaExists = DistributionSource.getInstance().getFile(setupProcess.getProxy(), getFileName(), getUpdateForCacheFolder(), true);
		LinkedList<File> partialFiles = DistributionSource.getInstance().getPartialStaging(setupProcess.getProxy(), getFileName());

		doExtractForOnePackage(setupProcess, fileExtractEventType, mainFileRsaExists.getPath(), showErrorsInGui);
		
		String removeExtractedContent = "not found";
		FilesHandler fh = new FilesHandler(m_server.getFullName(), m_server.getPort());
		// When partial packages exist, the server marker is read and deleted before they are
		// extracted; if reading fails, the text "not found" is kept and written back instead.
		if (partialFiles.size() > 0)
		{
			try
			{
				String extractedIndicationfile = "distribution/" + getFileName() + EXTRACTED_INDICATION;
				removeExtractedContent = fh.getFileContent(extractedIndicationfile);			
				fh.deleteFile(extractedIndicationfile);
				SetupLogger.getLogger().fine("de-commiting " + getFileName());
			} catch (Exception e) {
				SetupLogger.getLogger().fine("extracted not found after extract, ignoring " + getFileName(), e);
			}
		}
		
		for (File partialFile : partialFiles) {
			doExtractForOnePackage(setupProcess, fileExtractEventType, partialFile.getPath(), showErrorsInGui);
		}
		
		if (partialFiles.size() > 0)
		{
			// recommit the indications for extract
			SetupLogger.getLogger().fine("re-commiting " + getFileName());
			// Rewrites the marker with the content saved earlier, so a later prepareExtract sees
			// the file as extracted again.
			fh.transferFileFromString(removeExtractedContent, getFileName() + EXTRACTED_INDICATION);
		}

	}

	
	private void doExtractForOnePackage(SetupProcess setupProcess, FileExtractEventType fileExtractEventType, String file, boolean showErrorsInGui) throws PssInternalException
	{
		// Both the package and its ".rsa" companion are sent to the server before extraction,
		// which then refers to the package by its bare name.
		copyFileToServer(setupProcess, "", file);
		copyFileToServer(setupProcess, RSA, file);
		
		String fileWithoutFolder = new EnhancedFile(file).getFileWithoutFolder();
		
		extractOnServer(setupProcess, fileExtractEventType, fileWithoutFolder, showErrorsInGui);
		historyLog(setupProcess, file);
		m_extractedFiles.add(new File(file));
		
		// Reports zero units, only a message; the real extract units are reported by doExtract.
		setupProcess.progressReportCompleted(0, "extract of " + file);
	}

	
	public LinkedList<File> getExtractedFiles()
	{
		return m_extractedFiles;
	}
	
	
	
	
	private void historyLog(SetupProcess setupProcess, String file) throws PssInternalException {
		// A dummy process writes plain text through SetupLogger; any other process gets a numbered
		// UiMessage with file and server parameters.
		if (setupProcess instanceof SetupProcessDummy) {
			String historyLog = "Transferring file " + file + " to server " + m_server.getName();
			SetupLogger.history(historyLog, null);
		} else {
			UiMessage historyLogMessage = new UiMessage(17683);
			historyLogMessage.setParameter("file", file);
			historyLogMessage.setParameter("server", m_server.getName());
			setupProcess.addHistoryLogMessage(historyLogMessage);
		}
	}

	private void copyFileToServer(SetupProcess setupProcess, String suffix, String file) throws PssInternalException {
		// The suffix is "" for the package itself and RSA for its companion.
		CopyToServer copyToServer = new CopyToServer(setupProcess.getGuiApi(), file + suffix, m_server.getFullName(), m_server.getPort());
		copyToServer.setHandleErrors(m_handleErrors);
		copyToServer.invoke();
	}

	private void extractOnServer(SetupProcess setupProcess, FileExtractEventType fileExtractEventType, String fileWithoutFolder, boolean showErrorsInGui) throws PssInternalException {

		if (m_selfTrace)
		{
			SetupLogger.trace("Extracting package " + fileWithoutFolder + " on " + m_server.getName() + " mode " + fileExtractEventType.toString());		
		}
		
		ExtractOnServer extractOnServer = new ExtractOnServer(setupProcess.getGuiApi(), fileWithoutFolder, m_server.getFullName(), m_server.getPort(), fileExtractEventType, showErrorsInGui, m_ignoreLockedError);
		extractOnServer.setHandleErrors(m_handleErrors);
		extractOnServer.invoke();
	}
		
	
	
	/**
	 * Add files to an FilesActions object for the client. The client will recieve the files
	 */
	public void addFileAction(ActionsFiles fileActions, boolean withProgress, GuiApi guiApi) throws PssInternalException
	{
		if (withProgress)
		{
			// In GUI progress mode, the upload action carries the upload progress units converted
			// to the GUI's normalised weight.
			ActionFileTransfer actionFileTransfer = new ActionFileTransfer(getFileName(),
					m_getFromCdInsteadOfUpdate, m_cdVersion, getClientCd());
			
			if (GuiApiProgress.isGuiProgressMode(guiApi))
			{
				GuiApiProgress guiProgress = (GuiApiProgress) guiApi;
				int requiredProgress = getRequiredProgress(new TransferProgressCopyGuiFilePut());
				
				actionFileTransfer.setProgress(guiProgress.getGuiNormalizedWeight(requiredProgress));
			}
			fileActions.addFile(actionFileTransfer);
		}
		else
		{
			fileActions.addFile(getFileName(), null, m_getFromCdInsteadOfUpdate, m_cdVersion, getClientCd());	
		}
		// The ".rsa" companion is always added with no progress, whatever withProgress is.
		fileActions.addFile(getFileName()+".rsa", null, m_getFromCdInsteadOfUpdate, m_cdVersion, getClientCd());
	}
	
	private String getClientCd() throws PssInternalException {
		// Update-folder transfers get no CD path, and neither does an empty registry value.
		if (getUpdateForCacheFolder() != null) {
			return null;
		}
		
		String val = QuickRegistry.getValue("/registry/products/infrastructure/setup/cd-path/location");
		if (new EnhancedString(val).isEmptyOrNull()) {
			return null;
		}
		
		return val;
	}


	public void setGetFromCdInsteadOfUpdate(boolean getFromCdInsteadOfUpdate)
	{
		m_getFromCdInsteadOfUpdate = getFromCdInsteadOfUpdate;
	}

	@Override
	public String toString()
	{
		try
		{
			// Any exception here, for example from a null server, yields its message in place of
			// the text.
			return getServer().getName() + " " + getFileName(); 			
		}
		catch(Exception e)
		{
			return e.getMessage();
		}
	}
	
	
	@Override
	public boolean equals(Object o)
	{
		return equals((TransferredFile)o);
	}
	
	
	public boolean equals(TransferredFile other)
	{
		// Two objects are equal when DbServer.equals accepts their servers and their file names
		// match exactly.
		if (getServer().equals(other.getServer()) && getFileName().equals(other.getFileName()))
		{
			return true;
		}
		return false;
	}
	


	public void setSize(long size) {
		// Replaces the size used for the progress and disk-space figures.
		m_size = size; 
	}

	@Override
	public int hashCode()
	{
		// Based on the server name and file name, the same pair that equals compares.
		return toString().hashCode();
	}

	public void setIgnoreLockedErrors(boolean b) {
		// Passed to every ExtractOnServer action created afterwards.
		m_ignoreLockedError = b;
	}
}
