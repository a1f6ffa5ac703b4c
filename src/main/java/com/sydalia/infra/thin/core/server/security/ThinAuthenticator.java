package com.sydalia.infra.thin.core.server.security;

import com.sydalia.infra.db.DbUserAuthenticate;
import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

/**
 * The authentication tokens of the trial users. A trial package carries its user's token and each
 * package it sends repeats it; the token must equal the one kept for that user in the infra DB
 * (DbUserAuthenticate). Tokens read from the DB are kept in memory.
 */
public class ThinAuthenticator {
	private static volatile ThinAuthenticator m_instance;

	private HashMap<String, String> m_users;

	private ThinAuthenticator() {
		m_users = new HashMap<String, String>();
	}

	/**
	 * Replaces any existing instance, so the tokens are read from the DB again. getInstance
	 * returns null until this has run.
	 */
	public static void initOnlyOnce() {
		m_instance = new ThinAuthenticator();
	}

	public static ThinAuthenticator getInstance() {
		return m_instance;
	}

	/**
	 * Throws unless the user exists and the token is the user's token.
	 */
	public synchronized void authenticate(String user, String clearAuthentication) throws PssInternalException {
		String authentication = m_users.get(user);
		if (authentication == null) {
			authentication = load(user);
		}

		if (authentication == null || !authentication.equals(clearAuthentication)) {
			throw new InfraException(null, "authentication failed for user " + user);
		}
	}

	private String load(String user) {
		String authentication;
		try {
			authentication = new DbUserAuthenticate(user, false).getAuthentication();
		}
		catch (PssInternalException e) {
			// An unknown user is refused like a wrong token; the cause is only logged.
			ThinServerLogger.getLogger().fine("no authentication for user " + user, e);
			return null;
		}

		if (authentication != null) {
			m_users.put(user, authentication);
		}
		return authentication;
	}

	/**
	 * Called once the token is stored in the DB, so the user's first package is accepted at once.
	 */
	public synchronized void addUser(String user, String clearAuthentication) {
		m_users.put(user, clearAuthentication);
	}

	public synchronized void delete(String user) {
		m_users.remove(user);
	}
}
