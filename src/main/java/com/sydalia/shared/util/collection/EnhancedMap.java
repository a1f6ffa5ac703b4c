/*
 * Renders a wrapped map as comma-separated key=value pairs, following the map's key iteration
 * order.
 */
package com.sydalia.shared.util.collection;

import java.util.Map;

public class EnhancedMap {
	private Map<?, ?> m_map;
	
	public EnhancedMap(Map<?, ?> map) {
		m_map = map;
	}
	
	public String toString() {
		String result = "";
		boolean hackFirst = true;
		for (Object key : m_map.keySet()) {
			Object value = m_map.get(key);
			// The separator goes before every entry except the first, so an empty map yields an
			// empty string.
			if (hackFirst)
				hackFirst = false;
			else
				result += ", ";
			result += key + "=" + value;
		}
		return result;
	}
}
