/*
 * Gives update code one object bound to a single update and a current server, through which it
 * stages and extracts packages, changes files and folders, creates action items, runs scripts and
 * agents, queries databases, upgrades schemas, reads and writes the registry, and manages commit
 * points, backups and restarts. Most api methods begin with logStatus, then resolve servers,
 * installations or instances inside the current server's proxy and hand the work to library
 * classes. A run builds up state: extracted packages per server, collected action items and
 * free-text log lines. packagesRollback, packagesRollbackRemove, getActionItems and
 * getAddtionalForLog read that state back later. Extraction always copies the package to staging
 * first, then may back up the target files, then transfers the package, and records it last.
 */
package com.sydalia.infra.update.core.api;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.installers.InstallerDb2Collector;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbActionItem;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.renamemove.core.files.RemoteFolder;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.ListenerStartupWait;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.files.actions.ExtractOnServer;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.install.UpdatesApplyParameters;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollector;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.sync.core.SyncFilesHandler;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.agents.Agent;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.os.OsProcessesByAd;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.resource.ResourceStream;
import com.sydalia.shared.util.streams.resource.ScriptInputStreamFilter;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.shared.util.update.InterfaceUpdateInstance;
import com.sydalia.shared.util.update.InterfaceUpdateServer;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.zip.EnhancedZipFile;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Class implemented all the available methods on InterfaceUpdateClassUtilities
 *
 */
public class UpdateClassUtilities implements InterfaceUpdateClassUtilities
{
	/*
	/registry/products/infrastructure/update/ddmls
		to support base tables folder for each schema
	*/
	private static final String DDMLS_BASE_FOLDER_PW = "BASE_PW";
	/**
	 * Each base name is the version used when the ddmls registry has no entry yet: BASE_PW for the
	 * "PW" key, BASE_OR for Oracle instances and BASE_UD for Db2 instances. Each is also passed to
	 * getDdmlsCopyFolder as a folder suffix, so the untouched tables definition copy lives under
	 * names like tables_definition_BASE_OR.
	 */
	private static final String DDMLS_BASE_FOLDER_OR = "BASE_OR";
	private static final String DDMLS_BASE_FOLDER_UD = "BASE_UD";
	/**
	 * Marker file written into a copied tables definition folder only after the folder content has
	 * been pushed. ddmlsCopyFolderIfRequired skips the copy whenever this file exists, so a copy
	 * that was cut off before the marker is made again on the next call.
	 */
	public static final String DDMLS_COPIED_INDICATION = "copy_complete.ind";
	/**
	 * Registry directory holding the last applied version for each target. The child "PW" is the
	 * pw schema version, and a child named by an instance's proxy-translated id is that Db2 or
	 * Oracle instance's version.
	 */
	public static final String REGISTRY_PATH_DDMLS = "/registry/products/infrastructure/update/ddmls/";
	/**
	 * Joins an update id and a schema code: update id U and schema code S give "U_schema_S". The
	 * result is both the registry version for the pw schema and the suffix of the copied tables
	 * definition folder.
	 */
	public static final String SCHEMA_INFIX = "_schema_";

	/**
	 * Its id names the staged package set, the action item key, the commit and backup paths and
	 * the schema versions written by this object.
	 */
	private Update m_update;
	/**
	 * The target of every "current server" method; its proxy scopes lookups of other servers,
	 * installations, instances, registry access and query routing.
	 */
	private DbServer m_server;
	/**
	 * Action items gathered from callers and from script results; they are only kept here and
	 * handed out through getActionItems.
	 */
	private ActionItems m_items = new ActionItems();
	/**
	 * Per target server, the packages successfully extracted during this run. Only
	 * saveExtractedFiles adds entries, and the rollback methods and getAddtionalForLog read them.
	 */
	private Hashtable<DbServer, ExtractedFiles> m_extractedFiles = new Hashtable<DbServer, ExtractedFiles>();
	/**
	 * Timestamped lines appended by logMessage and returned by getAddtionalForLog.
	 */
	private StringBuilder m_logMessages = new StringBuilder();
	/**
	 * Supplies the cd path and cd version used when a package is staged.
	 */
	private UpdatesApplyParameters m_parameters;
	/**
	 * Logger named after the update; only logStatus uses it.
	 */
	private Logger m_log;
	/**
	 * Progress sink passed to transfers, scripts, agent control and listener waits; getGuiApi
	 * returns the same object.
	 */
	private GuiApiWrapper m_guiApiWrapper;

	public UpdateClassUtilities(UpdatesApplyParameters parameters, Update update, DbServer server) throws PssInternalException
	{
		m_parameters = parameters;
		m_server = server;
		m_update = update;
		// The logger category ends with m_update's string form, so each update logs under its own
		// name. It must be assigned before logStatus runs below, because logStatus reads m_log.
		m_log = LogService.loadLogger("com.sydalia.infra.update." + m_update, null, "IN", "FP", null, null, false, null);
		m_guiApiWrapper = new GuiApiWrapper(m_parameters, m_server);
		// At FINE level this logs "<init>", because the constructor frame is the second match that
		// getMessage finds.
		logStatus();
	}

	// logs the name of the calling api method with its call stack
	private void logStatus() throws PssInternalException
	{
		// Capturing a stack trace costs time, so nothing is done unless FINE logging is on.
		if (!m_log.isLoggerLevelEnabled(Level.FINE)) return;
		// The exception is never thrown; it only captures the current call stack so getMessage can
		// name the caller.
		InfraException exception = new InfraException(null, "exception for call stack");
		String stack = getMessage(exception);
		// The log message is just the caller's method name, and the attached exception carries the
		// full stack for whoever reads the log.
		m_log.fine(stack, exception);
	}

	// extracts the method name of the second stack frame of this class
	private String getMessage(PssInternalException exception) throws PssInternalException
	{
		// The exception is created in logStatus, so the first match is the logStatus frame and the
		// second is the api method that called it. For example, "at
		// com.sydalia.infra.update.core.api.UpdateClassUtilities.updateCache(UpdateClassUtilities.java:167)"
		// yields "updateCache", and a call from the constructor yields "<init>". unknown1,
		// unknown2 and unknown3 tell which search step found nothing.
		String stack = exception.getMessageStackTrace();
		// Matching depends on the fully qualified class name. If the class is renamed or moved,
		// every lookup finds nothing and returns unknown1.
		String prefix = "at com.sydalia.infra.update.core.api.UpdateClassUtilities.";
		int index = stack.indexOf(prefix);
		if (index == -1)
			return "unknown1";
		// Searching from one past the first hit skips the logStatus frame and lands on the api
		// method that called logStatus.
		index = stack.indexOf(prefix, index + 1);
		if (index == -1)
			return "unknown2";
		// index2 marks where the method name starts, right after the prefix.
		int index2 = index + prefix.length();
		index = stack.indexOf("(", index2);
		if (index == -1)
			return "unknown3";
		// The text between the prefix and the opening parenthesis is the bare method name, for
		// example "registrySetValue".
		stack = stack.substring(index2, index);
		return stack;
	}

	//*****************************************************************

	@Override
	public void updateCache() throws PssInternalException
	{
		logStatus();
		// Refreshes the main cache with no further checks.
		CacheUpdate.updateMain();
	}

	/**
	 * Uses the UPDATE event type and kills locking processes when extraction hits a locked file.
	 */
	@Override
	public void packageExtractOnCurrentServer(String filePath, boolean getFileFromCdInsteadOfUpdate) throws PssInternalException
	{
		packageExtractOnCurrentServer(filePath, getFileFromCdInsteadOfUpdate, FileExtractEventType.UPDATE);
	}

	/**
	 * Keeps the caller's event type and still turns on the kill-and-retry behaviour for locked
	 * files.
	 */
	@Override
	public void packageExtractOnCurrentServer(String filePath, boolean getFileFromCdInsteadOfUpdate, FileExtractEventType eventType) throws PssInternalException
	{
		packageExtractOnCurrentServer(filePath, getFileFromCdInsteadOfUpdate, eventType, true);
	}

	/**
	 * Full form for the current server; the overloads above and below all end in the private
	 * DbServer variant.
	 */
	@Override
	public void packageExtractOnCurrentServer(String filePath, boolean getFileFromCdInsteadOfUpdate, FileExtractEventType eventType, boolean killProcessesIfLocked) throws PssInternalException
	{
		logStatus();
		packageExtractOnServer(m_server, filePath, getFileFromCdInsteadOfUpdate, eventType, killProcessesIfLocked);
	}

	@Override
	public void fileDeleteOnCurrentServer(String filePath) throws PssInternalException
	{
		logStatus();
		FilesHandler filesHandler = new FilesHandler(m_server);

		// unify separators to "/"
		filePath = new EnhancedString(filePath).replaceAll("\\", "/");

		// No existence check is made here, unlike fileDeleteOnCurrentServerIfExists. The path
		// reaches FilesHandler with forward slashes only, so "a\b\c.txt" arrives as "a/b/c.txt".
		filesHandler.deleteFile(filePath);
	}

	@Override
	public void folderDeleteOnCurrentServer(String folderPath) throws PssInternalException
	{
		logStatus();
		FilesHandler filesHandler = new FilesHandler(m_server);

		// unify separators to "/"
		folderPath = new EnhancedString(folderPath).replaceAll("\\", "/");

		// Deletes the folder together with everything below it.
		filesHandler.deleteFileRecursive(folderPath);
	}

	@Override
	public void folderDeleteOnCurrentServerIfExists(String folderPath) throws PssInternalException
	{
		logStatus();
		FilesHandler filesHandler = new FilesHandler(m_server);

		// unify separators to "/"
		folderPath = new EnhancedString(folderPath).replaceAll("\\", "/");

		// The existence test uses the normalized path, so the check and the delete look at the
		// same path.
		if (filesHandler.fileExists(folderPath))
			filesHandler.deleteFileRecursive(folderPath);
	}

	@Override
	public void folderCreateOnCurrentServer(String folderPath) throws PssInternalException
	{
		logStatus();
		FilesHandler filesHandler = new FilesHandler(m_server);

		// unify separators to "/"
		folderPath = new EnhancedString(folderPath).replaceAll("\\", "/");

		// The path is normalized first, just as for the delete methods.
		filesHandler.createDirectory(folderPath);
	}

	@Override
	public void fileDeleteOnCurrentServerIfExists(String filePath) throws PssInternalException
	{
		logStatus();
		FilesHandler filesHandler = new FilesHandler(m_server);

		// unify separators to "/"
		filePath = new EnhancedString(filePath).replaceAll("\\", "/");

		// If the file is missing, nothing is done.
		if (filesHandler.fileExists(filePath))
			filesHandler.deleteFile(filePath);
	}


	/**
	 * Same defaults as the current-server form: UPDATE event type, then kill-and-retry on locked
	 * files.
	 */
	@Override
	public void packageExtractOnServer(String serverName, String filePath, boolean getFileFromCdInsteadOfUpdate) throws PssInternalException
	{
		packageExtractOnServer(serverName, filePath, getFileFromCdInsteadOfUpdate, FileExtractEventType.UPDATE);
	}

