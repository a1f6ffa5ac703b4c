/*
 * Checks a server's credentials by opening a session with its connection properties and then
 * closing it. A host with an i3 listener is turned away by throwing an exception. The session
 * factory comes from the registry configuration when i3 is embedded, and from the configuration
 * file otherwise.
 */
package com.sydalia.autodiscovery.engine.tasks;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.engine.ServerSettings;
import com.sydalia.autodiscovery.shared.session.ConnectionProperties;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.session.SessionFactory;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.topology.Topology;
import com.sydalia.shared.logger.Level;

public class VerifyCredentialsTask extends ADTask {
	ServerSettings m_serverSettings;
	
	public VerifyCredentialsTask(ServerSettings serverSettings) throws ADException {
		super();
		this.m_serverSettings = serverSettings;
	}

	public void run() {
		Session session = null;
		String sessionConfiguration;
		try {

                        /* i3 might exist on the host, in which case credentials will not be checked */
                        if(Topology.getInstance().isHostWithI3Listener(this.m_serverSettings.getHostName()))
                        {
                                // The catch below catches this exception and rewraps it as
                                // 1005161, so the caller sees a failure, not a skipped check.
                                throw new ADException("Host: " + this.m_serverSettings.getHostName() + " has "
                                                      + "i3 listener installed on. Server credentials will not be checked", 1);
                        }
                        

			ConnectionProperties properties=m_serverSettings.getConnectionProperties();
			
			if (ADConfig.getADConfig().isI3Embedded()){
				sessionConfiguration = ADConfig.getADConfig().getSessionConfigurationRegistry();
				SessionFactory factory = SessionFactory.getInstanceByi3RegistryConfig(sessionConfiguration);
				session = factory.getSession(properties);
			}else{
				sessionConfiguration = ADConfig.getADConfig().getSessionConfigurationFile();
				SessionFactory factory = SessionFactory.getInstance(sessionConfiguration);
				session = factory.getSession(properties);	
			}
		} catch (Throwable e) {

			// Every failure, including a failed session open, ends here. The original throwable is
			// logged and kept as the cause.
			Object params[] = {m_serverSettings.getHostName(),m_serverSettings,"exception thrown while executing task"};
			ADLogger.focalLogger.log(Level.SEVERE, "1005161", params, e);
			m_exception = new ADException("1005161", params, 12,e);
		} finally {
			if (session != null) {
				try {
					session.close();
				} catch (Exception e) {
					// A failure to close replaces any exception recorded earlier.
					m_exception = e;
				}
			}
		}
		// The result is the session, already closed, on success, or null when no session was
		// opened.
		m_result = session;
	}

	public String toString() {
		return "VerifyCredentialsTask";
	}
}
