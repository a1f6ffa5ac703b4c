package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

/*
 * Infrastructure DB Users
 *
 * This class represents an ordered list of users
 * 
 * Infrastructure DB MAPPING:
 * ===================
 * in_db_users.xml
 * 
 * VAR USAGE:
 * =============
 * m_users - the list of users
 *
 */

public class DbUsers {

	private static final String QUERIES_FILE = "in_db_users.xml";

	private LinkedList<DbUser> m_users;

	public DbUsers() {
		m_users = new LinkedList<DbUser>();
	}

	public LinkedList<DbUser> getList() {
		return m_users;
	}

	private void add(DbUser user) {
		m_users.add(user);
	}

	public static DbUsers loadAll() throws PssInternalException {

		DbUsers dbUsers = new DbUsers();
		I3DbQuery query = new I3DbQuery("GetUsersAll", QUERIES_FILE);

		while (query.skipToNextRow()) {
			DbUser dbUser = new DbUser(query.getCurrentRowValues());
			dbUsers.add(dbUser);
		}

		return dbUsers;
	}

}
