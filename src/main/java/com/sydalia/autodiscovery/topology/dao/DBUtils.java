package com.sydalia.autodiscovery.topology.dao;

/**
 * Helpers for query parameters.
 */
public class DBUtils {
	/**
	 * An "in (:list)" parameter must hold at least one value, so an empty or null array becomes
	 * one empty string, which matches no stored name or address.
	 */
	public static String[] convertArrayToQueryArray(String[] values) {
		if (values == null || values.length == 0) {
			return new String[] {""};
		}
		return values;
	}
}
