/*
 * Management interface exposing SessionPoolStatus and SessionsStatus as read-only MBean
 * attributes.
 */
package com.sydalia.autodiscovery.manage.jmx;

import java.util.List;
import java.util.Properties;

public interface ADTLDataMBean {

	public Properties getSessionPoolStatus();

	public List<Properties> getSessionsStatus();

}
