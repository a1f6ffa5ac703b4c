/*
 * Reports on the running application as a standard MBean and as IVP info messages: version from
 * ADConfig, started flag and start time from ADManager, JVM memory figures, system properties, and
 * the threads of the caller's thread group. Every getter reads live values on each call and
 * nothing is cached. generateIVPMessages returns two messages in order, the version and then the
 * manager status.
 */
package com.sydalia.autodiscovery.manage.jmx;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.engine.ADManager;
import com.sydalia.autodiscovery.ivp.IVPInfoMessage;
import com.sydalia.autodiscovery.ivp.IVPMessage;
import com.sydalia.autodiscovery.ivp.IVPSupportable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class ADManagerData implements ADManagerDataMBean, IVPSupportable {
	public ADManagerData() {
	}

	@Override
	public ArrayList<IVPMessage> generateIVPMessages() {
		ArrayList<IVPMessage> result = new ArrayList<IVPMessage>();
		ivpGetADVersion(result);
		ivpGetManagerStatus(result);
		return result;
	}

	private void ivpGetADVersion(ArrayList<IVPMessage> result) {
		IVPMessage versionMessage = new IVPInfoMessage(
				"AutoDiscovery Version",
				"_none_",
				"Auto-Discovery version. The version is taken from adConfiguration.xml file",
				"TO_STRING_OBJECT_TYPE", ADConfig.getADConfig().getADVersion());
		result.add(versionMessage);
	}

	private void ivpGetManagerStatus(ArrayList<IVPMessage> result) {
		Properties properties = new Properties();
		// Appending "" stores the flag as a String, such as "true".
		properties.put("AD isStarted status", ADManager.getInstance()
				.isADStarted() + "");
		Date startDate = ADManager.getInstance().getStartTime();
		// The value holds the date's text followed by its epoch milliseconds in brackets.
		properties.put("AD Startup time:", startDate + " ("
				+ startDate.getTime() + "ms)");

		IVPMessage ivpMessage = new IVPInfoMessage(
				"AutoDiscovery Manager Status",
				"_none_",
				"Indicates whether AD has been started after all startup task has finished. The startup of AD",
				"DEFAULT_OBJECT_TYPE", properties);
		result.add(ivpMessage);
	}

	@Override
	public String getADVersion() {
		return ADConfig.getADConfig().getADVersion();
	}

	@Override
	public boolean isADStarted() {
		return ADManager.getInstance().isADStarted();
	}

	@Override
	public String getStartTime() {
		String result = "";
		Date startDate = ADManager.getInstance().getStartTime();
		result = "AD Startup time:" + startDate + " (" + startDate.getTime() + "ms)";
		return result;
	}

	@Override
	public String getJVMTotalMemory() {
		// Bytes are divided by 1e6, giving decimal megabytes as a double; 268435456 bytes shows as
		// "268.435456M".
		return "Total JVM Memory: " + (Runtime.getRuntime().totalMemory() / 1e6) + "M";
	}

	@Override
	public String getJVMFreeMemory() {
		return "Total Free Memory: " + (Runtime.getRuntime().freeMemory() / 1e6) + "M";
	}

	@Override
	public Properties getSystemProperties() {
		return System.getProperties();
	}

	@Override
	public ArrayList<String> getADJVMThreadsList() {
		ArrayList<String> rc = new ArrayList<String>();
		try {
			// Only the current thread's group is read, with its subgroups, because
			// enumerate(Thread[]) recurses.
			ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
			int size = threadGroup.activeCount();
			// The array is sized from activeCount, an estimate; threads that end first leave null
			// slots, which the loop skips, and threads started later may be left out.
			Thread vec[] = new Thread[size];
			threadGroup.enumerate(vec);
			for (int i = 0; i < vec.length; i++) {
				Thread t = vec[i];
				if (t != null) {
					rc.add(t.toString());
				}
			}

		} catch (SecurityException e) {
		}
		// After a SecurityException this holds whatever was gathered before it, possibly nothing.
		return rc;
	}
}
