/*
 * Keeps at most one idle transport session per host name and hands it out in place of opening a
 * new connection. getSession takes a session out of the map, or creates, connects and logs in a
 * new one. returnSession puts the session back if it is still valid and the pool is under its
 * maximum size, and closes it otherwise. getExistingSession never reuses a pooled session for a
 * host with an I3 listener. A timer started by the singleton's constructor periodically closes
 * pooled sessions that have become invalid. A session counts as valid while its idle time stays
 * below the configured timeout and it reports being connected.
 */
package com.sydalia.autodiscovery.session;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.engine.ADThreadPoolExecutor;
import com.sydalia.autodiscovery.engine.ServerSettings;
import com.sydalia.autodiscovery.engine.ServersSettings;
import com.sydalia.autodiscovery.engine.tasks.ADTask;
import com.sydalia.autodiscovery.manage.EventsManager;
import com.sydalia.autodiscovery.shared.session.ConnectionProperties;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.I3Util;
import com.sydalia.autodiscovery.topology.Topology;
import com.sydalia.shared.logger.Level;

import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class manages a pool of active transport sessions to each server.
 * Each server-based transport session is to be reused once more requests are made to the server. 
 * This reuse avoids the need to connect (and thus login) to each listener or infra per 
 * a single detector's detect() method. 
 */
public class ADTransportSessionPool {

	/**
	 * Pooled sessions, keyed by host name.
	 */
	private Map<String, ADTransportSession> m_sessionPool = new Hashtable<String, ADTransportSession>();

	/**
	 * Static initializers run in textual order, so this null assignment runs before the singleton
	 * below is built and its constructor sets the timer. Declaring the singleton first would let
	 * this line wipe out the timer.
	 */
	private static Timer m_poolTimer = null;
	private static ADTransportSessionPool m_sessionPoolSingleton = new ADTransportSessionPool();	
	/**
	 * Milliseconds, compared against the difference of two Date.getTime() values.
	 */
	private long m_idleSessionTimeoutConfig;
	/**
	 * High-water mark of the pool size, used only for the status report.
	 */
	private int m_maxSessionPoolUsage;

	private ADTransportSessionPool() {
		m_poolTimer = PoolCleaner.initializeTimer();
		m_idleSessionTimeoutConfig = ADConfig.getADConfig().getIdleSessionTimeout();
	}

	public static ADTransportSessionPool getInstance() {
		return m_sessionPoolSingleton;
	}

	/**
	 * For example, with a timeout of 60000 and a last use 70000 ms ago, the session is invalid
	 * without its connection being checked. A non-null last-used time is required, and
	 * returnSession always sets it first.
	 */
	public boolean isSessionValid(ADTransportSession session) {
		boolean rc = true;
		Date now = new Date();
		if((now.getTime() - session.getLastTimeUsed().getTime()) >= m_idleSessionTimeoutConfig) {
			rc = false;
		} else {
			rc = session.isConnected();
		}

		return rc;
	}

	/**
	 * Removes whatever entry is mapped to this session's host name. performNow closes the session
	 * on the calling thread; otherwise the close is queued on the shared executor without waiting.
	 * A failure to run or queue the close is logged, not thrown.
	 */
	private synchronized void removeSession(ADTransportSession session, boolean performNow) {

		String hostName = session.getHostName();
		m_sessionPool.remove(hostName);

		ADLogger.focalLogger.log(Level.FINE, ADLogger.NO_RESOURCE, "removed session from the pool: "+session+". trying to close this session.", null);
		CloseSessionTask closeSessionTask = new CloseSessionTask(session);
		try {
			if(performNow)
				closeSessionTask.run();
			else
				ADThreadPoolExecutor.getInstance().invokeNoWait(closeSessionTask);
		} catch (Exception e) {
			ADLogger.focalLogger.log(Level.WARNING, "1005156",
					new Object[]{session, hostName},
					e);
		}
	}

	/**
	 * Close errors are logged rather than thrown, so a failed close never stops the caller's flow.
	 */
	private class CloseSessionTask extends ADTask
	{
		private ADTransportSession m_adtlSession;

		CloseSessionTask(ADTransportSession session) {
			m_adtlSession = session;
		}

		public void run()
		{
			boolean success = false;
			try{
				m_adtlSession.physicalClose();
				success = true;
			}catch(ADException e){
				ADLogger.focalLogger.log(Level.WARNING, "1005156",
						new Object[]{m_adtlSession, m_adtlSession.getHostName()},
						e);
			}
			if(success)
				ADLogger.focalLogger.log(Level.FINE, ADLogger.NO_RESOURCE, "successfully physically closed session: "+m_adtlSession, null);
		}
	}	

