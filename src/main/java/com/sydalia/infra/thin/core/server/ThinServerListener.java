/*
 * Runs the TLS listener for thin clients. start reads the SSL port from the local database server
 * and falls back to a cached value when that read fails. init then sets up the shared thin
 * services, the authenticator and the server socket before a daemon thread runs the accept loop.
 * Accepted sockets go to a ThinServerDispatch. Accepting pauses while that dispatch's waiting
 * sockets are at the configured maximum, waiting up to a second on its task-pool monitor.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.ba.ListenerCache;
import com.sydalia.infra.communication.core.server.Listener;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.infra.thin.core.server.available.ThinAvailableInstancesServer;
import com.sydalia.infra.thin.core.server.security.AuditLog;
import com.sydalia.infra.thin.core.server.security.IpsManager;
import com.sydalia.infra.thin.core.server.security.ThinAuthenticator;
import com.sydalia.infra.thin.core.server.security.ThinKeystoreAuthenticator;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.jre.EnhancedClass;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.thin.InterfaceThinAuthenticator;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class ThinServerListener implements Runnable
{
	/**
	 * Assigned only after init succeeds and the thread starts, so isInitialized stays false if
	 * start throws.
	 */
	private static volatile ThinServerListener m_instance;
	private SSLServerSocket m_sslServerSocket;
	private ThinServerDispatch m_dispatch;
	/**
	 * Once this many sockets are waiting in the dispatch, no further clients are accepted until
	 * the count drops.
	 */
	private int m_maxAcceptedSockets ;
	private InterfaceThinAuthenticator m_authenticator;

	//*********************************************************************************
	private void init(int port) throws PssInternalException
	{
		// The shared services are set up before the socket exists, so they are ready when the
		// first client is accepted.
		IpsManager.init();
		ThinServerQueue.initOnlyOnce();
		ThinAuthenticator.initOnlyOnce();
		AuditLog.initOnlyOnce();
		ThinCache.getInstance();
		ThinConnectedInstances.initOnlyOnce();
		ThinAvailableInstancesServer.initOnlyOnce();
		
		m_maxAcceptedSockets = ThinRegistrySettings.getInstance().getSettingInt(ThinRegistrySettings.SETTING_MAX_ACCEPTED_SOCKETS);

		initAuthenticator();
		initSocketListener(port);
	}

	//*********************************************************************************
	private void initAuthenticator() throws PssInternalException
	{
		// An empty or missing authenticator-class setting selects the keystore authenticator.
		// Otherwise the named class is created by reflection and must implement
		// InterfaceThinAuthenticator.
		String className = ThinRegistrySettings.getInstance().getSetting("authenticator-class");
		if (new EnhancedString(className).isEmptyOrNull())
			m_authenticator = new ThinKeystoreAuthenticator();
		else
			m_authenticator = new EnhancedClass<InterfaceThinAuthenticator>(className).newInstance();
	}

	//*********************************************************************************
	private void initSocketListener(int port) throws PssInternalException
	{
		// The JSSE default factory reads these JVM-wide system properties, so they must be set
		// before SSLServerSocketFactory.getDefault below.
		System.setProperty("javax.net.ssl.keyStoreType",  m_authenticator.getServerKeystoreType());
		System.setProperty("javax.net.ssl.keyStore", 	  m_authenticator.getServerKeystorePath());
		System.setProperty("javax.net.ssl.keyStorePassword", m_authenticator.getServerKeystoreClearPassword());

		System.setProperty("javax.net.ssl.trustStore", 	m_authenticator.getClientsKeystorePath());
		System.setProperty("javax.net.ssl.trustStorePassword", m_authenticator.getClientsKeystoreClearPassword());

		SetupFile setupFile = new SetupFile();
		String bindAddress = setupFile.getBindListenerAddress();
		SSLServerSocketFactory sslserversocketfactory = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
		try
		{
			EnhancedString es = new EnhancedString(bindAddress);
			// Without a configured bind address the socket listens on all local addresses. A
			// backlog of 0 lets the implementation choose its default.
			if (es.isEmptyOrNull())
				this.m_sslServerSocket = (SSLServerSocket)sslserversocketfactory.createServerSocket(port);
			else
			{
				InetAddress address = InetAddress.getByName(bindAddress);
				this.m_sslServerSocket = (SSLServerSocket)sslserversocketfactory.createServerSocket(port, 0, address);				
			}
		}
		catch(Exception e)
		{
			// The message includes data on the processes tied to the port, for example when the
			// port is already in use.
			throw new InfraException(e, "init failed on port " +  port + ". processes data:\n" + Listener.getProcessesData(port));
		}

		// Keeps only protocols whose names start with TLS, dropping any SSL ones that were enabled
		// by default.
		this.m_sslServerSocket.setEnabledProtocols(getTlsProtocols(this.m_sslServerSocket.getEnabledProtocols()));
		// Client certificates are required outside trial mode.
		this.m_sslServerSocket.setNeedClientAuth(!ThinRegistrySettings.isTrial());

		// The dispatch starts only once the socket is ready, and run() relies on it.
		m_dispatch = ThinServerDispatch.start();
	}

	//*********************************************************************************
	private static String[] getTlsProtocols(String[] protocols)
	{
		// Keeps the order; for example, {SSLv3, TLSv1.2, TLSv1.3} yields {TLSv1.2, TLSv1.3}.
		List<String> result = new ArrayList<>();
		for (String protocol : protocols)
		{
			if (protocol.startsWith("TLS"))
				result.add(protocol);
		}

		return result.toArray(new String[result.size()]);
	}

	//*********************************************************************************
	public static ThinServerListener start() throws PssInternalException
	{
		ThinServerListener instance = new ThinServerListener();

		int portNumber;
		String cacheName = "ssl-port";

		try
		{
			SiteConfigParms siteConfigParms = new SiteConfigParms();
			DbServer dbServer = siteConfigParms.getLocalDbServer();
			// A successful read refreshes the cached port. On failure, the last cached port is
			// used and the exception is passed to the cache lookup.
			portNumber = dbServer.getSslPort();
			ListenerCache.getInstance().setParameter(cacheName, portNumber);
		}

		catch (Exception e)
		{
			portNumber = ListenerCache.getInstance().getParameterAsInteger(cacheName, e);
		}

		instance.init(portNumber);

		Thread t = new Thread(instance);
		// A daemon thread, so the listener does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		ThinServerLogger.getLogger().info("1000022", "started", new Object[]{portNumber});	
		m_instance =instance;
		return instance;
	}

	//*********************************************************************************
	public void run()
	{
		// accept() never returns normally, so this loop only comes around again after an
		// exception, and it stops once the socket is closed.
		while (!m_sslServerSocket.isClosed())
		{
			try
			{
				accept();
			}

			catch (Exception e)
			{
				// An exception is logged, and the accept loop starts again while the socket is open.
				ThinServerLogger.getLogger().warning("1000030", "SSL listener failed", null, e);
				try{synchronized (m_dispatch.getTaskPoolMonitor()){m_dispatch.getTaskPoolMonitor().wait(1000);} } catch (InterruptedException ie){}
			}
		}
	}
	
	//*********************************************************************************
	private void accept() throws Exception
	{
		while (true)
		{
			// The count of waiting sockets is checked before every accept. At the limit, the loop
			// waits up to one second on the task-pool monitor, or less if that monitor is
			// notified.
			if (m_dispatch.getNumberOfWaitingSockets() < this.m_maxAcceptedSockets)
			{
				SSLSocket sslsocket = (SSLSocket)m_sslServerSocket.accept();
				m_dispatch.addClient(sslsocket);
			}

			else
			{
				ThinServerLogger.getLogger().warning("1000025", "waiting before accepting the socket",  new Object[]{m_dispatch.getNumberOfWaitingSockets(), this.m_maxAcceptedSockets});
				try{synchronized (m_dispatch.getTaskPoolMonitor()){m_dispatch.getTaskPoolMonitor().wait(1000);} } catch (InterruptedException e){}				
			}
		}
	}

	//*********************************************************************************
	public static boolean isRequired() throws PssInternalException
	{
		// Not required until the PMDB manager is ready. After that it is required only when the
		// local server has SSL enabled, using the cached flag if reading it fails.
		if (!PmdbManager.getInstance().isReady())
			return false;
	
		boolean isSsl;
		String cacheName = "is-ssl";
		try
		{
			SiteConfigParms siteConfigParms = new SiteConfigParms();
			DbServer dbServer = siteConfigParms.getLocalDbServer();
			isSsl = dbServer.getSsl();
		    ListenerCache.getInstance().setParameter(cacheName, isSsl);
		}

		catch (Exception e)
		{
			isSsl = ListenerCache.getInstance().getParameterAsBoolean(cacheName, e);
		}

		if (!isSsl)
			return false;
		
		return true;
	}

	//*********************************************************************************
	public InterfaceThinAuthenticator getAuthenticator()
	{
		return m_authenticator;
	}

	//*********************************************************************************
	public static ThinServerListener getInstance()
	{
		return m_instance;
	}

	//*********************************************************************************
	public static boolean isInitialized()
	{
		if (m_instance ==null)
			return false;

		return true;
	}
}