	/**
	 * Turns on kill-and-retry on locked files by default.
	 */
	@Override
	public void packageExtractOnServer(String serverName, String filePath, boolean getFileFromCdInsteadOfUpdate, FileExtractEventType eventType) throws PssInternalException
	{
		packageExtractOnServer(serverName, filePath, getFileFromCdInsteadOfUpdate, eventType, true);
	}

	@Override
	public void packageExtractOnServer(String serverName, String filePath, boolean getFileFromCdInsteadOfUpdate, FileExtractEventType eventType, boolean killProcessesIfLocked) throws PssInternalException
	{
		logStatus();
		// The server name is looked up only among servers of the current server's proxy.
		DbServer server = DbServer.loadByProxyAndName(m_server.getProxy(), serverName, false, true);
		packageExtractOnServer(server, filePath, getFileFromCdInsteadOfUpdate, eventType, killProcessesIfLocked);
	}

	private void packageExtractOnServer(DbServer server, String filePath, boolean getFileFromCdInsteadOfUpdate, FileExtractEventType eventType, boolean killProcessesIfLocked) throws PssInternalException
	{
		// Rollback support comes from the update manifest. ddmlsCreateBaseAndCopy calls the next
		// overload directly so it can pass false instead.
		packageExtractOnServer(server, filePath, getFileFromCdInsteadOfUpdate, m_update.getManifest().isRollbackSupport(), eventType, killProcessesIfLocked);
	}

	private void packageExtractOnServer(DbServer server, String filePath, boolean getFileFromCdInsteadOfUpdate, boolean rollbackSupport, FileExtractEventType eventType, boolean killProcessesIfLocked) throws PssInternalException
	{
		try
		{
			// The first attempt keeps locked-file errors out of the GUI, so a lock that the retry
			// clears is never shown to the user.
			packageExtractOnServerWorker(server, filePath, getFileFromCdInsteadOfUpdate, false, rollbackSupport, eventType);
		}
		catch (PssInternalException e)
		{
			// Any other error, or any error when killing is turned off, goes straight to the
			// caller with no retry.
			if (!killProcessesIfLocked || !ExtractOnServer.isLockedError(e))
				throw e;
			// Kills the processes that may hold the files before the single retry.
			killProcesses(server, filePath);
			// One retry only. This time locked errors are shown in the GUI, and the retried package
			// is recorded in m_extractedFiles with the same rollbackSupport as the first attempt.
			// A second failure propagates to the caller.
			packageExtractOnServerWorker(server, filePath, getFileFromCdInsteadOfUpdate, true, rollbackSupport, eventType);
		}
	}

	private void killProcesses(DbServer server, String filePath) throws PssInternalException
	{
		// Starts from the processes on the target server and narrows them with the two filters
		// below.
		OsProcessesByAd processes = new OsProcessesByAd(server);
		processes.retainOnlyI3InstallationProcesses();
		processes.retainOnlyNonInfra();
		// The process list goes through logMessage before the kill, so it shows up in
		// getAddtionalForLog output.
		logMessage("killing processes due to locked file on package " + filePath + " on server " + server.getName() + "\n" + processes);
		processes.kill();
	}

	private void packageExtractOnServerWorker(DbServer server, String filePath, boolean getFileFromCdInsteadOfUpdate, boolean showLockedErrorsInGui, boolean rollbackSupport, FileExtractEventType eventType)
			throws PssInternalException
	{
		// Every extraction stages the package first, so the transfer below can take it from the
		// distribution source.
		packageCopyToStaging(filePath, getFileFromCdInsteadOfUpdate);
		// Whether a pre-extract backup is made depends on the manifest flag. The rollbackSupport
		// argument only controls how saveExtractedFiles records the package.
		if (m_update.getManifest().isRollbackSupport())
			packageCreateBackup(server, filePath, getFileFromCdInsteadOfUpdate, eventType);
		// The transferred file targets the given server, not m_server.
		TransferredFile transferredFile = new TransferredFile(server, null, filePath);
		TransferredFiles transferredFiles = new TransferredFiles();
		transferredFiles.addFile(transferredFile);
		// The first attempt passes false and the retry after a kill passes true.
		transferredFiles.setShowLockedErrorsInGui(showLockedErrorsInGui);
		// setOverrideTarget(true) lets existing target files be replaced, and
		// setHandleErrors(false) makes failures throw, which the locked-file retry in the caller
		// depends on.
		transferredFiles.setOverrideTarget(true);
		transferredFiles.setHandleErrors(false);

		// Routed through the current server's proxy even when the target is another server in it.
		transferredFiles.prepareAndTransfer(m_guiApiWrapper, 0, eventType, m_server.getProxy());
		// The package is recorded only after the transfer returns. A failed transfer leaves no
		// entry, so rollback will not try to undo it.
		saveExtractedFiles(server, transferredFile, rollbackSupport);
		// Refreshes the main cache after each successful extraction.
		CacheUpdate.updateMain();
	}

	private void saveExtractedFiles(DbServer server, TransferredFile transferredFile, boolean rollbackSupport) throws PssInternalException
	{
		// Creates the per-server record the first time a server is seen, so each server has
		// exactly one ExtractedFiles entry.
		ExtractedFiles extractedFiles = m_extractedFiles.get(server);
		if (extractedFiles == null)
		{
			extractedFiles = new ExtractedFiles();
			m_extractedFiles.put(server, extractedFiles);
		}
		extractedFiles.add(transferredFile, rollbackSupport);
	}

	private void packageCreateBackup(DbServer server, String filePath, boolean getFileFromCdInsteadOfUpdate, FileExtractEventType eventType) throws PssInternalException
	{
		UpdateId updateId;
		// With the CD as source the update id is null, so the file is looked up without an update.
		if (getFileFromCdInsteadOfUpdate)
			updateId = null;
		else
			updateId = m_update.getId();
		DistributionSource source = DistributionSource.getInstance();
		// Gets the local non-encrypted copy of the package through the current server's proxy; the
		// backup reads the file list from it.
		File nonEncryptedFile = source.getFile(m_server.getProxy(), filePath, updateId, true);
		FilesHandler filesHandler = new FilesHandler(server);
		String path = nonEncryptedFile.getPath();
		// Backs up on the target server whatever the package would overwrite, before extraction
		// starts.
		filesHandler.backupFilesBeforeExtract(path, eventType);
		// Partial staging files that share the package's name are backed up the same way, one
		// backup call each.
		for (File file : source.getPartialStaging(m_server.getProxy(), nonEncryptedFile.getName()))
			filesHandler.backupFilesBeforeExtract(file.getPath(), eventType);
	}

	//*****************************************************************

	@Override
	public void packageCopyToStaging(String filePath, boolean getFileFromCdInsteadOfUpdate) throws PssInternalException
	{
		logStatus();
		// Staging always targets the main infrastructure server, whichever server the package is
		// later extracted on.
		TransferredFile transferredFile = new TransferredFile(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer(), null, filePath);
		transferredFile.setUpdateId(m_update.getId());
		transferredFile.setGetFromCdInsteadOfUpdate(getFileFromCdInsteadOfUpdate);
		// setExtract(false) makes this a copy only; extraction happens later in
		// packageExtractOnServerWorker.
		transferredFile.setExtract(false);
		// The cd version from the apply parameters goes with the file, so CD-sourced packages
		// resolve against it.
		transferredFile.setCdVersion(m_parameters.getCdVersion());

		TransferredFiles transferredFiles = new TransferredFiles();
		transferredFiles.addFile(transferredFile);
		transferredFiles.setHandleErrors(false);
		// The cd path is passed so the file can come from the CD when getFileFromCdInsteadOfUpdate
		// is set.
		transferredFiles.prepareAndTransfer(m_guiApiWrapper, 0, FileExtractEventType.UPDATE, m_parameters.getCdPath(), null, m_server.getProxy());
		// Registers the update with the distribution source for this proxy after the copy
		// succeeds.
		DistributionSource.getInstance().addUpdate(m_server.getProxy(), m_update.getId());
	}

	//*****************************************************************

	@Override
	public void packageDeleteStaging(String filePath) throws PssInternalException
	{
		logStatus();
		// Marks the package as deleted for this proxy and update through the distribution source.
		DistributionSource.getInstance().markPackageDeleted(m_server.getProxy().getId(), m_update.getId(), filePath, true);
	}

	//*****************************************************************

	@Override
	public void packagesRollback() throws PssInternalException
	{
		logStatus();
		// Each server is rolled back through its own record. Hashtable key order is unspecified,
		// so servers are processed in no fixed order.
		for (DbServer server : m_extractedFiles.keySet())
		{
			ExtractedFiles extractedFiles = m_extractedFiles.get(server);
			// Undoes this server's extractions using the flags saved by saveExtractedFiles.
			extractedFiles.rollback(server);
		}
	}

	public void packagesRollbackRemoveIfRequired() throws PssInternalException
	{
		// Unlike the api methods, this does not call logStatus itself, and it does nothing when
		// the manifest has no rollback support.
		if (m_update.getManifest().isRollbackSupport())
			packagesRollbackRemove();
	}

	@Override
	public void packagesRollbackRemove() throws PssInternalException
	{
		logStatus();
		// Same walk as packagesRollback, but removes the rollback data for each server.
		for (DbServer server : m_extractedFiles.keySet())
		{
			ExtractedFiles extractedFiles = m_extractedFiles.get(server);
			extractedFiles.packagesRollbackRemove(server);
		}
	}

	//*****************************************************************

	@Override
	public String getUpdateId() throws PssInternalException
	{
		logStatus();
		// The update id as a string, the same text used as the action item key.
		return m_update.getId().toString();
	}

	//*****************************************************************

	@Override
	public void actionItemCreateForOtherServer(String serverName, String productCode, String installationCode, UiMessage message) throws PssInternalException
	{
		logStatus();
		// The other server must belong to the current proxy, and the installation must exist on
		// it.
		DbServer server = DbServer.loadByProxyAndName(m_server.getProxy(), serverName, false, true);
		DbInstallation installation = getDbInstallation(server, productCode, installationCode, true);
		// The item is created for the other server's installation; the private helper only queues
		// it in m_items.
		actionItemCreateForCurrentServer(installation, null, message);
	}

	@Override
	public void actionItemCreateForOtherServerPerInstance(String serverName, String productCode, String installationCode, String technologyCode, String instanceServerName, String instanceName, UiMessage message) throws PssInternalException
	{
		logStatus();
		DbServer server = DbServer.loadByProxyAndName(m_server.getProxy(), serverName, false, true);
		DbInstallation installation = getDbInstallation(server, productCode, installationCode, true);
		// The instance may sit on a different server from the installation, since
		// instanceServerName is resolved separately.
		DbInstance instance = getDbInstance(technologyCode, instanceServerName, instanceName);
		actionItemCreateForCurrentServer(installation, instance, message);
	}

