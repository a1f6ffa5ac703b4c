package com.sydalia.shared.util.sync;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.main.core.threads.MainStartup;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.sync.Config.TableConfig;
import com.sydalia.shared.util.sync.core.SyncFilesHandler;
import com.sydalia.shared.util.sync.core.SyncMainToProxyTask;
import com.sydalia.shared.util.sync.core.SyncRunner;
import com.sydalia.shared.util.sync.core.SyncSemaphore;
import com.sydalia.shared.util.sync.core.SyncUniqueKey;
import com.sydalia.shared.util.sync.core.TableSync;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class SyncProxy {

	/**
	 * This holds one lock object per proxy id. Entries are never removed, so the map grows with
	 * every distinct id synced.
	 */
	private static volatile Hashtable<Integer, Object> m_proxyIds = new Hashtable<Integer, Object>();
	private static volatile Object m_locker = new Object();

	public static void attach(int proxyId, boolean isCurrentVersion) throws PssInternalException
	{
		// The proxy file is registered before the first full sync of the new proxy.
		MainThread.setMainThread(true);

		SyncFilesHandler.addProxyFile(proxyId, isCurrentVersion);
		syncToProxyFull(proxyId, false);
	}

	public static void syncToProxyStandard(int proxyId) throws PssInternalException
	{
		// A standard sync only pushes from the proxy to all nodes. It is not full, errors are
		// suppressed and the call does not wait.
		syncToProxy(proxyId, true, true, false, true, false);
	}

	public static void syncToProxyFull(int proxyId, boolean waitToComplete) throws PssInternalException
	{
		// The main-to-proxy pass always waits and reports errors. The proxy-to-all pass starts
		// only after it, so the proxy spreads data it has already received.
		syncToProxy(proxyId, true, false, true, false, true);
		syncToProxy(proxyId, false, true, true, true, waitToComplete);
	}

	public static void syncToProxy(int proxyId, boolean mainToProxy, boolean proxyToAll, boolean isFull, boolean suppressError, boolean waitToComplete) throws PssInternalException {
		MainThread.setMainThread(true);
		
		SyncUniqueKey syncUniqueKey = new SyncUniqueKey(proxyId, mainToProxy, proxyToAll, isFull, waitToComplete);
		// A false result means this sync is not to run, and the call returns without taking the
		// proxy lock.
		if (!SyncSemaphore.waitAndCheckIfToRunSync(syncUniqueKey, waitToComplete, suppressError)) {
			return;
		}

		// one lock object per proxy, so syncs of the same proxy run one at a time
		Object lockProxyId;
		// The lookup and creation happen under a single global lock, so two threads never create
		// separate locks for the same proxy. Syncs of different proxies still run in parallel.
		synchronized (m_locker) {
			lockProxyId = m_proxyIds.get(proxyId);
			
			if (lockProxyId == null) {
				lockProxyId = new Object();
				m_proxyIds.put(proxyId, lockProxyId);
			}
		}

		synchronized(lockProxyId) {
			runSync(syncUniqueKey, mainToProxy, proxyToAll, proxyId, isFull, suppressError, waitToComplete);
		}
    }

	/**
     * Runs the requested sync directions and reports the result to the sync semaphore.
     * @param syncUniqueKey key which identifies the sync.
     * @param mainToProxy <tt>true</tt> whether to sync from main to the proxy.
     * @param proxyToAll <tt>true</tt> whether to sync from the proxy to all nodes.
     * @param proxyId id of the leading proxy.
     * @param isFull <tt>true</tt> whether to try to sync everything.
     * @param suppressError <tt>true</tt> whether to suppress errors.
     * @param waitToComplete <tt>true</tt> if the request to sync should be finished only after current sync
     * has finished.
     * @throws PssInternalException in case of error.
     */
	private static void runSync(SyncUniqueKey syncUniqueKey, boolean mainToProxy, boolean proxyToAll, int proxyId,
			boolean isFull, boolean suppressError, boolean waitToComplete) throws PssInternalException {
		try {
			if (mainToProxy) {
				runMainToProxy(proxyId, isFull, suppressError);
			}
			if (proxyToAll) {
				runProxyToAll(proxyId, waitToComplete, isFull, suppressError);
			}
			
			// The semaphore is told of completion on both paths, before any rethrow. Catching
			// Throwable ensures errors are reported too.
			SyncSemaphore.syncFinished(syncUniqueKey, null);
		}
		catch (Throwable e) {
			SyncSemaphore.syncFinished(syncUniqueKey, e);
			if (!suppressError) {
				throw new InfraException(e, "error in sync");
			}
		}
	}

	private static void runMainToProxy(int proxyId, boolean isFull, boolean suppressError)
			throws PssInternalException {
		if (MainThread.isMainJvm()) {
			syncMainToProxyOnMainJvm(proxyId, isFull, suppressError);
		}
		else {
			sendRunProxySyncRequest(proxyId, isFull, suppressError);
		}
	}

	private static void runProxyToAll(int proxyId, boolean waitToComplete, boolean isFull,
			boolean suppressError) throws PssInternalException {
		// The sync runs locally only when this is the main JVM and the target is main's own proxy.
		// Every other case is sent to "/proxy/<id>".
		if (MainThread.isMainJvm() && RegisteredProductInfrastructure.TYPE_MAIN.getProxy().getId() == proxyId) {
			new SyncRunner(false, suppressError, waitToComplete, isFull).startLocalSync();
		} else {
			sendSyncProxyToAll(proxyId, waitToComplete, isFull);
		}
	}

	private static void sendRunProxySyncRequest(int proxyId, boolean full, boolean suppressError) throws PssInternalException {
		try {
			String alias = "/main";
			Requestor requestor = new Requestor("in-sync-handler", alias);
			Element request = new Element("request");
			request.addContent(new Element("proxy-id").setText(String.valueOf(proxyId)));
			request.addContent(new Element("full-sync").setText(Boolean.toString(full)));
			request.addContent(new Element("suppress-error").setText(Boolean.toString(suppressError)));
			requestor.addRequest("run-proxy-sync", request);
			requestor.sendRequests();
		} catch (PssInternalException e) {
			if (!suppressError) {
				throw e;
			}
			SyncLogger.getLogger().severe("1001104", e);
		}
	}
	private static void sendSyncProxyToAll(int proxyId, boolean waitToComplete, boolean isFull)
			throws PssInternalException {
		Element request = new Element("root");
		request.addContent(new Element("wait-to-complete").setText(String.valueOf(waitToComplete)));
		request.addContent(new Element("is-full").setText(String.valueOf(isFull)));

		String alias = "/proxy/" + proxyId;
		Requestor requestor = new Requestor("in-sync-handler", alias);
		requestor.addRequest("in-sync-all", request);
		requestor.sendRequests();
	}

	/**
	 * synchronize to all proxies.
	 * @param full <tt>true</tt> if the sync will be a full sync.
	 * @param waitToComplete <tt>true</tt> if sync should be finished before the call will return.
	 * @param includingProxyToAll <tt>true</tt> if each proxy should also be synced to all nodes.
	 * @throws PssInternalException in case of error.
	 */
	public static void syncToAllProxies(boolean full, boolean waitToComplete, boolean includingProxyToAll) throws PssInternalException {
		// Nothing is synced until the PMDB is ready, and the call returns silently.
		if (!PmdbManager.getInstance().isReady()) {
			return;
		}
		
		// get key settings for sync
		int size =
			QuickRegistry.getValueInt(
				"/registry/products/infrastructure/main/settings/sync/max-nodes-tasks");

		// create the task
		TaskPoolSettings taskPoolSettings =
			new TaskPoolSettings("sync-proxies", 0, size, 0);
		TaskPool taskPool = new TaskPool(taskPoolSettings);
		taskPool.start();

		Iterator<?> it = DbProxies.loadAll(false).iterator();
		while (it.hasNext())
		{
			DbProxy dbProxy = (DbProxy)it.next();
			
			SyncMainToProxyTask syncMainToProxyTask = 
				new SyncMainToProxyTask(full, dbProxy.getId(), includingProxyToAll, waitToComplete);
			taskPool.addTask(syncMainToProxyTask);
		}

		// if required wait until all proxies are in sync
		if (waitToComplete) {
			// Without waitToComplete the call returns while the proxy tasks are still running.
			taskPool.waitUntilAllComplete(true);
		}
	}

	public static void syncMainToProxyOnMainJvm(int proxyId, boolean runFullSync, boolean suppressError)
			throws PssInternalException {
		
		// Main's own proxy is skipped, so main never syncs to itself.
		if ( RegisteredProductInfrastructure.TYPE_MAIN.getProxy().getId() == proxyId ) {
			// no sync of the main node to itself
			return;
		}
		
		try {
			MainThread.setMainThread(true);
			
			// make sure the node is up before syncing to it
			CommunicationVerifier verifier = new CommunicationVerifier();
			verifier.verifyAgentUp("/proxy/" + proxyId);
			
			syncMainToProxyOnMainJvmWorker(proxyId, runFullSync, suppressError);
		} catch (PssInternalException e) {
			// Errors during bootstrap are dropped even when suppressError is false.
			if (MainStartup.isMainInitialized()) { // don't report in case of bootstrap
				if (!suppressError) {
					throw e;
				}
				SyncLogger.getLogger().warning("1001104", e);
			}
		}
	}

	private static void syncMainToProxyOnMainJvmWorker(int proxyId, boolean runFullSync,
			boolean suppressError) throws PssInternalException {

		boolean firstSyncInFile = true;
		
		if (runFullSync) {
			SyncLogger.getLogger().config("1001107", "Running Main Full sync for node " + proxyId, new String[]{String.valueOf(proxyId)});
		}

		// load sync diff xml
		String filePath = SyncFilesHandler.FILES_ETC_PATH + "100_" + proxyId + "_" + "MAIN_IN_SYNC_DIFF.xml";
		XmlBuilder build = new XmlBuilder(filePath);
		Element tables = build.getRoot();
		
		List<String> dependenciesSynchronizedTables = new ArrayList<String>();

		// go over all tables to be synced
		for (Iterator<?> itor = tables.getChildren("table").iterator(); itor.hasNext();) {
			Element table = (Element) itor.next();
			if (runFullSync) {
				// A full sync overrides each table's sync_type. This changes only the loaded XML,
				// not the file.
				table.setAttribute("sync_type", "full_update_without_time");
			}
			TableConfig tc = new TableConfig(table);
			TableSync ts = new TableSync(tc, dependenciesSynchronizedTables, firstSyncInFile);
			// With suppressError, a failed table is skipped and the remaining tables still run.
			if (!ts.run(false)) {
				if (!suppressError) {
					throw new InfraException(null,
						"Unable to sync table " + tc.getSrcNode().getTableName() + " on sync file " + filePath);
				}
			}
			
			// Only the first table in the file is synced with firstSyncInFile set. The dependency
			// list is shared across all tables.
			firstSyncInFile = false;
		}
	}
}
