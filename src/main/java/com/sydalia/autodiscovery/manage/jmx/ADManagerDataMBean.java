/*
 * Management interface that makes ADManagerData a standard MBean: the server exposes its getters
 * and the is-method as read-only attributes.
 */
package com.sydalia.autodiscovery.manage.jmx;

import java.util.ArrayList;
import java.util.Properties;

public interface ADManagerDataMBean {
	public String getADVersion();

	public boolean isADStarted();

	public String getStartTime();

	public String getJVMTotalMemory();

	public String getJVMFreeMemory();

	public Properties getSystemProperties();

	public ArrayList<String> getADJVMThreadsList();
}
