package com.sydalia.autodiscovery.topology;

import java.util.HashMap;
import java.util.Map;

/**
 * The metadata of the entity properties. The properties that hold several values (server names,
 * IPs, ports, services, listener pids, monitored servers IPs) are sets separated by spaces; any
 * other property holds a single value.
 */
public class EntityPropertiesMetaData {
	public static final String SET_DELIMITER = " ";

	private static final Map<String, EntityPropertyMetaData> m_metaData = new HashMap<String, EntityPropertyMetaData>();

	static {
		String[] setProperties = {Server.SERVER_NAMES, Server.IPS, Instance.PORTS, Instance.SERVICES,
			Instance.LISTENER_PIDS, Instance.I3_MONITORED_SERVERS_IPS};
		for (int i = 0; i < setProperties.length; i++) {
			m_metaData.put(setProperties[i], new EntityPropertyMetaData(setProperties[i],
				EntityPropertyMetaData.PropertyType.SET, SET_DELIMITER));
		}
	}

	public static EntityPropertyMetaData getPropertyMetaData(String propertyName) {
		EntityPropertyMetaData metaData = m_metaData.get(propertyName);
		if (metaData == null) {
			metaData = new EntityPropertyMetaData(propertyName, EntityPropertyMetaData.PropertyType.SINGLE_VALUE, SET_DELIMITER);
		}
		return metaData;
	}
}