	/**
	 * Not synchronized: only the lookup holds the lock, so connecting and logging in a new session
	 * happens outside it. If connectAndLogin throws, the exception propagates and the end-of-setup
	 * event is not published.
	 */
	public ADTransportSession getSession(Integer serverId, String hostName) throws ADException {
		EventsManager.getInstance().publishInitiatingConnection(hostName);
		ADTransportSession session = this.getExistingSession(serverId, hostName);
		if(session == null) {
			session = createSession(serverId,hostName);
			session.connectAndLogin();
		}
		EventsManager.getInstance().publishDetectionSetupEnd(hostName, session.getSessionType(), session.getLastUsedInjector());
		return session;
	}

	public synchronized void returnSession(ADTransportSession session) {
		boolean poolSizeExceeded = false;
		String hostName = session.getHostName();
		int maxSessionPoolSize = ADConfig.getADConfig().getMaxSessionPoolSize();
		// Stamping the time before the validity check makes the idle test pass, so here validity
		// depends on isConnected.
		session.setLastTimeUsed();

		boolean sessionValid = isSessionValid(session);
		if(sessionValid) {//session is still maybe valid.
			// Reentrant: the method already holds this monitor, so this block adds no further
			// exclusion.
			synchronized(this) {
				if (m_sessionPool.size()<maxSessionPoolSize)
				{	
					ADTransportSession previous = m_sessionPool.put(hostName, session);
					// A different session already pooled for the same host is displaced and closed
					// synchronously, keeping one session per host.
					if (previous != null && previous != session)
						new CloseSessionTask(previous).run();
					ADLogger.focalLogger.log(Level.FINE, ADLogger.NO_RESOURCE, "returning a session to the pool: "+session, null);
				} else {
					poolSizeExceeded=true;
				}
			}

			// For example, with a maximum of 10 and 10 sessions pooled, the returned session is
			// closed on the caller's thread.
			if (poolSizeExceeded) {
				try {
					ADLogger.focalLogger.log(Level.FINE, ADLogger.NO_RESOURCE, "The SessionPool has reached its maximum size: "+maxSessionPoolSize+
								"Unable to return the session to the pool. closing the session "+session+"without returning to pool.", null);
					session.physicalClose();
				}catch(ADException e){
					ADLogger.focalLogger.log(Level.WARNING, "1005156",
							new Object[]{session, hostName},
							e);
				}
			} else {
				setPoolUsage();
			}
		} else {
			new CloseSessionTask(session).run();
		}
	}

	/**
	 * Called only under the pool lock from returnSession, so reading and updating the high-water
	 * mark do not race.
	 */
	private void setPoolUsage() {
		int poolSize = m_sessionPool.size();
		if (poolSize > m_maxSessionPoolUsage)
			m_maxSessionPoolUsage = poolSize;
	}

	public ADTransportSession getExistingSession(String hostName) {
		return this.getExistingSession(null, hostName);
	}	

