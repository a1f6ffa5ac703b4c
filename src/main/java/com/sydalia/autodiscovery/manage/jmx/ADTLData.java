/*
 * Reports on the transport session pool singleton: the pool's own status properties, and one
 * property set per pooled session with an added flag saying whether the pool judges that session
 * valid. The same data serves the MBean attributes and the IVP messages. generateIVPMessages emits
 * the pool message first and then one message per session, in the order the pool's collection
 * iterates.
 */
package com.sydalia.autodiscovery.manage.jmx;

import com.sydalia.autodiscovery.ivp.IVPInfoMessage;
import com.sydalia.autodiscovery.ivp.IVPMessage;
import com.sydalia.autodiscovery.ivp.IVPSupportable;
import com.sydalia.autodiscovery.session.ADTransportSession;
import com.sydalia.autodiscovery.session.ADTransportSessionPool;
import com.sydalia.autodiscovery.session.AbstractADTransportSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ADTLData implements ADTLDataMBean, IVPSupportable {
	public ADTLData() {
	}

	@Override
	public ArrayList<IVPMessage> generateIVPMessages() {
		ArrayList<IVPMessage> result = new ArrayList<IVPMessage>();
		ivpGetSessionPoolInfo(result);
		ivpGetSessionsStatus(result);
		return result;
	}

	private void ivpGetSessionPoolInfo(List<IVPMessage> result) {
		Properties properties = getSessionPoolStatus();
		IVPMessage ivpMessage = new IVPInfoMessage("ADTransportSessionPool",
				"_none_",
				"The ADTL session pool holding InfraSessionWrapper sessions",
				"DEFAULT_OBJECT_TYPE", properties);
		result.add(ivpMessage);
	}

	/**
	 * @see com.sydalia.autodiscovery.manage.jmx.ADTLDataMBean#getSessionPoolStatus
	 */
	@Override
	public Properties getSessionPoolStatus() {
		ADTransportSessionPool sessionPool = ADTransportSessionPool
				.getInstance();
		// The pool builds these properties itself; this class only passes them on.
		return sessionPool.ivpGetSessionPoolStatus();
	}

	/**
	 * @see com.sydalia.autodiscovery.manage.jmx.ADTLDataMBean#getSessionsStatus
	 */
	@Override
	public List<Properties> getSessionsStatus() {
		List<Properties> sessionsProperties = new ArrayList<Properties>();
		ADTransportSessionPool sessionPool = ADTransportSessionPool
				.getInstance();
		Collection<ADTransportSession> sessions = sessionPool
				.getPooledSessions();
		Iterator<ADTransportSession> iter = sessions.iterator();
		while (iter.hasNext()) {
			// Every pooled session must be an AbstractADTransportSession, or the cast throws
			// ClassCastException and no list is returned.
			AbstractADTransportSession session = (AbstractADTransportSession) iter
					.next();
			Properties properties = session.getSessionStatus();
			// The validity flag is stored as a Boolean object, not a String.
			properties.put("Is Session Valid", new Boolean(sessionPool
					.isSessionValid(session)));
			sessionsProperties.add(properties);
		}
		return sessionsProperties;
	}

	/**
	 * Public but not part of the MBean interface; it adds one message per session to the caller's
	 * list.
	 */
	public void ivpGetSessionsStatus(List<IVPMessage> result) {
		List<Properties> sessionsProperties = getSessionsStatus();
		Iterator<Properties> iter = sessionsProperties.iterator();
		while (iter.hasNext()) {
			Properties sessionProperties = iter.next();
			// The message name comes from the session's "hostName" property, so host "hostA" gives
			// "ADTLSessionPool.hostA".
			IVPMessage ivpMessage = new IVPInfoMessage(
					"ADTLSessionPool." + sessionProperties.getProperty("hostName"),
					"_none_", "Session status", "DEFAULT_OBJECT_TYPE",
					sessionProperties);
			result.add(ivpMessage);
		}
	}
}
