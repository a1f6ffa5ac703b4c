/*
 * Tracks which server pulls are in progress in a synchronized set, keyed by server name and the
 * two type flags. It also renames the calling thread to show the pull type, the server and the
 * start or end time. SimpleDateFormat is not thread-safe, so the shared format is used only inside
 * blocks synchronized on it.
 */
package com.sydalia.infra.sts.core.i3fp;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class CurrentPullingServers {
	public final static  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'GMT'Z");

	private static Set<String> m_servers = Collections.<String>synchronizedSet(new HashSet<String>());

	private static String getCode(String name, boolean smartLink, boolean correlation) {
		return name + " " + smartLink + " " + correlation;
	}

	private static String getType(boolean smartLink, boolean correlation) {
		if (correlation) {
			return "SmartLink PW Load";
		}

		if (smartLink) {
			return "SmartLink Data Input";
		}

		return "General PW Load";
	}

	public static boolean register(String name, boolean smartLink, boolean correlation) {

		synchronized (sdf) {
			// Characters 11 to 23 of the formatted date are the HH:mm:ss.SSS time.
			Thread.currentThread().setName(getType(smartLink, correlation) + " - " + name + " STA " + CurrentPullingServers.sdf.format(new Date()).substring(11, 23));
		}
		// A duplicate key returns false, but the thread is renamed either way.
		if (m_servers.add(getCode(name, smartLink, correlation))) {
			return true;
		} else {
			return false;
		}
	}

	public static void deRegister(String name, boolean smartLink, boolean correlation) {
		m_servers.remove(getCode(name, smartLink, correlation));
		synchronized (sdf) {
			Thread.currentThread().setName(getType(smartLink, correlation) + " - " + name + " END " + sdf.format(new Date()).substring(11, 23));
		}
	}

}