	/**
	 * A valid session is removed from the map when it is handed out, so two callers never share it
	 * until it is returned.
	 */
	public synchronized ADTransportSession getExistingSession(Integer serverId, String hostName) {
		ADTransportSession session = null;

		//Check whether the host has a listener installed. If it has, then we will need
		//every time to establish connection  to the listener.
		if (Topology.getInstance().isHostWithI3Listener(serverId, hostName)) {
			ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Server "+hostName+" has i3 listener. "+
						"Therefore, every time a new connection to the listener is established, and there is no "+
					"existing session in the pool", null);
		} else {
			session = m_sessionPool.get(hostName);

			if (session != null) {

				boolean sessionIsValid = isSessionValid(session);
				if(sessionIsValid) {
					m_sessionPool.remove(hostName);
					ADLogger.focalLogger.log(Level.FINE, ADLogger.NO_RESOURCE, "found a valid session from the pool: "+session, null);
				} else {
					// A stale session is closed at once and null is returned, which makes
					// getSession create a fresh one.
					removeSession(session, true);
					session = null;
				}
			}
		}
		return session;
	}
	
	/**
	 * Throws ADException when the wrapper is disabled or when no credentials are stored for the
	 * host. The session is returned unconnected.
	 */
	private InfraSessionWrapper createInfraSessionWrapperSession(String hostName) throws ADException {
		
		if (!I3Util.enableInfraSessionWrapper()) {
			throw new ADException("1005225", 
								  new Object[]{hostName},
					              6);
		}
		
		ServerSettings serverSettings = ServersSettings.getInstance().getServerCredentials(hostName);
		if (serverSettings == null){
			throw new ADException("Unable to find server credentials for host: " + hostName + " while creating new ADTransportSession",
					10);
		}

		ConnectionProperties connProperties = serverSettings.getConnectionProperties();
		InfraSessionWrapper session = new InfraSessionWrapper(connProperties);

		return session;
	}

	/**
	 * The host's OS type comes from the topology and is stored in the connection properties. The
	 * session is returned unconnected.
	 */
	private I3ListenerSession createI3Session(Integer serverId, String hostName) {
		String hostOSType = Topology.getInstance().getServerOSType(serverId, hostName);
		ConnectionProperties connProperties = new ConnectionProperties(serverId, hostName, hostOSType, null, null);		
		I3ListenerSession session = new I3ListenerSession(connProperties);

		return session;
	}

	/**
	 * Only builds the session; getSession performs connectAndLogin afterwards.
	 */
	private ADTransportSession createSession(Integer serverId, String hostName) throws ADException{
		ADTransportSession session;
		
		if (Topology.getInstance().isHostWithI3Listener(serverId, hostName)) {
			ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Server " + hostName + " has i3 listener. "+
			"Creating an I3ListenerSession for it", null);

			session = createI3Session(serverId, hostName);

		} else {

			ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Server " + hostName + " has no i3 listener. "+
			"Creating an InfraSessionWrapper for it", null);

			session = createInfraSessionWrapperSession(hostName);
		}
		return session;	
	}

	public synchronized void shutdown() {
		// Timer.cancel is permanent, and the singleton is never rebuilt, so the cleaner cannot run
		// again in this JVM after shutdown.
		m_poolTimer.cancel();
		removeSessions(false);
		m_sessionPool.clear();
	}

	/**
	 * @param checkValidity  if true, then sessions will only be removed from the pool if they cannot be reused  
	 */
	protected synchronized void removeSessions(boolean checkValidity) {
		// Map entries are removed immediately under the lock, while the physical closes are queued
		// to run asynchronously.
		Map<String, ADTransportSession> sessionPoolCopy = new Hashtable<String, ADTransportSession>();
		sessionPoolCopy.putAll(m_sessionPool);

		// Iterate over a copy, since removeSession removes entries from m_sessionPool.
		Collection<ADTransportSession> sessions = sessionPoolCopy.values();

		ADTransportSession session;
		Iterator<?> iter = sessions.iterator();
		while(iter.hasNext()) {
			session = (ADTransportSession) iter.next();
			// For the timer, checkValidity is true, so a connected session idle for less than the
			// timeout stays pooled. For shutdown it is false, so every session is closed.
			if (checkValidity && isSessionValid(session))
				continue;
				removeSession(session, false);
		}
	}

	/**
	 * Runs on the timer's own thread; removeSessions synchronizes on the pool, so it never
	 * overlaps getExistingSession or returnSession.
	 */
	static class PoolCleaner extends TimerTask
	{
		public void run() {
			ADTransportSessionPool pool = ADTransportSessionPool.getInstance(); 
			pool.removeSessions(true);
		}

		public static Timer initializeTimer() {
			Timer timer = new Timer();
			// first parameter : PoolCleaner task to run
			// second parameter : init delay, how much time will schedule task wait before execution
			// third parameter : pause interval, what delay will require to continue circle
			long poolCleanerInterval = ADConfig.getADConfig().getPoolCleanerInterval();
			// The interval serves as both the first delay and the period; an interval of 300000
			// runs the cleaner after 5 minutes and every 5 minutes after that.
			timer.scheduleAtFixedRate (new PoolCleaner(), poolCleanerInterval, poolCleanerInterval);

			return timer;
		}
	}
	
	public synchronized Collection<ADTransportSession> getPooledSessions () {
	    // Copied under the lock so callers can iterate without holding it or seeing later changes.
	    Collection<ADTransportSession> cloned = new LinkedList<ADTransportSession> ();
	    cloned.addAll(m_sessionPool.values());
	    return cloned;
	}

	/**
	 * This method is supported by the IVP. Returns the properties necessary for the IVP to display the status of the current JVM session pool
	 */
	public Properties ivpGetSessionPoolStatus() {
		// Not synchronized, so the current size and the usage mark are read without the pool lock.
		Properties properties = new Properties();
		
		properties.put("SessionPool maximum size",  new Long(ADConfig.getADConfig().getMaxSessionPoolSize()));
		properties.put("SessionPool current size",  new Long(m_sessionPool.size()));
		properties.put("SessionPool maximum usage in this jvm invocation",  new Integer(m_maxSessionPoolUsage));
		properties.put("SessionPool cleaner interval(In miliseconds)",  new Long(ADConfig.getADConfig().getPoolCleanerInterval()));
		properties.put("SessionPool idle session timeout(In miliseconds)",  new Long(m_idleSessionTimeoutConfig));
		
		return properties;
	}
}
