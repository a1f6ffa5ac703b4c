/*
 * Runs one pull cycle over all servers: reads a server-to-instance mapping from a database query,
 * builds one ServerPullTask per server, submits each to a shared task pool and waits for them. All
 * state is static and shared across instances: the pool is created once and reused, the server map
 * is cached until clearCache, and running and shutdown flags coordinate with finishWork through a
 * monitor. finishWork sets the shutdown flag and waits up to a registry timeout for the current
 * cycle to notify; restartPull clears the flag. Subclasses can change the query name and how tasks
 * are created.
 */
package com.sydalia.infra.sts.core.i3fp;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.sts.StsLogger;
import com.sydalia.shared.util.taskpools.TaskPoolFactory;
import com.sydalia.shared.util.taskpools.TaskPoolInterface;

import java.util.HashMap;

public class ServersPullTask implements Runnable {

    /**
     * Created on the first startThreads call and reused by every later cycle.
     */
    private static volatile TaskPoolInterface m_pool = null;
    /**
     * True from the start of doWork until its finally block; finishWork reads it under the monitor
     * to decide whether to wait.
     */
    private static volatile Boolean m_isRunning = false;
    private static volatile Object m_monitor = new Object();
    private static volatile Boolean m_shutdown = false;
    
    /**
     * Cached server map; null means the next queryServers call runs the query. Cached task objects
     * are reused by later cycles.
     */
    private static volatile HashMap<String, ServerPullTask> m_servers = null;
    
    // parameters
    
    public static final String SHUTDOWN_WAIT_TIMEOUT_PARAMETER="shutdown-wait-timeout";
        
    protected String getQueryName(){
        return "GetServersAndInstances";
    }
    
    /**
     * Default task is not smartlink and uses subfolder "IN_SERVERS"; queryServers always passes
     * false for correlation.
     */
    protected ServerPullTask getNewServer(String serverName, boolean isCorrelation){
        return new ServerPullTask(serverName, false, isCorrelation, "IN_SERVERS");
    }
    
    public void run() {
        try {
            doWork();
            
        } catch(Throwable e) {
            StsLogger.getLoader().log(Level.WARNING, "1001312", e);
        }
    }
    
    private void doWork() throws PssInternalException {
        // Once finishWork has set the flag, cycles return at once until restartPull clears it.
        if (m_shutdown)
            return;
        
        m_isRunning = true;
        
        try {
            HashMap<String, ServerPullTask> servers = queryServers();
            startThreads(servers);
            // Blocks until the pool's tasks complete, so the finally block and its notify come
            // only after the servers are done.
            m_pool.waitUntilAllComplete(false);
            
        } finally {
            // Clearing the flag and notifying in finally wakes finishWork even when the query or
            // pool setup fails.
            m_isRunning = false;
            synchronized(m_monitor) {
                m_monitor.notifyAll();
            }
        }
    }

    private void startThreads(HashMap<String, ServerPullTask> servers) throws PssInternalException {
        // Pool configuration comes from the registry entry "sts-servers-pull" under the
        // infrastructure product code; the started pool is published to the field only afterwards.
        if (m_pool == null) {
            TaskPoolInterface pool = new TaskPoolFactory(RegisteredProductInfrastructure.PRODUCT_CODE.getCode()).
                                                              loadFromRegistry("sts-servers-pull");
            pool.setHandleThreadName(false);
            pool.start();
            
            m_pool = pool;
        }

        // One task per distinct server name.
        for(ServerPullTask server : servers.values()) {
            m_pool.addTask(server);
        }
    }

    // server -> instances
    private HashMap<String, ServerPullTask> queryServers() throws PssInternalException {
        // Returns the cached map when present, so the query runs once per clearCache.
        HashMap<String, ServerPullTask> servers = m_servers;
        if (servers != null)
            return servers;
         
        servers = new HashMap<String, ServerPullTask>();
        
        I3DbResultSetQuery query = new I3DbResultSetQuery(getQueryName(), "in_sts.xml");

        try {
            HashMap<String, String> row;
            // getNext returns null after the last row. Rows (A,1), (A,2), (B,1) yield two tasks: A
            // with {1,2} and B with {1}.
            while((row=query.getNext())!=null) {

                String serverName = row.get("SERVER_NAME");
                String instanceId = row.get("INSTANCE_ID");

                ServerPullTask server = servers.get(serverName);
                if (server == null) {
                    server = getNewServer(serverName, false);
                    servers.put(serverName, server);
                }
                // A non-numeric instance id throws NumberFormatException here, which aborts the
                // query and leaves the cache unset.
                server.addInstance(Integer.parseInt(instanceId));
            }

        } finally {
            query.free();
        }
        
        // Published only after every row is read, so a failed query leaves the cache null and is
        // retried on the next call.
        m_servers = servers;

        return servers;
    }

    /**
     * Runs the query if the map is not cached; returns null for an unknown name.
     */
    public ServerPullTask getServer(String name) throws PssInternalException {
        HashMap<String, ServerPullTask> servers = queryServers();
        
        return servers.get(name);
    }
    
    /**
     * Sets shutdown before checking, so no new cycle starts. If a cycle is active it waits on the
     * monitor for its notify, bounded by the registry timeout; Object.wait(0) would wait without
     * limit.
     */
    public static void finishWork() {
        m_shutdown = true;
        
        synchronized(m_monitor) {
            if (!m_isRunning)
                return;
            
            try {
                
                StsRegistrySettings registry = StsRegistrySettings.getInstance();
                m_monitor.wait(registry.getSettingLong(SHUTDOWN_WAIT_TIMEOUT_PARAMETER));
                
            } catch(InterruptedException e) {
                // Restores the interrupt flag for callers higher up.
                Thread.currentThread().interrupt();
            } catch(Exception e) {
                StsLogger.getLoader().log(Level.WARNING, "1001316", "failed waiting for threads", null, e);
            }
        }
    }
    
    public static void clearCache() {
        m_servers = null;
    }
    
    public static boolean getIsRunning() {
        return m_isRunning;
    }
    
    public static void restartPull() {
        m_shutdown = false;
    }
}
