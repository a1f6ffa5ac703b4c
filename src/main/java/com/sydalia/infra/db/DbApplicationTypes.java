/*
 * Loads all application types in one query that takes no parameters, building a DbApplicationType
 * for each row in the order the query returns them.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

/**
 * The application types an environment can be created from.
 */
public class DbApplicationTypes extends LinkedList<DbApplicationType> {
	private final static String QUERIES_FILE = "in_db_application_types.xml";

	public static DbApplicationTypes loadAllSortedByName() throws PssInternalException {
		I3DbQuery query = new I3DbQuery("GetAllApplicationTypesSortedByName", QUERIES_FILE);

		DbApplicationTypes result = new DbApplicationTypes();
		// No rows gives an empty list, not null.
		while (query.skipToNextRow()) {
			result.add(new DbApplicationType(query.getCurrentRowValues(), ""));
		}
		return result;
	}
}