	@Override
	public void actionItemCreateForCurrentServer(String productCode, String installationCode, UiMessage message) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCode, installationCode, true);
		actionItemCreateForCurrentServer(installation, null, message);
	}

	@Override
	public void actionItemCreateForCurrentServerPerInstance(String productCode, String installationCode, String technologyCode, String instanceServerName, String instanceName, UiMessage message) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCode, installationCode, true);
		DbInstance instance = getDbInstance(technologyCode, instanceServerName, instanceName);
		actionItemCreateForCurrentServer(installation, instance, message);
	}

	@Override
	public boolean actionItemExistsForCurrentServer(String productCode, String installationCode, UiMessage message, boolean completed) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCode, installationCode, true);
		// A null instance makes the check installation-wide.
		return actionItemExistsForCurrentServer(installation, null, message, completed);
	}

	@Override
	public boolean actionItemExistsForCurrentServerPerInstance(String productCode, String installationCode, String technologyCode, String instanceServerName, String instanceName, UiMessage message, boolean completed) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCode, installationCode, true);
		DbInstance instance = getDbInstance(technologyCode, instanceServerName, instanceName);
		return actionItemExistsForCurrentServer(installation, instance, message, completed);
	}

	private boolean actionItemExistsForCurrentServer(DbInstallation installation, DbInstance instance, UiMessage message, boolean completed) throws PssInternalException
	{
		// Looks up the stored item matching installation, instance and message resource.
		DbActionItem dbActionItem = DbActionItem.loadByInstallationInstanceAndResource(installation, instance, message, false);
		// No stored item means false, whatever completed asks for.
		if (dbActionItem == null) return false; // not exists
		// Exact match only. For example, a stored item that is completed, queried with
		// completed=false, returns false.
		if (completed == dbActionItem.getCompleted()) return true; // exists already with the same value
		// exists but with a different completion state
		return false;
	}

	private DbInstance getDbInstance(String technologyCode, String instanceServerName, String instanceName) throws PssInternalException
	{
		RegisteredProducts registeredProducts = RegisteredProducts.getInstance();
		// The instance server is resolved by name within the current proxy; the technology text
		// goes through RegisteredProducts.
		DbServer instanceServer = DbServer.loadByProxyAndName(m_server.getProxy(), instanceServerName, false, true);
		return DbInstance.loadByServerTechnologyAndName(instanceServer, registeredProducts.produceTechnology(technologyCode), instanceName, false, true);
	}

	private DbInstallation getDbInstallation(String productCode, String installationCode, boolean mustExist) throws PssInternalException
	{
		// Looks on m_server. With mustExist false callers get null for a missing installation and
		// test for it.
		return getDbInstallation(m_server, productCode, installationCode, mustExist);
	}

	private DbInstallation getDbInstallation(DbServer server, String productCode, String installationCode, boolean mustExist) throws PssInternalException
	{
		RegisteredProducts registeredProducts = RegisteredProducts.getInstance();
		// Both codes go through RegisteredProducts; installation codes use
		// produceInstallationDynamic.
		return DbInstallation.loadByServerProductAndType(server, registeredProducts.produceProduct(productCode), registeredProducts.produceInstallationDynamic(installationCode), false, mustExist);
	}

	private void actionItemCreateForCurrentServer(DbInstallation installation, DbInstance instance, UiMessage message) throws PssInternalException
	{
		// Tagged with UPDATE origin and this update's id, then only queued; nothing is stored by
		// this method.
		ActionItem item = new ActionItem(installation, instance, ActionItemOrigin.UPDATE, m_update.getId().toString(), message, null);
		m_items.add(item);
	}

	public ActionItems getActionItems()
	{
		// Hands out the live collection, so callers see items added afterwards.
		return m_items;
	}

	//*****************************************************************

	@Override
	public String getCurrentServerName() throws PssInternalException
	{
		logStatus();
		return m_server.getName();
	}

	@Override
	public String getCurrentServerFullName() throws PssInternalException
	{
		logStatus();
		return m_server.getFullName();
	}

	@Override
	public InterfaceUpdateServer getServerDetailsCurrent() throws PssInternalException
	{
		logStatus();
		// Wraps the current DbServer so update code sees only InterfaceUpdateServer.
		return new UpdateServer(m_server);
	}

	@Override
	public InterfaceUpdateServer getServerDetails(String serverName) throws PssInternalException
	{
		logStatus();
		DbServer server = DbServer.loadByProxyAndName(m_server.getProxy(), serverName, false, true);
		return new UpdateServer(server);
	}

	@Override
	public String getFocalServerName(String productCode) throws PssInternalException
	{
		logStatus();
		ProductCode product = RegisteredProducts.getInstance().produceProduct(productCode);
		// The FOCAL installation of the product in this proxy must exist, and its server's name is
		// returned.
		DbServer server = DbInstallation.loadByProductAndType(m_server.getProxy(), product, InstallationCode.FOCAL, false, true).getServer();
		return server.getName();
	}

	@Override
	public void actionItemCreate(ActionItem actionItem) throws PssInternalException
	{
		logStatus();
		// Also used internally for items reported by scripts, so each of those adds a logStatus
		// entry.
		m_items.add(actionItem);
	}

	@Override
	public List<String> runExistingScriptOnCurrentServerSetupApiPerInstance(String serviceId, String stdinForScript, String stdinForScriptSecuredForLog, String productCodeInstall, String installationCodeInstall, String technologyCode,
			String instanceServerName, String instanceName, int timeoutMilliseconds) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCodeInstall, installationCodeInstall, true);
		DbInstance instance = getDbInstance(technologyCode, instanceServerName, instanceName);
		// Setup api: oldApi false and no simulated script end.
		return runScriptOnCurrentServer(serviceId, stdinForScript, stdinForScriptSecuredForLog, installation, instance, false, false, timeoutMilliseconds);
	}

	@Override
	public List<String> runExistingScriptOnCurrentServerSetupApi(String serviceId, String stdinForScript, String stdinForScriptSecuredForLog, String productCodeInstall, String installationCodeInstall, int timeoutMilliseconds) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCodeInstall, installationCodeInstall, true);
		return runScriptOnCurrentServer(serviceId, stdinForScript, stdinForScriptSecuredForLog, installation, null, false, false, timeoutMilliseconds);
	}

	/**
	 * Runs a service script for an installation or instance on m_server. It collects any action
	 * items the script reports and returns its detections as a flat list.
	 */
	private List<String> runScriptOnCurrentServer(String serviceId, String stdinForScript, String stdinForScriptSecuredForLog, DbInstallation installation, DbInstance instance, boolean oldApi, boolean simulateScriptEnd, int timeoutMilliseconds)
			throws PssInternalException
	{
		// The dummy process only connects the script to the progress wrapper.
		SetupProcessDummy process = new SetupProcessDummy(m_guiApiWrapper);

		// The secured text is the one meant for logging, and the second argument is the real
		// input.
		UpdateScriptStdin stdin = new UpdateScriptStdin(stdinForScriptSecuredForLog, stdinForScript);
		// setAutoInput(false) keeps the script input to exactly the given text.
		stdin.setAutoInput(false);
		UpdateScript script = new UpdateScript(process, serviceId, stdin, installation, instance, m_update.getId(), m_server);
		// Old stdout format is always used; simulateScriptEnd is passed as its second argument.
		script.setOldStdoutFormat(true, simulateScriptEnd);
		// With error handling off, a failing script throws to the caller, and the update code
		// decides what to do.
		script.setHandleErrors(false);
		script.setExpectedTimeSeconds(0);
		script.setAllowActionItems(true);
		// Only the setup api (oldApi false) sets this, allowing only fail answers from the old
		// api.
		script.setAllowOnlyFailFromOldApi(!oldApi);
		// A zero timeout leaves the script's own default in place.
		if (timeoutMilliseconds != 0)
			script.setTimeoutMilliseconds(timeoutMilliseconds);
		script.invoke();
		// Action items reported by the script join m_items through actionItemCreate.
		for (ActionItem item : script.getActionItems().getItems())
			actionItemCreate(item);
		LinkedList<String> result = new LinkedList<String>();
		// Only detection results are returned, as name then value. Two detections (a,1) and (b,2)
		// give [a, 1, b, 2], and other result kinds are dropped.
		for (ScriptResult answer : script.getScriptResults())
		{
			if (answer instanceof ScriptResultDetect)
			{
				ScriptResultDetect detect = (ScriptResultDetect) answer;
				result.add(detect.getDetectedName());
				result.add(detect.getDetectedValue());
			}
		}
		return result;
	}

	@Override
	public List<String> runExistingScriptOnCurrentServerWizardApiPerInstance(boolean isDetectorOrActionItem, String serviceId, String stdinForScript, String stdinForScriptSecuredForLog, String productCodeInstall, String installationCodeInstall, String technologyCode,
			String instanceServerName, String instanceName, int timeoutMilliseconds) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCodeInstall, installationCodeInstall, true);
		DbInstance instance = getDbInstance(technologyCode, instanceServerName, instanceName);
		// Wizard api: oldApi true, and isDetectorOrActionItem becomes the simulated script end
		// flag.
		return runScriptOnCurrentServer(serviceId, stdinForScript, stdinForScriptSecuredForLog, installation, instance, true, isDetectorOrActionItem, timeoutMilliseconds);
	}

	@Override
	public List<String> runExistingScriptOnCurrentServerWizardApi(boolean isDetectorOrActionItem, String serviceId, String stdinForScript, String stdinForScriptSecuredForLog, String productCodeInstall, String installationCodeInstall, int timeoutMilliseconds)
			throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCodeInstall, installationCodeInstall, true);
		return runScriptOnCurrentServer(serviceId, stdinForScript, stdinForScriptSecuredForLog, installation, null, true, isDetectorOrActionItem, timeoutMilliseconds);
	}

	@Override
	public String agentGetStatusOnCurrentServer(String productCodeInstall, String installationCodeInstall) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCodeInstall, installationCodeInstall, true);
		// An installation-wide agent, with no instance.
		Agent agent = new Agent(installation.getId());
		return agent.getStatus(m_guiApiWrapper);
	}

	@Override
	public String agentGetStatusOnCurrentServerPerInstance(String productCodeInstall, String installationCodeInstall, String technologyCode, String instanceServerName, String instanceName) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCodeInstall, installationCodeInstall, true);
		DbInstance instance = getDbInstance(technologyCode, instanceServerName, instanceName);
		// Instance-specific agent, built from both ids.
		Agent agent = new Agent(installation.getId(), instance.getId());
		return agent.getStatus(m_guiApiWrapper);
	}

	@Override
	public String agentStartOnCurrentServer(boolean ignoreErrors, boolean waitForStatus, String productCodeInstall, String installationCodeInstall) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCodeInstall, installationCodeInstall, true);
		Agent agent = new Agent(installation.getId());
		// Returns the status read after the start attempt.
		return agentStart(ignoreErrors, waitForStatus, agent);
	}

	@Override
	public String agentStartOnAnotherServer(boolean ignoreErrors, boolean waitForStatus, String serverName, String productCode, String installationCode) throws PssInternalException
	{
		logStatus();
		DbServer server = DbServer.loadByProxyAndName(m_server.getProxy(), serverName, false, true);
		// Server and installation must both exist in the current proxy.
		DbInstallation installation = getDbInstallation(server, productCode, installationCode, true);
		Agent agent = new Agent(installation.getId());
		return agentStart(ignoreErrors, waitForStatus, agent);
	}
	@Override
	public String agentStopOnAnotherServer(boolean ignoreErrors, boolean waitForStatus, String serverName, String productCode, String installationCode) throws PssInternalException
	{
		logStatus();
		DbServer server = DbServer.loadByProxyAndName(m_server.getProxy(), serverName, false, true);
		DbInstallation installation = getDbInstallation(server, productCode, installationCode, true);
		Agent agent = new Agent(installation.getId());
		// The status after stopping is returned as text.
		return agentStop(ignoreErrors, waitForStatus, agent);
	}
	
	private String agentStart(boolean ignoreErrors, boolean waitForStatus, Agent agent) throws PssInternalException
	{
		// When ignoreErrors is set, control errors from the start are suppressed through the
		// agent's own flag.
		agent.setIgnoreControlErrors(ignoreErrors);
		// Waits for the expected status when asked; otherwise only issues the start.
		if (waitForStatus)
			agent.startAndWaitForStatus(0L, m_guiApiWrapper);
		else
			agent.start(m_guiApiWrapper);
		// The status is read again after either path, so the caller sees the state reached.
		return agent.getStatus(m_guiApiWrapper);

	}

	@Override
	public String agentStartOnCurrentServerPerInstance(boolean ignoreErrors, boolean waitForStatus, String productCodeInstall, String installationCodeInstall, String technologyCode, String instanceServerName, String instanceName) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCodeInstall, installationCodeInstall, true);
		DbInstance instance = getDbInstance(technologyCode, instanceServerName, instanceName);
		Agent agent = new Agent(installation.getId(), instance.getId());
		return agentStart(ignoreErrors, waitForStatus, agent);
	}

	@Override
	public String agentStopOnCurrentServer(boolean ignoreErrors, boolean waitForStatus, String productCodeInstall, String installationCodeInstall) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCodeInstall, installationCodeInstall, true);
		Agent agent = new Agent(installation.getId());
		return agentStop(ignoreErrors, waitForStatus, agent);
	}

	@Override
	public String agentStopOnCurrentServerPerInstance(boolean ignoreErrors, boolean waitForStatus, String productCodeInstall, String installationCodeInstall, String technologyCode, String instanceServerName, String instanceName) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCodeInstall, installationCodeInstall, true);
		DbInstance instance = getDbInstance(technologyCode, instanceServerName, instanceName);
		Agent agent = new Agent(installation.getId(), instance.getId());
		return agentStop(ignoreErrors, waitForStatus, agent);
	}

	@Override
	public void agentsStopOnCurrentServerAllPerProduct(boolean ignoreErrors, boolean waitForStatus, String productCode) throws PssInternalException
	{
		logStatus();
		Agents agents = Agents.loadByServer(m_server);
		// Only agents whose product code exactly equals the given code are stopped; the per-agent
		// status is discarded.
		for (AgentBase agentInfo : agents.getList())
			if (agentInfo.getProductCode().equals(productCode))
			{
				// Built from the loaded agent info rather than from an installation id.
				Agent agent = new Agent(agentInfo);
				agentStop(ignoreErrors, waitForStatus, agent);
			}
	}

	@Override
	public void agentsStartOnCurrentServerAllPerProduct(boolean ignoreErrors, boolean waitForStatus, String productCode) throws PssInternalException
	{
		logStatus();
		Agents agents = Agents.loadByServer(m_server);
		// Same filter as the stop loop; each matching agent is started in list order.
		for (AgentBase agentInfo : agents.getList())
			if (agentInfo.getProductCode().equals(productCode))
			{
				Agent agent = new Agent(agentInfo);
				agentStart(ignoreErrors, waitForStatus, agent);
			}
	}

	@Override
	public void agentsStartAllOnCurrentServer(boolean ignoreErrors, boolean waitForStatus) throws PssInternalException
	{
		logStatus();
		Agents agents = Agents.loadByServer(m_server);
		for (AgentBase agentInfo : agents.getList())
		{
			Agent agent = new Agent(agentInfo);
			// Infrastructure agents are never started here.
			if (agentInfo.getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE))
				continue;
			agentStart(ignoreErrors, waitForStatus, agent);
		}
	}

	@Override
	public void agentsStopAllOnCurrentServer(boolean ignoreErrors, boolean waitForStatus) throws PssInternalException
	{
		logStatus();
		Agents agents = Agents.loadByServer(m_server);
		for (AgentBase agentInfo : agents.getList())
		{
			Agent agent = new Agent(agentInfo);
			// Infrastructure agents are never stopped here.
			if (agentInfo.getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE))
				continue;
			agentStop(ignoreErrors, waitForStatus, agent);
		}
	}

	@Override
	public void agentsStopOnCurrentNode(boolean ignoreErrors, boolean waitForStatus, String productCodeInstall, String installationCodeInstall) throws PssInternalException
	{
		logStatus();
		// The node is the current server's proxy: the agent is stopped on each of its servers
		// that has the installation.
		for (DbServer server : DbServers.loadByProxy(m_server.getProxy(), false, false))
		{
			// mustExist is false, so servers without the installation are skipped instead of
			// failing.
			DbInstallation installation = getDbInstallation(server, productCodeInstall, installationCodeInstall, false);
			if (installation != null)
				agentStop(ignoreErrors, waitForStatus, new Agent(installation.getId()));
		}
	}

	private String agentStop(boolean ignoreErrors, boolean waitForStatus, Agent agent) throws PssInternalException
	{
		// Same ignore-errors and wait handling as agentStart.
		agent.setIgnoreControlErrors(ignoreErrors);
		if (waitForStatus)
			agent.stopAndWaitForStatus(0L, m_guiApiWrapper);
		else
			agent.stop(m_guiApiWrapper);
		return agent.getStatus(m_guiApiWrapper);
	}

	public GuiApi getGuiApi()
	{
		// The same wrapper used for all progress reporting in this object.
		return m_guiApiWrapper;
	}

	@Override
	public boolean isInstallationOnCurrentServer(String productCodeInstall, String installationCodeInstall) throws PssInternalException
	{
		logStatus();
		// mustExist false turns a missing installation into null, which means false.
		DbInstallation installation = getDbInstallation(productCodeInstall, installationCodeInstall, false);
		if (installation == null)
			return false;
		return true;
	}

	@Override
	public boolean isInstallationOnServerInCurrentNode(String serverName, String productCodeInstall, String installationCodeInstall) throws PssInternalException
	{
		logStatus();
		DbServer server = DbServer.loadByProxyAndName(m_server.getProxy(), serverName, false, true);
		// The named server itself must exist in the proxy; only the installation may be missing.
		DbInstallation installation = getDbInstallation(server, productCodeInstall, installationCodeInstall, false);
		if (installation == null)
			return false;
		return true;
	}

	@Override
	public boolean isFocalInstalledInCurrentNode(String productCodeInstall) throws PssInternalException
	{
		logStatus();
		RegisteredProducts registeredProducts = RegisteredProducts.getInstance();
		// Searches the whole proxy for a FOCAL installation of the product, not only m_server.
		DbInstallation installation = DbInstallation.loadByProductAndType(m_server.getProxy(), registeredProducts.produceProduct(productCodeInstall), InstallationCode.FOCAL, false, false);
		if (installation == null)
			return false;
		return true;
	}

	@Override
	public boolean isInstallationOnCurrentNode(String productCodeInstall, String installationCodeInstall) throws PssInternalException
	{
		logStatus();
		RegisteredProducts registeredProducts = RegisteredProducts.getInstance();
		// Like isFocalInstalledInCurrentNode, but with any installation code.
		DbInstallation installation = DbInstallation.loadByProductAndType(m_server.getProxy(), registeredProducts.produceProduct(productCodeInstall), registeredProducts.produceInstallationDynamic(installationCodeInstall), false, false);
		if (installation == null)
			return false;
		return true;
	}

	@Override
	public boolean isTechnologyOnCurrentServer(String technologyCode) throws PssInternalException
	{
		logStatus();
		RegisteredProducts registeredProducts = RegisteredProducts.getInstance();
		// True when at least one instance of the technology is on m_server.
		DbInstances instances = DbInstances.loadByServer(m_server, false).filterByTechnology(registeredProducts.produceTechnology(technologyCode));
		if (instances.size() == 0)
			return false;
		return true;
	}

	//*****************************************************************

	@Override
	public Element queryMainPredefined(String queryName, String predefinedQuery, Hashtable<String, String> parameters) throws PssInternalException
	{
		logStatus();
		// Runs against the main database and checks the answer before returning.
		return I3DbQuery.runAndCheck(queryName, predefinedQuery, parameters);
	}

	@Override
	public Element queryMainPredefined(String queryName, String predefinedQuery, List<BindVariable> bindVariables) throws PssInternalException
	{
		logStatus();
		return I3DbQuery.runAndCheck(queryName, predefinedQuery, bindVariables);
	}

	@Override
	public Element queryMainFree(String sql) throws PssInternalException
	{
		logStatus();
		// Free queries on "main" always use the request id "free-query".
		QueriesBuilder builder = new QueriesBuilder("main", true);
		builder.addFreeQuery("free-query", sql, null);
		Document result;
		// When CommunicationForI3FP.inI3FP is set the query runs locally through the focal;
		// otherwise it goes to the "/main" data retrieve service.
		if (CommunicationForI3FP.inI3FP)
			result = builder.runRequestInFocal();
		else
		{
			ClientRequestor requestor = new ClientRequestor("pw-data-retrieve", "/main");
			result = builder.sendRequest(requestor).getXml();
		}
		Element root = result.getRootElement();
		// Throws on an error answer for "free-query", so callers only receive successful roots.
		I3DbQuery.checkAnswer(root, "free-query", "free-query");
		return root;
	}

	@Override
	public Element queryInfraFree(String sql) throws PssInternalException
	{
		logStatus();
		// The infra pool is the connection named "hsql".
		return queryPoolFree("hsql", sql);
	}

	@Override
	public Element queryInfraPredefined(String queryName, String predefinedQuery, Hashtable<String, String> parameters) throws PssInternalException
	{
		logStatus();
		// Same pool as queryInfraFree, through the predefined-query path.
		return queryPoolPredefined("hsql", queryName, predefinedQuery, parameters);
	}

	@Override
	public Element queryInfraPredefined(String queryName, String predefinedQuery, List<BindVariable> bindVariables) throws PssInternalException
	{
		logStatus();
		return queryPoolPredefined("hsql", queryName, predefinedQuery, bindVariables);
	}

	@Override
	public Element queryPoolPredefined(String pool, String queryName, String predefinedQuery, Hashtable<String, String> parameters) throws PssInternalException
	{
		logStatus();
		// With parameters, no bind variables are passed.
		return queryPoolPredefined(pool, queryName, predefinedQuery, null, parameters);
	}

	@Override
	public Element queryPoolPredefined(String pool, String queryName, String predefinedQuery, List<BindVariable> bindVariables) throws PssInternalException
	{
		logStatus();
		// With bind variables, the parameter table is null.
		return queryPoolPredefined(pool, queryName, predefinedQuery, bindVariables, null);
	}

	@Override
	public Element queryPwFree(String sql) throws PssInternalException
	{
		logStatus();
		// The pw pool is the connection named "pw".
		return queryPoolFree("pw", sql);
	}

	@Override
	public Element queryPwFree(String sql, List<BindVariable> bindVariables) throws PssInternalException
	{
		logStatus();
		return queryPoolFree("pw", sql, bindVariables);
	}

	@Override
	public Element queryPwPredefined(String queryName, String predefinedQuery, Hashtable<String, String> parameters) throws PssInternalException
	{
		logStatus();
		return queryPwPredefined(queryName, predefinedQuery, null, parameters);
	}

	@Override
	public Element queryPwPredefined(String queryName, String predefinedQuery, List<BindVariable> bindVariables) throws PssInternalException
	{
		logStatus();
		return queryPwPredefined(queryName, predefinedQuery, bindVariables, null);
	}

	private Element queryPwPredefined(String queryName, String predefinedQuery, List<BindVariable> bindVariables, Hashtable<String, String> parameters) throws PssInternalException
	{
		// Only one of bindVariables and parameters is non-null, depending on which public overload
		// was called.
		return queryPoolPredefined("pw", queryName, predefinedQuery, bindVariables, parameters);
	}

	@Override
	public Element queryPoolFree(String connectionName, String sql) throws PssInternalException
	{
		logStatus();
		// No bind variables.
		return queryPoolFree(connectionName, sql, null);
	}

	@Override
	public Element queryPoolFree(String connectionName, String sql, List<BindVariable> bindVariables) throws PssInternalException
	{
		logStatus();
		// Unlike queryMainFree, pool queries always go through a request, never through the local
		// focal path.
		QueriesBuilder builder = new QueriesBuilder(connectionName, true);
		builder.addFreeQuery("free-query", sql, null, bindVariables);
		// Routed to the data retrieve service of the current server's proxy.
		ClientRequestor requestor = new ClientRequestor("pw-data-retrieve", "/proxy/" + m_server.getProxy().getId());
		Document result = builder.sendRequest(requestor).getXml();
		Element root = result.getRootElement();
		I3DbQuery.checkAnswer(root, "free-query", "free-query");
		return root;
	}

	private Element queryPoolPredefined(String connectionName, String queryName, String predefinedQuery, List<BindVariable> bindVariables, Hashtable<String, String> parameters) throws PssInternalException
	{
		QueriesBuilder builder = new QueriesBuilder(connectionName, true);
		// queryName serves as both the request id and the query name in the answer.
		builder.addPreDefinedRequest(queryName, queryName, predefinedQuery, null, parameters, bindVariables);
		ClientRequestor requestor = new ClientRequestor("pw-data-retrieve", "/proxy/" + m_server.getProxy().getId());
		Document result = builder.sendRequest(requestor).getXml();
		Element root = result.getRootElement();
		// Checks for errors at every level of the answer, not just one query id.
		XmlAnswer.checkNoErrorAllLevels(root);
		return root;
	}

	//*****************************************************************

	@Override
	public void runSqlScript(String connectionPoolName, String sqlScriptFilePath) throws PssInternalException
	{
		logStatus();

		// unify separators to "/"
		sqlScriptFilePath = new EnhancedString(sqlScriptFilePath).replaceAll("\\", "/");

		// The request body is a dummy element holding the pool name and the normalized script
		// path.
		Element dummyRoot = new Element("dummy");
		dummyRoot.addContent(new Element("pool").setText(connectionPoolName));
		dummyRoot.addContent(new Element("sql-script").setText(sqlScriptFilePath));
		// Sent to the update service of m_server; the script path is resolved there, not checked
		// here.
		Requestor requestor = new Requestor("in-update-simple", "/server_id/" + m_server.getId());
		requestor.addRequest("run-sql-script", dummyRoot);
		requestor.sendRequests();
	}

	//*****************************************************************

	private List<String> runUpdateScriptOnCurrentServer(String scriptSequence, String stdinForScript, String stdinForScriptSecuredForLog, DbInstallation installation, DbInstance instance, boolean oldApi, boolean simulateScriptEnd, int timeoutMilliseconds)
			throws PssInternalException
	{
		// The script input starts with two lines, the update id and the sequence. Update U,
		// sequence "02" and input "x" give "U\n02\nx".
		String addTostdin = m_update.getId().toString() + "\n" + scriptSequence + "\n";
		// Both the real and the secured input get the same prefix, so the logged input keeps the
		// layout the script reads.
		return runScriptOnCurrentServer("in-patch-script", addTostdin + stdinForScript, addTostdin + stdinForScriptSecuredForLog, installation, instance, true, simulateScriptEnd, timeoutMilliseconds);
	}

	@Override
	public List<String> runAnotherUpdateScriptOnCurrentServerSetupApi(String updateId, String scriptSequence, String stdinForScript, String stdinForScriptSecuredForLog, String product, String installationCode, int timeoutMilliseconds)
			throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(product, installationCode, true);
		// The setup-api flags go in here, but the helper always runs the patch script with oldApi
		// true.
		return runAnotherUpdateScriptOnCurrentServer(updateId, scriptSequence, stdinForScript, stdinForScriptSecuredForLog, installation, null, false, false, timeoutMilliseconds);
	}

	@Override
	public List<String> runAnotherUpdateScriptOnCurrentServerSetupApiPerInstance(String updateId, String scriptSequence, String stdinForScript, String stdinForScriptSecuredForLog, String product, String installationCode, String technologyCode,
			String instanceServerName, String instanceName, int timeoutMilliseconds) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(product, installationCode, true);
		DbInstance instance = getDbInstance(technologyCode, instanceServerName, instanceName);
		return runAnotherUpdateScriptOnCurrentServer(updateId, scriptSequence, stdinForScript, stdinForScriptSecuredForLog, installation, instance, false, false, timeoutMilliseconds);
	}

	@Override
	public List<String> runAnotherUpdateScriptOnCurrentServerWizardApi(String updateId, String scriptSequence, boolean isDetectorOrActionItem, String stdinForScript, String stdinForScriptSecuredForLog, String product, String installationCode, int timeoutMilliseconds)
			throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(product, installationCode, true);
		return runAnotherUpdateScriptOnCurrentServer(updateId, scriptSequence, stdinForScript, stdinForScriptSecuredForLog, installation, null, true, isDetectorOrActionItem, timeoutMilliseconds);
	}

	@Override
	public List<String> runAnotherUpdateScriptOnCurrentServerWizardApiPerInstance(String updateId, String scriptSequence, boolean isDetectorOrActionItem, String stdinForScript, String stdinForScriptSecuredForLog, String product, String installationCode,
			String technologyCode, String instanceServerName, String instanceName, int timeoutMilliseconds) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(product, installationCode, true);
		DbInstance instance = getDbInstance(technologyCode, instanceServerName, instanceName);
		return runAnotherUpdateScriptOnCurrentServer(updateId, scriptSequence, stdinForScript, stdinForScriptSecuredForLog, installation, instance, true, isDetectorOrActionItem, timeoutMilliseconds);
	}

	private List<String> runAnotherUpdateScriptOnCurrentServer(String updateId, String scriptSequence, String stdinForScript, String stdinForScriptSecuredForLog, DbInstallation installation, DbInstance instance, boolean oldApi, boolean simulateScriptEnd, int timeoutMilliseconds)
			throws PssInternalException
	{
		// Same prefix as runUpdateScriptOnCurrentServer, but with the caller's update id, so a
		// script belonging to another update runs.
		String addTostdin = updateId + "\n" + scriptSequence + "\n";
		return runScriptOnCurrentServer("in-patch-script", addTostdin + stdinForScript, addTostdin + stdinForScriptSecuredForLog, installation, instance, true, simulateScriptEnd, timeoutMilliseconds);
	}

	@Override
	public List<String> runUpdateScriptOnCurrentServerSetupApi(String scriptSequence, String stdinForScript, String stdinForScriptSecuredForLog, String productCodeInstall, String installationCodeInstall, int timeoutMilliseconds)
			throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCodeInstall, installationCodeInstall, true);
		return runUpdateScriptOnCurrentServer(scriptSequence, stdinForScript, stdinForScriptSecuredForLog, installation, null, false, false, timeoutMilliseconds);
	}

	@Override
	public List<String> runUpdateScriptOnCurrentServerSetupApiPerInstance(String scriptSequence, String stdinForScript, String stdinForScriptSecuredForLog, String productCodeInstall, String installationCodeInstall, String technologyCode,
			String instanceServerName, String instanceName, int timeoutMilliseconds) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCodeInstall, installationCodeInstall, true);
		DbInstance instance = getDbInstance(technologyCode, instanceServerName, instanceName);
		return runUpdateScriptOnCurrentServer(scriptSequence, stdinForScript, stdinForScriptSecuredForLog, installation, instance, false, false, timeoutMilliseconds);
	}

	@Override
	public List<String> runUpdateScriptOnCurrentServerWizardApi(String scriptSequence, boolean isDetectorOrActionItem, String stdinForScript, String stdinForScriptSecuredForLog, String productCodeInstall, String installationCodeInstall, int timeoutMilliseconds)
			throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCodeInstall, installationCodeInstall, true);
		return runUpdateScriptOnCurrentServer(scriptSequence, stdinForScript, stdinForScriptSecuredForLog, installation, null, true, isDetectorOrActionItem, timeoutMilliseconds);
	}

	@Override
	public List<String> runUpdateScriptOnCurrentServerWizardApiPerInstance(String scriptSequence, boolean isDetectorOrActionItem, String stdinForScript, String stdinForScriptSecuredForLog, String productCodeInstall, String installationCodeInstall, String technologyCode,
			String instanceServerName, String instanceName, int timeoutMilliseconds) throws PssInternalException
	{
		logStatus();
		DbInstallation installation = getDbInstallation(productCodeInstall, installationCodeInstall, true);
		DbInstance instance = getDbInstance(technologyCode, instanceServerName, instanceName);
		return runUpdateScriptOnCurrentServer(scriptSequence, stdinForScript, stdinForScriptSecuredForLog, installation, instance, true, isDetectorOrActionItem, timeoutMilliseconds);
	}

	//*****************************************************************
	
	/**
	 * @param updateId
	 * @return folder where files are copied
	 */
	public static String getDdmlsCopyFolder(String updateId)
	{
		// For example, "BASE_PW" gives "./products/dbms/files/tables_definition_BASE_PW/". It is
		// relative, so it resolves against the working folder on the pw server.
		return "./products/dbms/files/tables_definition_" + updateId + "/";
	}

	@Override
	public void schemaPwUpdate(String packageName, boolean getFileFromCdInsteadOfUpdate, String schemaCode) throws PssInternalException
	{
		// Locks on the class object, so schema updates of every instance of this class in the JVM
		// run one at a time. ddmlsCreateBaseAndCopy takes the same lock again, which Java allows.
		synchronized (getClass())
		{
			logStatus();
			DbProxy proxy = m_server.getProxy();
			// The directory is created before it is read, so getTree works on the first run.
			QuickRegistry.createDir(REGISTRY_PATH_DDMLS, proxy);
			Element root = QuickRegistry.getTree(REGISTRY_PATH_DDMLS, proxy);
			// With no "PW" child yet, the old version is BASE_PW, the untouched base copy.
			String oldVersion = XMLUtility.getChildTextWithDefault(root, "PW", DDMLS_BASE_FOLDER_PW);
			// Passing schemaCode runs the move script and stores the result under the update id
			// plus SCHEMA_INFIX plus the schema code.
			ddmlsCreateBaseAndCopy(packageName, getFileFromCdInsteadOfUpdate, schemaCode, oldVersion, null, DDMLS_BASE_FOLDER_PW);

			// schema based update
			String newVersion = m_update.getId().toString() + SCHEMA_INFIX + schemaCode;
			// Upgrades the schema from the old version to the new one. newVersion matches the
			// folder name ddmlsCreateBaseAndCopy just saved.
			SchemaInstallScript.runSchemaScriptUpgrade(m_server.getProxy(), schemaCode, oldVersion, newVersion);

			// The new version is recorded only after the upgrade returns. A failure keeps the old
			// value, so a rerun restores from the same base.
			QuickRegistry.setValue(REGISTRY_PATH_DDMLS + "PW", newVersion, proxy);
		}
	}

	@Override
	public void schemaDb2Update(String packageName, boolean getFileFromCdInsteadOfUpdate, String schemaCode, String instanceName) throws PssInternalException
	{
		logStatus();
		// The instance must be a Db2 instance on m_server itself.
		DbInstance instance = getDbInstance(RegisteredProductDb2.TECHNOLOGY_DB2.toString(), m_server.getName(), instanceName);
		// Versions are kept per instance, with BASE_UD as the first-run default.
		String oldVersion = ddmlsGetOldVersion(instance, DDMLS_BASE_FOLDER_UD);
		// No schema code, so no move script runs. The copy folder is named by the update id, and
		// only files whose names contain "udtun" are copied.
		ddmlsCreateBaseAndCopy(packageName, getFileFromCdInsteadOfUpdate, null, oldVersion, "udtun", DDMLS_BASE_FOLDER_UD);

		// script based update
		SetupProcess process = SetupProcessAppTier.produce(instance, null);
		// Loads the full parameter set, passwords included, before the script runs.
		process.loadParameters(LoadPasswords.FULL, false);
		// Runs the upgrade from the old version to this update's id for the given schema.
		InstallerDb2Collector.runPwSchemaScript("pw-upgrade-schema", schemaCode, process, oldVersion, m_update.getId().toString());
		// Records the bare update id for the instance only after the script returns.
		ddmlsSetNewVersion(instance);
	}

	@Override
	public void schemaOracleUpdate(String packageName, boolean getFileFromCdInsteadOfUpdate, String instanceName) throws PssInternalException
	{
		logStatus();
		// Same flow as schemaDb2Update, for an Oracle instance on m_server with BASE_OR as the
		// first-run default.
		DbInstance instance = getDbInstance(RegisteredProductOracle.TECHNOLOGY_ORACLE.toString(), m_server.getName(), instanceName);
		String oldVersion = ddmlsGetOldVersion(instance, DDMLS_BASE_FOLDER_OR);
		// Keeps only files whose names contain "ortun" when saving copies.
		ddmlsCreateBaseAndCopy(packageName, getFileFromCdInsteadOfUpdate, null, oldVersion, "ortun", DDMLS_BASE_FOLDER_OR);

		// script based update
		SetupProcess process = SetupProcessAppTier.produce(instance, null);
		process.loadParameters(LoadPasswords.FULL, false);
		// The Oracle runner takes no schema code, unlike the Db2 one.
		InstallerOracleCollector.runPwSchemaScript("pw-upgrade-schema", process, oldVersion, m_update.getId().toString());

		// Written last, so a failed upgrade leaves the previous version in place.
		ddmlsSetNewVersion(instance);
	}

	private String ddmlsGetOldVersion(DbInstance instance, String defaultBackup) throws PssInternalException
	{
		DbProxy proxy = m_server.getProxy();
		QuickRegistry.createDir(REGISTRY_PATH_DDMLS, proxy);
		// The registry key is the instance id translated into the proxy's numbering, not its main
		// id.
		DbProxyTranslatedId id = DbProxyTranslatedId.loadByProxyAndMainId(proxy, instance.getId(), DbInstance.class.getSimpleName(), true);
		Element root = QuickRegistry.getTree(REGISTRY_PATH_DDMLS, proxy);
		// For proxy id 7 the child "7" is read. Without that child, defaultBackup is returned.
		return XMLUtility.getChildTextWithDefault(root, Integer.toString(id.getIdProxy()), defaultBackup);
	}

	private void ddmlsSetNewVersion(DbInstance instance) throws PssInternalException
	{
		DbProxy proxy = m_server.getProxy();
		DbProxyTranslatedId id = DbProxyTranslatedId.loadByProxyAndMainId(proxy, instance.getId(), DbInstance.class.getSimpleName(), true);
		// Stores the update id under the same proxy-translated key that ddmlsGetOldVersion reads.
		QuickRegistry.setValue(REGISTRY_PATH_DDMLS + id.getIdProxy(), m_update.getId().toString(), proxy);
	}

	private void ddmlsCreateBaseAndCopy(String packageName, boolean getFileFromCdInsteadOfUpdate, String schemaCode, String copiedFolderSufix, String onlyTunFilter, String defaultBaseFolder) throws PssInternalException
	{
		synchronized (getClass())
		{
			// All tables definition work happens on the server with the pw FOCAL installation in
			// this proxy.
			DbServer pwServer = RegisteredProductPw.TYPE_FOCAL.getInstalledDbServer(m_server.getProxy());
			// Saves the untouched tables definition once under the base name. Its marker makes
			// later calls skip it.
			ddmlsCopyFolderIfRequired(pwServer, defaultBaseFolder, onlyTunFilter);
			// Restores the live folder from the old version's copy, so the package lands on
			// exactly that version's files.
			ddmlsRecoverLastFolder(pwServer, copiedFolderSufix);
			// Extraction skips the manifest's rollback flag and is recorded with rollbackSupport
			// false, still with kill-and-retry on locks.
			packageExtractOnServer(pwServer, packageName, getFileFromCdInsteadOfUpdate, false, FileExtractEventType.UPDATE, true);
			// For a first pw update U1 with schema S the folder becomes U1_schema_S, and the next
			// update restores from it.
			String copiedFolder = m_update.getId().toString();
			if (schemaCode != null)
			{
				runMoveScript(pwServer, schemaCode);
				copiedFolder += SCHEMA_INFIX + schemaCode;
			}
			// Saves the result as this version's copy, which later updates restore with
			// ddmlsRecoverLastFolder.
			ddmlsCopyFolderIfRequired(pwServer, copiedFolder, onlyTunFilter);
		}
	}

	private void runMoveScript(DbServer pwServer, String schemaCode) throws PssInternalException
	{
		if (schemaCode == null)
		{
			return;
		}
		// stub process, there is no interaction in the update flow
		SetupProcess process = new SetupProcessDummy(null);
		// DBMS parameters come from the pw server's proxy.
		DbmsParameters dbmsParameters = new DbmsParameters(pwServer.getProxy());
		// Moves the ddml files for the schema before the result is copied.
		SchemaInstallScript.moveDdmlFiles(dbmsParameters, schemaCode, process);
	}

	// restores the tables definition folder from the copy of the given version
	private void ddmlsRecoverLastFolder(DbServer pwServer, String copiedFolderSufix) throws PssInternalException
	{
		// Local means the pw server is also the main infrastructure server, where this code runs.
		boolean isLocal = false;
		String localtarget = null;
		if (pwServer.equals(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer()))
			isLocal = true;

		if (isLocal)
		{
			// On Windows the local path uses backslashes before it is made writable.
			localtarget = "./products/dbms/files/tables_definition";
			if (pwServer.getOsFlavor().equals(FactoryOsFlavor.WINDOWS))
				localtarget = new EnhancedString(localtarget).replaceAll("/", "\\");
			// Makes the local live folder writable before the push overwrites it.
			new EnhancedFile(localtarget).makeWritableDefault();
		}

		// Pulls the saved copy of the given version into a local temporary tree.
		RemoteFolder remoteFolder = new RemoteFolder(pwServer, getDdmlsCopyFolder(copiedFolderSufix));
		String tempFolder = remoteFolder.pull();
		// Renaming the copy to tables_definition inside the temporary tree makes the push below
		// write it over the live folder.
		File oldFolder = new File(tempFolder + "/" + getDdmlsCopyFolder(copiedFolderSufix));
		File newFolder = new File(tempFolder + "/" + "./products/dbms/files/tables_definition");
		oldFolder.renameTo(newFolder);
		remoteFolder.pushToServer(pwServer, true);

		// Makes the folder writable again after the push, for the extraction that follows.
		if (isLocal)
			new EnhancedFile(localtarget).makeWritableDefault();
		// Removes the local temporary tree.
		new LocalFilesUtility().deleteFileRecursive(tempFolder, true);
	}

	// copies the tables definition folder to the folder of the given version, unless already copied
	private void ddmlsCopyFolderIfRequired(DbServer pwServer, String folderName, String onlyTun) throws PssInternalException
	{
		FilesHandler filesHandler = new FilesHandler(pwServer);
		// The marker makes the copy idempotent, and a copy cut off before the marker is redone.
		if (filesHandler.fileExists(getDdmlsCopyFolder(folderName) + DDMLS_COPIED_INDICATION))
			return;

		// Pulls the live tables definition folder into a local temporary tree.
		RemoteFolder remoteFolder = new RemoteFolder(pwServer, "./products/dbms/files/tables_definition");
		String tempFolder = remoteFolder.pull();
		// Applies the file name filter to the pulled tree; a null filter keeps every file.
		deleteFilesByFilter(new File(tempFolder), onlyTun);
		File oldFolder = new File(tempFolder + "/" + "./products/dbms/files/tables_definition");
		File newFolder = new File(tempFolder + "/" + getDdmlsCopyFolder(folderName));
		// Renames the pulled folder to the versioned name, so the push writes it as a new folder
		// beside the live one.
		oldFolder.renameTo(newFolder);
		remoteFolder.pushToServer(pwServer, true);

		// push the indication only after the folder copy completed
		new LocalFilesUtility().deleteFileRecursive(newFolder.getPath(), true);
		// The local copy was just cleared, so this push sends only the marker, which lands after
		// the content is already on the server.
		new EnhancedFile(newFolder.getPath() + "/" + DDMLS_COPIED_INDICATION).createWithTimestampData();
		remoteFolder.pushToServer(pwServer, true);
		// Removes the local temporary tree.
		new LocalFilesUtility().deleteFileRecursive(tempFolder, true);
	}

	private static void deleteFilesByFilter(File file, String onlyTun)
	{
		// Null filter: nothing is deleted.
		if (onlyTun == null) return;
		if (file.isFile())
		{
			// Case-sensitive substring test. With filter "ortun", a file named "x_ortun.sql" stays
			// and "x.sql" is deleted.
			if (!file.getName().contains(onlyTun))
				file.delete();
			return;
		}
		// Folders are walked but never deleted, even when left empty.
		File[] files = file.listFiles();
		// listFiles returns null when the path cannot be listed, and that branch is skipped.
		if (files == null) return;
		for (File file2 : files)
			deleteFilesByFilter(file2, onlyTun);
	}

	@Override
	public String registryGetValue(String registryKey) throws PssInternalException
	{
		logStatus();
		// Reads from the current server's proxy registry.
		return QuickRegistry.getValue(registryKey, m_server.getProxy());
	}

	@Override
	public Element registryGetTree(String registryKey) throws PssInternalException
	{
		logStatus();
		return QuickRegistry.getTree(registryKey, m_server.getProxy());
	}

	@Override
	public void registrySetValue(String registryKey, String value) throws PssInternalException
	{
		logStatus();
		QuickRegistry.setValue(registryKey, value, m_server.getProxy());
		// After writing, the registry file behind the key is synced for the current proxy id.
		QuickRegistryFileSync.syncFileToProxyByPath(registryKey, getCurrentServerProxyId(), false);
	}

	@Override
	public void registrySetTree(String registryKey, Element tree) throws PssInternalException
	{
		logStatus();
		QuickRegistry.setTree(registryKey, tree, m_server.getProxy());
		// The sync call also gets the tree that was set.
		QuickRegistryFileSync.syncFileToProxyByPath(registryKey, tree, getCurrentServerProxyId(), false);
	}

	@Override
	public void registrySetTreePartial(String registryKey, Element tree) throws PssInternalException
	{
		logStatus();
		QuickRegistry.setTreePartial(registryKey, tree, m_server.getProxy());
		// The partial tree goes to both the registry and the sync call.
		QuickRegistryFileSync.syncFileToProxyByPath(registryKey, tree, getCurrentServerProxyId(), false);
	}

	@Override
	public void registryCreateDir(String registryKey) throws PssInternalException
	{
		logStatus();
		QuickRegistry.createDir(registryKey, m_server.getProxy());
		// Syncs the file of the new directory for the current proxy id.
		QuickRegistryFileSync.syncFileToProxyByPath(registryKey, getCurrentServerProxyId(), false);
	}

	@Override
	public void registryDelete(String registryKey, boolean ignoreNotFound) throws PssInternalException
	{
		logStatus();
		// The backing file path is looked up before the entry is removed, so the sync step knows
		// which file to delete.
		String filePath = QuickRegistryFileSync.getRegistryFileFromPath(registryKey, getCurrentServerProxyId());
		QuickRegistry.delete(registryKey, ignoreNotFound, m_server.getProxy());
		// Deletes the synced copy using the path taken before the delete.
		QuickRegistryFileSync.syncDeleteFileByPathAndFilePath(registryKey, filePath, getCurrentServerProxyId(), false);
	}

	@Override
	public void registryApplyDefaultFile(String fileName, String registryKey) throws PssInternalException
	{
		logStatus();
		// Applies the default file to the key with no file sync step, unlike the other registry
		// setters.
		new RegistryDefaultFile(fileName).setToRegistry(registryKey, m_server.getProxy());
	}

	@Override
	public void logMessage(String toLog) throws PssInternalException
	{
		logStatus();
		// Each entry is one line: time text, a space, the message and a newline.
		String message = new EnhancedTime().getTimeForTextMessage() + " " + toLog + "\n";
		m_logMessages.append(message);
	}

	//*****************************************************************

	public String getAddtionalForLog() throws PssInternalException
	{
		// Extracted packages come first, grouped by server, then the logMessage lines, each block
		// followed by a blank line.
		StringBuilder builder = new StringBuilder();
		if (m_extractedFiles.size() > 0)
		{
			builder.append("extracted files:\n");
			for (DbServer server : m_extractedFiles.keySet())
			{
				builder.append("on server " + server.getName() + ":\n");
				ExtractedFiles extractedFiles = m_extractedFiles.get(server);
				builder.append(extractedFiles.getAddtionalForLog());
				builder.append("\n\n");
			}
		}
		String log = m_logMessages.toString();
		if (log.length() > 0)
		{
			builder.append(log);
			builder.append("\n\n");
		}
		String result = builder.toString();
		// Null when there is nothing to report.
		if (result.length() == 0) return null;
		return result;
	}

	//*****************************************************************

	@Override
	public List<InterfaceUpdateInstance> getInstallationInstances(String productCode, String installationCode) throws PssInternalException
	{
		logStatus();
		LinkedList<InterfaceUpdateInstance> instances = new LinkedList<InterfaceUpdateInstance>();
		// mustExist false, so a missing installation gives an empty list rather than an error.
		DbInstallation installation = getDbInstallation(productCode, installationCode, false);
		if (installation == null) return instances;

		for (DbInstanceInstallation instanceInstallation : installation.getInstallationInstances(false))
		{
			DbInstance instance = instanceInstallation.getInstance();
			// Each instance linked to the installation is wrapped for the update interface.
			instances.add(new UpdateInstance(instance));
		}
		return instances;
	}

	//*****************************************************************

	@Override
	public List<InterfaceUpdateInstance> getInstancesOnCurrentServer(String technology) throws PssInternalException
	{
		logStatus();
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);
		LinkedList<InterfaceUpdateInstance> result = new LinkedList<InterfaceUpdateInstance>();
		// Only instances on m_server whose technology matches.
		for (DbInstance instance : DbInstances.loadByServer(m_server, false).filterByTechnology(technologyCode))
			result.add(new UpdateInstance(instance));
		return result;
	}

	//*****************************************************************

	@Override
	public List<InterfaceUpdateInstance> getInstancesOnCurrentNodeServers(String technology) throws PssInternalException
	{
		logStatus();
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);
		LinkedList<InterfaceUpdateInstance> result = new LinkedList<InterfaceUpdateInstance>();
		// Covers every server of the current proxy, not just m_server.
		for (DbInstance instance : DbInstances.loadByTechnology(m_server.getProxy(), technologyCode, false))
			result.add(new UpdateInstance(instance));
		return result;
	}

	//*****************************************************************

	private String getCommitPointFile(String id) throws PssInternalException
	{
		// A local file path on the machine running this code. Update U, server "srv" with id 5 and
		// commit id "c1" give "./products/i3fp/update/commit/U/srv_5/c1".
		return "./products/i3fp/update/commit/" + m_update.getId() + "/" + m_server.getName() + "_" + m_server.getId() + "/" + id;
	}

	//*****************************************************************

	@Override
	public void commitCreateForCurrentServer(String id) throws PssInternalException
	{
		logStatus();
		// The commit point file holds the time it was created.
		new EnhancedFile(getCommitPointFile(id)).createWithData(new EnhancedTime().getTimeForTextMessage());
	}

	//*****************************************************************

	@Override
	public boolean commitCheckOnCurrentServer(String id) throws PssInternalException
	{
		logStatus();
		// A commit point exists when its local file exists; its content is not read.
		if (new File(getCommitPointFile(id)).exists())
			return true;
		return false;
	}

	//*****************************************************************

	@Override
	public void commitCleanAllForCurrentServer() throws PssInternalException
	{
		logStatus();
		new LocalFilesUtility().deleteFileRecursive("./products/i3fp/update/commit/" + m_update + "/" + m_server);
	}

	//*****************************************************************

	@Override
	public void guiUpdateDescription(UiMessage description) throws PssInternalException
	{
		logStatus();
		GuiApiProgress.updateProgressMessage(m_guiApiWrapper, description);
	}

	//*****************************************************************

	private String getBackupFile(String backupId)
	{
		// Update U and backup id "cfg" give "U_cfg.zip".
		return m_update + "_" + backupId + ".zip";
	}

	//*****************************************************************

	@Override
	public void backupCreateOnCurrentServer(String backupId, boolean override, String... filesToBackup) throws PssInternalException
	{
		logStatus();
		String filePath = getBackupFile(backupId);

		FilesHandler filesHandler = new FilesHandler(m_server);
		// Without override, an existing zip under ./infra/rollback/ is kept, so repeated runs keep
		// the first snapshot.
		if (!override)
			if (filesHandler.fileExists("./infra/rollback/" + filePath)) return;
		// FilesHandler gets the bare zip name, while the existence check and the delete add the
		// ./infra/rollback/ prefix themselves.
		new FilesHandler(m_server).backupFiles(filePath, filesToBackup);
	}

	@Override
	public void backupDeleteOnCurrentServer(String backupId) throws PssInternalException
	{
		logStatus();
		FilesHandler filesHandler = new FilesHandler(m_server);
		filesHandler.deleteFile("./infra/rollback/" + getBackupFile(backupId));
	}

	@Override
	public void backupRestoreOnCurrentServer(String backupId) throws PssInternalException
	{
		logStatus();
		FilesHandler filesHandler = new FilesHandler(m_server);
		// Restores with the bare zip name, the same way backupFiles was given it.
		filesHandler.restoreFromBackup(getBackupFile(backupId));
	}

	//*****************************************************************

	@Override
	public boolean isUpdateSuccessfullyInstalledOnCurrentServer(String updateId) throws PssInternalException
	{
		logStatus();
		UpdateId id = new UpdateId(updateId);
		// Loads the named update, which may differ from m_update.
		Update update = UpdateLoader.loadUpdate(id);
		// Installed means the update no longer requires installation on m_server.
		return !update.isServerRequireInstall(m_server, true);
	}

	//*****************************************************************

	@Override
	public void updateClassesInJarOnCurrentServer(String jarPath, String classesPath) throws PssInternalException
	{
		logStatus();
		// Replaces classes inside the jar on m_server.
		new FilesHandler(m_server).updateClassInJar(jarPath, classesPath);
	}

	//*****************************************************************

	@Override
	public void restartBaOnCurrentServer(String scriptStdin, String scriptSequence, long timeoutMilliseconds, String signalFilePath) throws PssInternalException
	{
		logStatus();
		// The agent on m_server must be reachable before the restart script is started.
		new Verifier().verifyAgentUp("/server_id/" + m_server.getId());

		// Separators follow the server's OS: backslashes on Windows, forward slashes elsewhere.
		if (m_server.getOsFlavor() instanceof OsFlavorWindows)
			signalFilePath = new EnhancedString(signalFilePath).replaceAll("/", "\\");
		else
			signalFilePath = new EnhancedString(signalFilePath).replaceAll("\\", "/");
		FilesHandler filesHandler = new FilesHandler(m_server);
		// A signal file left from an earlier run is removed first, so waitForRestartScript cannot
		// see it as this run's result.
		if (filesHandler.fileExists(signalFilePath)) // delete previous content
			filesHandler.deleteFile(signalFilePath);

		UiMessage message = new UiMessage(21347, "restarting");
		message.setParameter("sequence", scriptSequence);
		GuiApiProgress.updateProgressMessage(m_guiApiWrapper, message);
		// Errors from sending the script are only logged inside runRestartScript; the signal file
		// decides the outcome.
		runRestartScript(scriptSequence, scriptStdin);

		// Returns only when the signal file exists, and otherwise throws on timeout.
		waitForRestartScript(timeoutMilliseconds, signalFilePath);

		// existence verified in waitForRestartScript
		String resultingBa = filesHandler.getFileContent(signalFilePath);
		// Content starting with "0" means success. Any other content, such as "1" followed by a
		// message, is parsed as a resource message and thrown.
		if (!resultingBa.startsWith("0"))
		{
			ScriptInputStreamFilter stdout = new ScriptInputStreamFilter(new EnhancedString(resultingBa).getInputStream());
			UiMessage uiMessage = new ResourceStream(stdout).readResource();
			throw new InfraException(uiMessage);
		}
	}

	private void waitForRestartScript(long timeoutMilliseconds, String signalFilePath) throws PssInternalException
	{
		// Zero means using the "wait-for-listener-timeout" setting.
		if (timeoutMilliseconds == 0)
			timeoutMilliseconds = SetupRegistrySettings.getInstance().getSettingLong("wait-for-listener-timeout");
		// wait for the listener to start up, then for the script to write the signal file
		long timeoutTimeMilliseconds = System.currentTimeMillis() + timeoutMilliseconds;
		do
		{
			Exception origError = null;
			try
			{
				// Each attempt first waits for the listener on m_server, up to the full timeout.
				new ListenerStartupWait(m_server, true, m_guiApiWrapper, false).waitForStartup(timeoutMilliseconds, false);
				FilesHandler filesHandler = new FilesHandler(m_server);
				if (filesHandler.fileExists(signalFilePath))
					return;
			}
			catch (Exception e)
			{
				// Errors are kept only so the timeout exception can carry them as the cause;
				// before the deadline the loop retries at once.
				origError = e;
			}
			// Checked after each attempt, so at least one attempt always runs.
			if (System.currentTimeMillis() > timeoutTimeMilliseconds)
			{
				InfraException exception;
				if (origError == null)
					exception = new InfraException(null, "timeout waiting for script");
				else
					exception = new InfraException(origError, "timeout waiting for script");
				// The timeout error carries its error number and the server name as a parameter.
				exception.setErrorNumber(11376);
				exception.setParameter("server", m_server.getName());
				throw exception;
			}
		}
		while (true);
	}

	private void runRestartScript(String sequence, String scriptStdin) throws PssInternalException
	{
		// Script input is three parts: update id, sequence and the caller's input, each on its own
		// line.
		String sdtin = m_update.getId() + "\n" + sequence + "\n" + scriptStdin;
		ClientData first = new ClientData(new EnhancedString(sdtin).getInputStream());
		ClientRequestor requestor = new ClientRequestor("in-patch-script", "/server_id/" + m_server.getId());
		String stdout;
		try
		{
			// Sends the input to the patch script service on m_server and reads its whole output
			// as text.
			ClientData second = requestor.sendAndReceive(first);
			stdout = new EnhancedInputStream(second.getReturnedInputStream()).loadToString();
		}
		catch (Exception e)
		{
			// Any send or read error is logged at fine level and ignored, and the result check is
			// skipped.
			UpdateLogger.fine("ignoring error", e);
			return;
		}
		// Output that did arrive is still checked for a failure answer.
		checkRestartScriptResult(new EnhancedString(stdout).getInputStream());
	}

	private void checkRestartScriptResult(InputStream stdout) throws PssInternalException
	{
		ScriptInputStreamFilter filteredStdout = new ScriptInputStreamFilter(stdout);
		String line = null;
		// Scans the filtered output line by line; output with no "FAIL" line passes silently.
		while ((line = filteredStdout.readLine()) != null)
		{
			if (line.equals("FAIL"))
			{
				// Everything after the "FAIL" line is read as the resource message of the thrown
				// exception.
				UiMessage uiMessage = new ResourceStream(filteredStdout).readResource();
				throw new InfraException(uiMessage);
			}
		}
	}

	//*****************************************************************

	@Override
	public void updateSyncFiles() throws PssInternalException
	{
		logStatus();
		// Handles sync files with no arguments.
		SyncFilesHandler.handleSyncFiles();
	}

	//*****************************************************************

	@Override
	public long diskSpaceStandard() throws PssInternalException
	{
		logStatus();
		// Standard disk space the manifest's packages need on m_server.
		return m_update.getManifest().getPackages().getDiskSpaceStandard(m_server);
	}

	@Override
	public void serviceUpdateInit(String serviceInitFile, String packageName, String classpath, String jvmOptions) throws PssInternalException
	{
		logStatus();
		// Forwards to the static form with m_server and this update's id.
		serviceUpdateInit(m_server, m_update.getId(), serviceInitFile, packageName, classpath, jvmOptions);
	}

	public static void serviceUpdateInit(DbServer server, UpdateId updateId, String serviceInitSrcFile, String packageName, String classPathRedefinition, String jvmOptionsRedefinition) throws PssInternalException
	{
		// unify separators to "/"
		serviceInitSrcFile = StringUtil.findAndReplace(serviceInitSrcFile, "\\", "/");

		// get the original service init and the previous enhanced service init if exists
		RemoteFolder remoteFolder = new RemoteFolder(server, new EnhancedFile(serviceInitSrcFile).getDirectory());
		// Update U turns a file named "init" into a saved copy "init.prevU". Each update keeps its
		// own earlier copy.
		String enhancedSuffix = ".prev" + updateId;
		// Pulls the current file and any earlier saved copy into a local work folder.
		String workDirPath = getServiceInitFiles(serviceInitSrcFile, remoteFolder, enhancedSuffix);

		// extract the service init file from the package
		File packageFile = DistributionSource.getInstance().getFile(server.getProxy(), packageName, null, true);
		// Takes the file from the package zip into the work folder, keeping its relative path.
		new EnhancedZipFile(packageFile.getPath()).extractFile(serviceInitSrcFile, workDirPath);

		// create enhanced service init in original file target location
		new UpdateServiceInit(workDirPath + serviceInitSrcFile + enhancedSuffix, workDirPath + serviceInitSrcFile, classPathRedefinition, jvmOptionsRedefinition).update();

		// push changes and cleanup work dir
		remoteFolder.pushToServer(server, true);
		// Removes the local work folder after the push.
		remoteFolder.deleteLocalFolder();
	}

	/**
	 * @param serviceInitFile
	 * @param remoteFolder
	 * @param enhancedSuffix
	 * @return local workfolder
	 * @throws PssInternalException if file doesn't exist
	 */
	private static String getServiceInitFiles(String serviceInitFile, RemoteFolder remoteFolder, String enhancedSuffix) throws PssInternalException
	{
		// Only the file name is used to build the pull filter.
		String serviceInitFileName = new EnhancedFile(serviceInitFile).getFileWithoutFolder();
		// The file name goes into the regex unquoted, so its dots match any character. Both the
		// file and its saved copy match.
		String matcher = ".*" + serviceInitFileName + "$|.*" + serviceInitFileName + enhancedSuffix + "$";
		remoteFolder.setMatcher(matcher);
		// Pulls only the matching files into a local work folder.
		String workFolder = remoteFolder.pull() + "/";
		String originalFile = workFolder + serviceInitFile;
		// The original file must exist on the server before anything is changed.
		if (!new File(originalFile).exists())
			throw new InfraException(null, "file not found " + originalFile + ". Make sure file " + serviceInitFileName + " exists");

		// use original file as enhanced only if wasn't already enhanced
		String enhancedSrcFile = workFolder + serviceInitFile + enhancedSuffix;
		// The saved copy is made only once per update id, so a rerun keeps the file as it was
		// before the first run.
		if (!new File(enhancedSrcFile).exists())
			new LocalFilesUtility().copyFile(originalFile, enhancedSrcFile);

		// the current file is replaced by the one extracted from the package
		new File(workFolder + serviceInitFile).delete();
		// Callers build file paths on this folder, which ends with "/".
		return workFolder;
	}

	//*****************************************************************

	@Override
	public int getCurrentServerProxyId() throws PssInternalException
	{
		logStatus();
		// The id that registry syncs and pool query routing use.
		return m_server.getProxy().getId();
	}

	//*****************************************************************

	@Override
	public int getCurrentServerId() throws PssInternalException
	{
		logStatus();
		return m_server.getId();
	}

	//*****************************************************************

	@Override
	public boolean isFileExistOnCurrentServer(String filePath) throws PssInternalException
	{
		logStatus();
		FilesHandler filesHandler = new FilesHandler(m_server);
		// The path is passed as given, without the separator normalizing the delete methods do.
		return filesHandler.fileExists(filePath);
	}

	//*****************************************************************

	@Override
	public List<String> runJavaScriptOnCurrentServer(String mainClass, String additionalClassPath, String[] patchArgs, String[] jvmProperties, String stdinForScript, String stdinForScriptSecuredForLog, String product, String installationCode, int timeoutMilliseconds)
			throws PssInternalException
	{
		logStatus();
		UpdateJavaScript updateJavaScript = new UpdateJavaScript();
		// Creates the Java wrapper on m_server for the main class, class path, arguments and JVM
		// properties.
		updateJavaScript.create(m_server, mainClass, additionalClassPath, patchArgs, jvmProperties);
		// Runs the "UpdateJavaWrapper" update's sequence "01" through the another-update path for
		// the given installation.
		return runAnotherUpdateScriptOnCurrentServerSetupApi("UpdateJavaWrapper", "01", stdinForScript, stdinForScriptSecuredForLog, product, installationCode, timeoutMilliseconds);
	}

	@Override
	public String getPwType() throws PssInternalException
	{
		logStatus();
		// Null when the proxy has no pw FOCAL installation.
		if (!RegisteredProductPw.TYPE_FOCAL.isInstalled(m_server.getProxy()))
			return null;
		// Otherwise the pw pool type is read from the proxy registry.
		String path = "/registry/connection-pools/jdbc/pools/pw/type";
		return QuickRegistry.getValue(path, m_server.getProxy());
	}
}
