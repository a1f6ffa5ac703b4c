package com.sydalia.shared.sync;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainStartup;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.sync.Config.TableConfig;
import com.sydalia.shared.sync.core.SyncFilesHandler;
import com.sydalia.shared.sync.core.SyncMainToProxyTask;
import com.sydalia.shared.sync.core.SyncRunner;
import com.sydalia.shared.sync.core.SyncSemaphore;
import com.sydalia.shared.sync.core.SyncUniqueKey;
import com.sydalia.shared.sync.core.TableSync;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class SyncProxy
{
    public SyncProxy()
    {
    }

    /**
     * Registers the proxy's sync file before the full sync, which waits for main-to-proxy but not
     * for proxy-to-all.
     */
    public static void attach(int proxyId) throws PssInternalException
    {
        MainThread.setMainThread(true);
        SyncFilesHandler.addProxyFile(proxyId);
        syncToProxyFull(proxyId, false);
    }

    /**
     * Synchronize only the subset of tables which are needed for interprises to work.
     * The duplicate requests to sync are suppressed, and they do not run in full mode.
     * @param proxyId - the proxy ID.
     */
    public static void syncToProxyStandard(int proxyId) throws PssInternalException
    {
        boolean isMainToProxy = true;
        boolean isProxyToAll = true;
        boolean isFull = false;
        boolean suppressError = true;
        boolean waitToComplete = false;
        syncToProxy(proxyId, isMainToProxy, isProxyToAll, isFull, suppressError, waitToComplete);
    }

    /**
     * Request synchronize for all tables. Full, Sync.
     * The main to proxy will run synchronious.
     * In case of error, an exception will be thrown.
     * The proxy to all can run synchronious/ assynchrounios, based on the parameter.
     * In case of error, no exception will be thrown.
     * The duplicate requests to sync are suppressed.
     * If a request is made to sync while running sync, the request will be ignored
     * @param proxyId - the proxy ID.
     * @param waitToComplete - determine if the proxy to all sync should be assynchrounios or synchronious.
     */
    public static void syncToProxyFull(int proxyId, boolean waitToComplete) throws PssInternalException
    {
        boolean isMainToProxy = true;
        boolean isProxyToAll = false;
        boolean isFull = true;
        boolean suppressError = false;
        // Phase one always waits and never suppresses errors. If it fails, it throws before phase
        // two is requested.
        syncToProxy(proxyId, isMainToProxy, isProxyToAll, isFull, suppressError, true);

        isMainToProxy = false;
        isProxyToAll = true;
        isFull = true;
        suppressError = true;
        // Phase two spreads the data from the proxy to the others. Its errors are only recorded,
        // never thrown.
        syncToProxy(proxyId, isMainToProxy, isProxyToAll, isFull, suppressError, waitToComplete);
    }

    /**
     * The duplicate requests to sync are suppressed. suppress-error is a configuration and cannot change for uniqueKey.
     * If a request is made to sync while running sync ignore the request.
     * @param proxyId - the proxy ID.
     * @param mainToProxy - should sync from main to proxy run.
     * @param proxyToAll  - should sync from proxy to all the proxies run.
     * @param full        - should the sync run in full mode.
     * @param suppressError - if error will occur when this argument will be true, just log the error without throwing exception. if false, exception will be thrown.
     * @param waitToComplete - should the sync run synchronious/ asynchronious.
     */
    public static void syncToProxy(int proxyId, boolean mainToProxy, boolean proxyToAll, boolean full, boolean suppressError, boolean waitToComplete) throws PssInternalException
    {
        MainThread.setMainThread(true);
        // waitToComplete is part of the key, so otherwise identical requests that differ only in
        // it are not treated as duplicates.
        SyncUniqueKey syncUniqueKey = new SyncUniqueKey(proxyId, mainToProxy, proxyToAll, full, waitToComplete);
        boolean runSync = SyncSemaphore.waitAndCheckIfToRunSync(syncUniqueKey,waitToComplete, suppressError);
        if(!runSync)
        {
            // Even a skipped sync reports finished, so the semaphore sees every key it checked
            // come to an end.
            SyncSemaphore.syncFinished(syncUniqueKey);
            return;
        }
        // make sure that only one sync will run for the proxy Id
        Object lockProxyId = null;
        // The map is read and filled under one lock, so two threads can never create two different
        // lock objects for the same proxy id. Entries are never removed.
        synchronized (m_locker)
        {
            lockProxyId = m_proxyIds.get(proxyId);
            if (lockProxyId == null)
            {
                lockProxyId = new Object();
                m_proxyIds.put(proxyId, lockProxyId);
            }
        }

        // Syncs for the same proxy run one after another. Syncs for different proxies may overlap.
        synchronized (lockProxyId)
        {
            runSync(syncUniqueKey,mainToProxy, proxyToAll, proxyId, full, suppressError, waitToComplete);
        }
    }

    // the hidden lock
    private volatile static Hashtable<Integer, Object> m_proxyIds = new Hashtable<Integer, Object>();
    private volatile static Object m_locker = new Object();


    private static void runSync(SyncUniqueKey syncUniqueKey,boolean mainToProxy, boolean proxyToAll, int proxyId, boolean full, boolean suppressError, boolean waitToComplete) throws PssInternalException
    {
        // The finally block always pairs this with syncFinished, whether the sync succeeds,
        // throws, or has its error suppressed.
        SyncSemaphore.syncStarted(syncUniqueKey);
        try
        {
            if (mainToProxy )
            {
               runMainToProxy(proxyId, full, suppressError);
            }

            if (proxyToAll)
            {
                runProxyToAll(proxyId, waitToComplete, full, suppressError);
            }
            // A null error is recorded on success.
            SyncSemaphore.registerError(syncUniqueKey,null);
        }
        catch (PssInternalException e)
        {
            SyncSemaphore.registerError(syncUniqueKey, e);
            if (!suppressError)
                throw e;
        }
        finally
        {
            SyncSemaphore.syncFinished(syncUniqueKey);
        }
    }


    private static void runMainToProxy(int proxyId, boolean full, boolean suppressError) throws PssInternalException
    {
        // On the main JVM the sync runs in-process. Elsewhere, it is requested from the "/main"
        // service.
        if (MainThread.isMainJvm())
            syncMainToProxyOnMainJvm(proxyId, full, suppressError); // run on local MAIN
        else
            sendRunProxySyncRequest(proxyId, full, suppressError);
    }


    private static void runProxyToAll(int proxyId, boolean waitToComplete, boolean full, boolean suppressError) throws PssInternalException
    {
        // Runs locally only when this JVM is main and the target is main's own proxy. Every other
        // case goes through a request to that proxy.
        if (MainThread.isMainJvm() && (RegisteredProductInfrastructure.TYPE_MAIN.getProxy().getId() == proxyId))
        {
            // local main proxy
            SyncRunner syncRunner  = new SyncRunner(false, suppressError, waitToComplete, full);
            syncRunner.startLocalSync();
        }
        else
        {
            sendSyncProxyToAll(proxyId, waitToComplete, full);
        }
    }

    private static void sendRunProxySyncRequest(int proxyId, boolean full, boolean suppressError) throws PssInternalException
    {
        try
        {
            String serviceId = "/main";
            Requestor requestor = new Requestor(SyncHandler.SERVICE_ID, serviceId);
            Element request = new Element("request");
            request.addContent(new Element(SyncConsts.PROXY_ID_TAG).setText(String.valueOf(proxyId)));
            request.addContent(new Element(SyncConsts.FULL_SYNC_TAG).setText(Boolean.toString(full)));
            request.addContent(new Element(SyncConsts.SUPPRESS_ERROR_TAG).setText(Boolean.toString(suppressError)));
            
            requestor.addRequest("run-proxy-sync", request);
            requestor.sendRequests();
        }
        catch(PssInternalException e)
        {
            // When suppressError is true, a failed request is only logged and the caller goes on
            // as if the request had been sent.
            if(!suppressError)
                throw e;

            SyncLogger.getLogger().severe("1001104", e);
        }
    }

    private static void sendSyncProxyToAll(int proxyId, boolean waitToComplete, boolean full) throws PssInternalException
    {
        Element request = new Element("root");
        request.addContent(new Element("wait-to-complete").setText(String.valueOf(waitToComplete)));
        request.addContent(new Element("is-full").setText(String.valueOf(full)));

        String serviceId = "/proxy/" + proxyId;

        // New sync for proxies of version 9 and above
        boolean isV9OrAbove = isV9OrAbove(proxyId);
        // Proxies reporting exactly 9.0.0 also count as v9 and use the Requestor path.
        if (isV9OrAbove)
        {
            Requestor requestor = new Requestor(SyncHandler.SERVICE_ID, serviceId);
            requestor.addRequest("in-sync-all", request);
            requestor.sendRequests();
        }
        else
        {
            // For older proxies, both requests below start from this same "root" body.
            ClientData clientData = new ClientData(new Document(request));
            // ===== If full sync needed then run the full request =====
            if(full)
            {
                ClientRequestor cr = new ClientRequestor("in-sync-full", serviceId);
                clientData = cr.sendAndReceive(clientData);
                XmlBuilderTraced xml = new XmlBuilderTraced(clientData.getReturnedInputStream());
                Element responseObject = xml.getRoot();
                // == verify the response contains no error ==
                XmlAnswer.checkNoErrorAllLevels(responseObject);
            }

            ClientRequestor cr = new ClientRequestor("in-sync-all", serviceId);
            clientData = cr.sendAndReceive(clientData);
            XmlBuilderTraced xml = new XmlBuilderTraced(clientData.getReturnedInputStream());
            Element responseObject = xml.getRoot();
            // == verify the response contains no error ==
            XmlAnswer.checkNoErrorAllLevels(responseObject);
        }
    }

    // === Checks if the Proxy runs version 9.0.0 or above ===
    private static boolean isV9OrAbove(int proxyId) throws PssInternalException
    {
        DbProxy dbProxy = DbProxy.loadById(proxyId, true);
        DbServer dbServer = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(dbProxy);
        ServersVersions serversVersions = new ServersVersions();
        UpdateVersion proxyVersion = serversVersions.getServerVersion(dbServer);
        UpdateVersion version9 = new UpdateVersion("9.0.0");
        // isHigherOrEqualThan makes the comparison inclusive.
        return proxyVersion.isHigherOrEqualThan(version9);
    }

    public static void syncToAllProxies(boolean full, boolean waitToComplete, boolean includingProxyToAll) throws PssInternalException
    {
        // create the sync pool
        String poolName = "sync-proxies";
        int maxSyncTasks = QuickRegistry.getValueInt("/registry/products/infrastructure/main/settings/sync/max-nodes-tasks");
        // The pool size is capped by the registry value max-nodes-tasks.
        TaskPoolSettings syncPoolSettings = new TaskPoolSettings(poolName, 0, maxSyncTasks, 0);

        TaskPool syncPool = new TaskPool(syncPoolSettings);

        syncPool.start();

        // One task per proxy loaded by DbProxies.loadAll. When waitToComplete is false, this
        // returns while tasks may still be running.
        for (DbProxy dbProxy : DbProxies.loadAll(false))
        {
            SyncMainToProxyTask syncTask = new SyncMainToProxyTask(full, dbProxy.getId(), includingProxyToAll, waitToComplete );
            syncPool.addTask(syncTask);
        }

        // wait for all sync to complete
        if(waitToComplete)
            syncPool.waitUntilAllComplete(true);
    }

    public static void syncMainToProxyOnMainJvm(int proxyId, boolean runFullSync, boolean suppressError) throws PssInternalException
    {
        try
        {
            MainThread.setMainThread(true);
            // Checks that the proxy's agent is up before reading the sync file.
            new Verifier().verifyAgentUp("/proxy/" + proxyId);

            syncMainToProxyOnMainJvmWorker(proxyId, runFullSync, suppressError);
        }
        catch (PssInternalException e)
        {
            // Before main has initialized, every failure is dropped, whatever suppressError says.
            if (!MainStartup.isMainInitialized())
                return; // errors are ignored while main is not initialized

            if (suppressError)
            {
                SyncLogger.getLogger().warning("1001104", e);
            }
            else
            {
                throw e;
            }
        }
    }

    private static void syncMainToProxyOnMainJvmWorker(int proxyId, boolean runFullSync, boolean suppressError) throws PssInternalException
    {
        // Each table run is told whether it comes first in the file.
        boolean firstSyncInFile = true; // true only for the first table in the file
        if (runFullSync)
        {
            SyncLogger.getLogger().config("1001107", "Running Main Full sync for node " + proxyId, new String[]{String.valueOf(proxyId)});
        }
        // Example: for proxy 7 this reads FILES_ETC_PATH + "100_7_MAIN_IN_SYNC_DIFF.xml".
        String filePath = SyncFilesHandler.FILES_ETC_PATH + "100_" + proxyId + "_" + "MAIN_IN_SYNC_DIFF.xml";
        XmlBuilder build = new XmlBuilder(filePath);
        Element tables = build.getRoot();

        // This list is shared by every table in the file, so tables are synced in file order and
        // each sees what earlier ones added.
        List<String> dependenciesSynchronizedTables = new ArrayList<String>();
        List tableList = tables.getChildren("table");
        for (Iterator itor = tableList.iterator(); itor.hasNext();)
        {
            Element table = (Element) itor.next();

            // Set before TableConfig reads the element, so every table in the file runs in this
            // mode.
            if (runFullSync)               
                table.setAttribute("sync_type", "full_update_without_time");
                
            TableConfig tc = new TableConfig(table);
            TableSync ts = new TableSync(tc, dependenciesSynchronizedTables, firstSyncInFile);

            // When suppressError is true, a failed table is skipped and the loop goes on to the
            // next one.
            if (!ts.run(false) && (!suppressError))
            {
                throw new InfraException(null, "Unable to sync table " + tc.getSrcNode().getTableName() + " on sync file " + filePath);
            }
            // Cleared after the first table even if that table failed.
            firstSyncInFile = false;
        }
    }
}
