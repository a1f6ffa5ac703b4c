/*
 * Collects the files to be sent to servers and drives them through two phases: copying into a
 * local cache and then sending and extracting them per server. prepareAndTransfer is the full
 * entry point. It builds a dummy process, takes a lock shared by every instance, then locks the
 * target servers, runs prepare and transfer, and releases the servers. Files that share a file
 * name are cached only once, and the others are linked to that copy. The m_prepareAndTransfer flag
 * tells prepare and transfer whether the caller already holds the shared lock. transfer releases
 * that lock once the cache copy is done, so extraction runs with only the server locks held.
 */
package com.sydalia.infra.setup.core.files;

import com.sydalia.infra.db.DatabaseObjectKeyInteger;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.components.installers.general.InstallerPackagesClean;
import com.sydalia.infra.setup.core.files.actions.CheckFreeSpace;
import com.sydalia.infra.setup.core.files.actions.CopyToCacheInGui;
import com.sydalia.infra.setup.core.files.actions.LocateFilesInGui;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.files.transferred.TransferredFile;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.server.Servers;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.locking.SynchronizedAction;
import com.sydalia.shared.util.locking.SynchronizedActions;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFileSize;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionFileTransfer;
import com.sydalia.shared.util.requests.progress.user.notify.actions.files.ActionsFiles;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class TransferredFiles
{
	/**
	 * True while prepareAndTransferLocked holds the main lock, which stops prepare and transfer
	 * from taking it a second time; transfer resets it after releasing.
	 */
	private boolean m_prepareAndTransfer = false;
	/**
	 * Static, so cache preparation and copying run one at a time across all instances.
	 */
	private static volatile SynchronizedAction m_mainLock = new SynchronizedAction();
	/**
	 * Static as well; it hands out a lock keyed by the set of servers being written to.
	 */
	private static volatile SynchronizedActions<DatabaseObjectKeyInteger> m_serversLock = new SynchronizedActions<DatabaseObjectKeyInteger>();
	/**
	 * Session check thread started with the main lock and stopped when that lock is released.
	 */
	private GuiSessionCheckThread m_checkThread;
	
	protected LinkedList<TransferredFile> m_files = new LinkedList<TransferredFile>();
	/**
	 * Maps a file name to the first file with that name that needs cache preparation; later files
	 * with the same name are linked to it rather than cached again.
	 */
	protected HashMap<String, TransferredFile> m_requiredUniqueFiles = new HashMap<String, TransferredFile>();
	/**
	 * Extract-flagged files grouped by server; it is rebuilt on each prepare and must exist before
	 * transferAndExtract runs.
	 */
	private HashMap<DbServer, ServerTransferredFiles> m_serversFiles;
	
	private boolean m_showLockedErrorsInGui = true;
	
	private boolean m_handleErrors = true;
	
	public void addFile(TransferredFile p_file) throws PssInternalException
	{
		m_files.add(p_file);
	}
	
	public void addFiles(TransferredFiles p_files) throws PssInternalException
	{
		// Adds the other collection's entries; it does not take on that collection's settings or
		// prepared state.
		addFiles(p_files.m_files);
	}
	
	public void addFiles(Collection<TransferredFile> p_files) throws PssInternalException
	{
		m_files.addAll(p_files);
	}

	public void prepare(SetupProcess p_process) throws PssInternalException
	{
		// A standalone call takes and releases the main lock itself; inside prepareAndTransfer the
		// lock is already held.
		if (!m_prepareAndTransfer)
		{
			lockMain(p_process);
		}
		try
		{
			prepareCacheCopy(p_process);
			prepareServersCopy(p_process);
		}
		finally
		{
			if (!m_prepareAndTransfer)
			{
				releaseMain();
			}
		}
	}

	private boolean useSelfTransfer(SetupProcess p_process) throws PssInternalException
	{
		// Without a GUI, files are always copied by the process itself.
		if (!GuiApi.isGuiMode(p_process.getGuiApi()))
		{
			return true;
		}
		String updateCdPath = p_process.getParameters().getParameterValue("installation-cd-path", false);
		// In GUI mode the process copies files itself only when a real CD path is set; a missing
		// path or the placeholder text means the user must locate the files through the GUI.
		if (updateCdPath == null || updateCdPath.equals("--- this field should be updated by the user ---"))
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	protected void prepareCacheCopy(SetupProcess p_process) throws PssInternalException
	{
		prepareCacheCopyInitialize(p_process.getProxy());
		if (useSelfTransfer(p_process))
		{
			prepareCacheCopySelfCopy(p_process);
		}
		else
		{
			prepareCacheCopyForGui(p_process);
		}
		// Linking duplicates runs after the unique files are prepared, so each duplicate gets a
		// prepared file.
		prepareCacheCopyDuplicate();
		// Space is checked last, once each unique file knows its cache size.
		checkCacheRequiredSpace(p_process.getGuiApi());
	}
	
	protected void prepareCacheCopyInitialize(DbProxy p_proxy) throws PssInternalException
	{
		for (TransferredFile file : m_files)
		{
			// Files needing no cache preparation are never entered as the unique representative.
			if (!file.prepareCacheRequired(p_proxy))
				continue;
			
			TransferredFile similarFile = m_requiredUniqueFiles.get(file.getFileName());
			if (similarFile == null)
			{
				// The first file with a given name wins. With two files named x for different
				// servers, only the first is cached.
				m_requiredUniqueFiles.put(file.getFileName(), file);
			}
		}
	}
	
	protected void prepareCacheCopyDuplicate() throws PssInternalException
	{
		for (TransferredFile file : m_files)
		{
			TransferredFile preparedFile = m_requiredUniqueFiles.get(file.getFileName());
			// This includes files whose own prepareCacheRequired was false; any file that shares a
			// name with a representative, other than the representative itself, is linked to it.
			if (preparedFile != null && preparedFile != file)
			{
				file.prepareCacheDuplicate(preparedFile);
			}
		}
	}
	
	private void prepareCacheCopySelfCopy(SetupProcess p_process) throws PssInternalException
	{
		for (TransferredFile file : m_requiredUniqueFiles.values())
		{
			file.prepareCacheSelfCopy(p_process);
		}
	}
	
	protected void prepareCacheCopyForGui(SetupProcess p_process) throws PssInternalException
	{
		// Nothing to locate, so the GUI dialog is not shown.
		if (m_requiredUniqueFiles.size() == 0)
		{
			return;
		}
		
		// prepare copy
		TransferredFiles requiredUniqueFiles = new TransferredFiles();
		requiredUniqueFiles.addFiles(m_requiredUniqueFiles.values());
		LocateFilesInGui locate = new LocateFilesInGui(p_process.getGuiApi(), requiredUniqueFiles);
		locate.handleAll();
		
		// copy
		ActionsFiles results = locate.getResults();
		for (TransferredFile file : m_requiredUniqueFiles.values())
		{
			// Results are looked up by file name, and each is expected to be an ActionFileSize.
			ActionFileSize fileSize = (ActionFileSize) results.getFile(file.getFileName());
			file.prepareCacheGuiCopy(p_process, fileSize);
		}
	}
	
	private void prepareServersCopy(SetupProcess p_process) throws PssInternalException
	{
		// prepare
		m_serversFiles = new HashMap<DbServer, ServerTransferredFiles>();
		for (TransferredFile file : m_files)
		{
			prepareServersCopy(p_process, file);
		}
		
		// check disk space
		checkServersRequiredSpace(p_process.getProxy());
	}

	private void prepareServersCopy(SetupProcess p_process, TransferredFile p_file) throws PssInternalException
	{
		// Files not flagged for extraction are left out of every server group.
		if (!p_file.getExtract())
		{
			return;
		}
		
		ServerTransferredFiles serverFiles = m_serversFiles.get(p_file.getServer());
		if (serverFiles == null)
		{
			// A group is created the first time a server is seen, and later files for that server
			// join it.
			serverFiles = new ServerTransferredFiles(p_process, p_file.getServer());
			m_serversFiles.put(p_file.getServer(), serverFiles);
		}
		serverFiles.add(p_file);
	}
	
	private void checkServersRequiredSpace(DbProxy p_proxy) throws PssInternalException
	{
		for (ServerTransferredFiles serverFiles : m_serversFiles.values())
		{
			// Each server group checks its own disk space, honouring the error-handling setting.
			serverFiles.prepareExtract(p_proxy, m_handleErrors);
		}
	}

	protected void checkCacheRequiredSpace(GuiApi p_guiApi) throws PssInternalException
	{
		long requiredSpace = 0L;
		// Only the unique files are summed, so two files named x of 100 MB require 100 MB, not
		// 200.
		for (TransferredFile file : m_requiredUniqueFiles.values())
		{
			requiredSpace += file.getRequiredSpaceCache();
		}
		
		CheckFreeSpace checkFreeSpace = new CheckFreeSpace(p_guiApi, requiredSpace);
		checkFreeSpace.setHandleErrors(m_handleErrors);
		checkFreeSpace.invoke();
	}
	
	public void transfer(SetupProcess p_process, FileExtractEventType p_fileExtractEventType) throws PssInternalException
	{
		if (!m_prepareAndTransfer)
		{
			lockMain(p_process);
		}
		
		// If copyToCache fails while the flag is true, this catch leaves the lock alone and
		// prepareAndTransferLocked releases it, so it is released once.
		try
		{
			// copy to cache 
			copyToCache(p_process);
			
			// release the main lock before transferring to servers and extracting
			releaseMain();
			m_prepareAndTransfer = false;
		}
		catch (Throwable ex)
		{
			if (!m_prepareAndTransfer)
			{
				releaseMain();
			}
			throw new InfraException(ex, "transfer error");
		}
		
		// Runs outside the main lock; within prepareAndTransfer the server locks are still held
		// here.
		transferAndExtract(p_fileExtractEventType);
	}
	
	protected void copyToCache(SetupProcess p_process) throws PssInternalException
	{
		// Uses the same choice as preparation, so each file is copied the way it was prepared.
		if (useSelfTransfer(p_process))
		{
			copyToCacheSelfCopy(p_process);
		}
		else
		{
			copyToCacheForGui(p_process);
		}
	}
	
	protected void copyToCacheForGui(SetupProcess p_process) throws PssInternalException
	{
		// select required cache copy files
		TransferredFiles cacheFiles = getRequiredCacheFilesForGui();
		// When no unique file needs copying, the GUI copy is not started.
		if (cacheFiles.m_files.size() == 0)
		{
			return;
		}
		
		// copy files
		CopyToCacheInGui copy = new CopyToCacheInGui(p_process.getGuiApi(), cacheFiles);
		copy.setHandleErrors(m_handleErrors);
		copy.handleAll();
		ActionsFiles results = copy.getResults();
		
		// finalize preparation
		for (TransferredFile file : m_files)
		{
			ActionFileTransfer fileCopy = (ActionFileTransfer) results.getFile(file.getFileName());
			file.doCacheGuiCopyStage1(p_process, fileCopy);
		}
		
		for (TransferredFile file : m_files)
		{
			ActionFileTransfer fileCopy = (ActionFileTransfer) results.getFile(file.getFileName());
			file.doCacheGuiCopyStage2(p_process, fileCopy);
		}
	}
	
	protected TransferredFiles getRequiredCacheFilesForGui() throws PssInternalException
	{
		TransferredFiles cacheFiles = new TransferredFiles();
		for (TransferredFile file : m_requiredUniqueFiles.values())
		{
			// Only representatives that still need a cache copy are passed to the GUI copy.
			if (file.doCacheRequired())
			{
				cacheFiles.addFile(file);
			}
		}
		return cacheFiles;
	}
	
	private void copyToCacheSelfCopy(SetupProcess p_process) throws PssInternalException
	{
		// Iterates all files, not just the unique ones, so duplicates handle their own self copy.
		for (TransferredFile file : m_files)
		{
			file.doCacheSelfCopy(p_process);
		}
	}
	
	protected void transferAndExtract(FileExtractEventType p_fileExtractEventType) throws PssInternalException
	{
		// Needs prepare to have filled m_serversFiles; servers are processed in hash map order.
		for (ServerTransferredFiles serverFiles : m_serversFiles.values())
		{
			serverFiles.extract(p_fileExtractEventType, m_showLockedErrorsInGui);
		}
	}
	
	public String getStringList() throws PssInternalException
	{
		return getStringList("\n");
	}
	
	public String getStringList(String p_separator) throws PssInternalException
	{
		// add unique items to list and sort afterwards
		LinkedList<String> listForSort = new LinkedList<String>();
		HashSet<String> uniqueFiles = new HashSet<String>();
		for (TransferredFile file : m_files)
		{
			// Each line is "server file", and duplicates of the same pair are dropped, so two
			// identical entries yield one line.
			String line = file.getServer().getName() + " " + file.getFileName();
			if (uniqueFiles.add(line))
			{
				listForSort.add(line);
			}
		}
		
		// sort by server then by file name
		Collections.sort(listForSort);
		
		// create string
		StringBuffer all = new StringBuffer();
		for (String name : listForSort)
		{
			// The separator goes only between items, so an empty collection gives "" and a single
			// item gives no separator.
			if (all.length() > 0)
			{
				all.append(p_separator);
			}
			all.append(name);
		}
		return all.toString();
	}
	
	public HashSet<TransferredFile> getFilesForServer(DbServer p_server)
	{
		HashSet<TransferredFile> serverFiles = new HashSet<TransferredFile>();
		for (TransferredFile file : m_files)
		{
			// Matches by server equality; the set collapses files that are equal to each other.
			if (file.getServer().equals(p_server))
			{
				serverFiles.add(file);
			}
		}
		
		return serverFiles;
	}

	public void setExtract(boolean p_extract)
	{
		for (TransferredFile file : m_files)
		{
			file.setExtract(p_extract);
		}
	}

	public void setHandleErrors(boolean p_handle)
	{
		// Also kept locally for the space checks and the GUI cache copy.
		m_handleErrors = p_handle;
		for (TransferredFile file : m_files)
		{
			file.setHandleErrors(p_handle);
		}
	}
	
	public void setOverrideTarget(boolean p_override)
	{
		for (TransferredFile file : m_files)
		{
			file.setOverrideTarget(p_override);
		}
	}

	public void setCdVersion(String p_cdVersion)
	{
		for (TransferredFile file : m_files)
		{
			file.setCdVersion(p_cdVersion);
		}
	}

	public void addFilesActions(ActionsFiles p_actions, boolean p_withProgress, GuiApi p_guiApi) throws PssInternalException
	{
		for (TransferredFile file : m_files)
		{
			file.addFileAction(p_actions, p_withProgress, p_guiApi);
		}
	}

	public void setSelfTrace(boolean p_selfTrace)
	{
		for (TransferredFile file : m_files)
		{
			file.setSelfTrace(p_selfTrace);
		}
	}

	public void prepareAndTransfer(SetupProcess p_process, int p_progressWeight, DbServer p_server) throws PssInternalException
	{
		// check communication rate
		if (p_server != null)
		{
			// With a server given, the transfer rate is checked and installer packages are cleaned
			// before any file moves.
			new TransferRateCheck(p_process.getGuiApi(), p_server).invoke();
		
			InstallerPackagesClean.cleanPackages(p_process, false, p_server);
		}
		
		// Passes on the process's extract event, CD path, servers and proxy, so the dummy process
		// can decide between self copy and GUI copy the same way.
		this.prepareAndTransfer(p_process.getGuiApi(), p_progressWeight, p_process.getMode().getExtractEvent(), 
				p_process.getParameters().getParameterValue("installation-cd-path", false), p_process.getServers(),	p_process.getProxy());
	}
	
	public void prepareAndTransfer(GuiApi p_guiApi, int p_progressWeight, FileExtractEventType p_type, DbProxy p_proxy) throws PssInternalException
	{
		// No CD folder or servers, so the dummy process keeps its own defaults for both.
		prepareAndTransfer(p_guiApi, p_progressWeight, p_type, (String)null, null, p_proxy);
	}
	
	public void prepareAndTransfer(GuiApi p_guiApi, int p_progressWeight, 
			FileExtractEventType p_type, String p_cdFolder, Servers p_servers, DbProxy p_proxy) throws PssInternalException
	{
		// clear the distribution cache
		DistributionSource.clearCache();

		// setup a dummy process
		GuiApiProgressSubComponent subProgress = new GuiApiProgressSubComponent(p_guiApi, p_progressWeight, "file transfer");
		SetupProcessDummy process = new SetupProcessDummy(subProgress);
		if (p_servers != null)
		{
			process.setServers(p_servers);
		}
		if (p_cdFolder != null)
		{
			process.getParameters().setParameter("installation-cd-path", p_cdFolder);
		}
		
		// set proxy in parameters to prevent setting proxy from servers
		process.getParameters().setParameter("detected-proxy-id", p_proxy.getId());

		// self trace
		setSelfTrace(true);
		
		// invoke this in secured mode
		prepareAndTransferLocked(process, p_type);
	}
	
	private void prepareAndTransferLocked(SetupProcessDummy p_process, FileExtractEventType p_type) throws PssInternalException
	{
		// the m_prepareAndTransfer flag marks that the main lock is taken here,
		// so prepare and transfer don't take it again
		
		m_prepareAndTransfer = true;
		// The flag is set before the lock is taken, so prepare and transfer skip their own
		// locking.
		lockMain(p_process);
	
		try
		{
			prepareAndTransferLockedMain(p_process, p_type);
		}
		catch(Throwable ex)
		{
			// Releases only if transfer has not already released, which avoids releasing twice.
			if (m_prepareAndTransfer)
			{
				releaseMain();
			}
			throw new InfraException(ex, "file transfer error");
		}
	}
	
	private void prepareAndTransferLockedMain(SetupProcessDummy p_process, FileExtractEventType p_type) throws PssInternalException
	{
		// lock the relevant servers and prepare and transfer their files
		DbServers dbServers = getServersToLock();
		// Server locks are taken while the main lock is held and are always released in the
		// finally block, even when the transfer fails.
		lockServers(dbServers);
		try
		{
			// Prepare must run before transfer because transfer uses the server groups and the
			// prepared cache state.
			prepare(p_process);
			transfer(p_process, p_type);
		}
		finally
		{
			releaseServers(dbServers);
		}
	}
	
	private DbServers getServersToLock() throws PssInternalException
	{
		DbServers servers = new DbServers();
		for (TransferredFile file : m_files)
		{
			// Only servers that receive extracted files are locked, which matches the groups built
			// in prepareServersCopy.
			if (!file.getExtract())
				continue;
			
			servers.add(file.getServer());
		}
		return servers;
	}

	private void lockMain(SetupProcess p_process) throws PssInternalException
	{
		// invoke this in secured mode 
		m_mainLock.lock();
		
		// start checking the session
		m_checkThread = new GuiSessionCheckThread(p_process);
		// The thread is stored per instance, so releaseMain on this instance stops it.
		m_checkThread.start();
	}
	
	private void releaseMain() throws PssInternalException
	{
		// invoke this in secured mode 
		m_mainLock.release();

		// stop check
		m_checkThread.stopCheck();
	}
	
	private void lockServers(DbServers p_servers) throws PssInternalException
	{
		// invoke this in secured mode
		SynchronizedActions<? extends DatabaseObjectKeyInteger> currentServers = m_serversLock.getOrCreate(p_servers);
		// getOrCreate is called with the same server set as releaseServers so both use the same
		// lock.
		currentServers.lock();
	}
	
	private void releaseServers(DbServers p_servers) throws PssInternalException
	{
		// invoke this in secured mode
		SynchronizedActions<? extends DatabaseObjectKeyInteger> currentServers = m_serversLock.getOrCreate(p_servers);
		currentServers.release();
	}

	public void setUpdateId(UpdateId p_updateId) throws PssInternalException
	{
		for (TransferredFile file : m_files)
		{
			file.setUpdateId(p_updateId);
		}
	}

	public LinkedList<TransferredFile> getList()
	{
		// Returns the internal list itself, so changes made through it change this collection.
		return m_files;
	}

	@Override
	public String toString()
	{
		String result = "";
		for (TransferredFile file : m_files)
		{
			// One line per file, each ending in a newline; an empty collection gives "".
			result += file.toString() + "\n";
		}
		return result;
	}

	public void setShowLockedErrorsInGui(boolean p_showLockedErrorsInGui)
	{
		m_showLockedErrorsInGui = p_showLockedErrorsInGui;
	}

	public DbServers getServersForExtract()
	{
		DbServers servers = new DbServers();
		for (TransferredFile file : m_files)
		{
			if (!file.getExtract())
				continue;
			// Each server appears once, and files not flagged for extraction are skipped.
			servers.addIfNotExists(file.getServer());
		}
		return servers;
	}

	public void setServer(DbServer p_server)
	{
		// Affects grouping only if called before prepare, which reads each file's server.
		for (TransferredFile file : m_files)
		{
			file.setServer(p_server);
		}
	}
}
