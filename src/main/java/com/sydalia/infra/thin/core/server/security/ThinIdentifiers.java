/*
 * Validates header values and maps between user names and application names, where an application
 * name is the result of passing the user name through getSecured. User lookups load all users and
 * compare names after this mapping, so a user found by isSimilar may not equal the given name
 * exactly.
 */
package com.sydalia.infra.thin.core.server.security;

import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUsers;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class ThinIdentifiers {
	
	/**
	 * Rejects a value containing a single quote, an ampersand or a semicolon. A null value throws
	 * NullPointerException.
	 */
	public static void validate(String name, String value) throws PssInternalException {
		if (
				value.contains("'") ||
				value.contains("&") ||
				value.contains(";")
				) {
			throw new InfraException(null, "invalid value for header " + name + 
					" value (" + value + ")"); 
		}
	}

	public static String getApplicationName(String userName) {
		return getSecured(userName);
	}

	/**
	 * Returns the first user, in load order, whose mapped name equals the mapped application name.
	 * It throws when no user matches.
	 */
	public static String getUserName(String applicationName) throws PssInternalException {
		for (DbUser dbUser : DbUsers.loadAll().getList()) {
			if (isSimilar(applicationName, dbUser.getName())) {
				return dbUser.getName();
			}
		}
		
		throw new InfraException(null, "unable to find user for application " + applicationName);		
	}

	/**
	 * Throws error 23041, with the name as parameter, when an existing user maps to the same name,
	 * so two users can never share an application name.
	 */
	public static void validateNotExist(String userName) throws PssInternalException {
		for (DbUser dbUser : DbUsers.loadAll().getList()) {
			if (isSimilar(userName, dbUser.getName())) {
				InfraException e = new InfraException(23041, "already exists");
				e.setParameter("name", userName);
				throw e;
			}
		}
	}

	private static boolean isSimilar(String name1, String name2) throws PssInternalException {
		String secure1 = getSecured(name1);
		String secure2 = getSecured(name2);
		
		if (secure1.equals(secure2)) {
			return true;
		}
		
		return false;
	}

	/**
	 * Applies EnhancedString.replaceAll twice, first for "." and then for "@", each replaced by
	 * "_".
	 */
	private static String getSecured(String sourceString) {
		String secured = sourceString;
		secured = new EnhancedString(secured).replaceAll(".", "_");
		secured = new EnhancedString(secured).replaceAll("@", "_");
		
		return secured;
	}
}
