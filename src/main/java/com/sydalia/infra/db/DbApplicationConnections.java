/*
 * Runs one query for the template connections of an application type and returns them as a list,
 * with one DbApplicationConnection per row.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

/**
 * The template connections of an application type.
 */
public class DbApplicationConnections extends LinkedList<DbApplicationConnection> {
	private final static String QUERIES_FILE = "in_db_application_connections.xml";

	public static DbApplicationConnections loadByType(DbApplicationType applicationType) throws PssInternalException {
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(DbApplicationConnection.APPLICATION_TYPE, applicationType.getId());
		I3DbQuery query = new I3DbQuery("GetApplicationConnectionsByType", QUERIES_FILE, queryParameters);

		DbApplicationConnections result = new DbApplicationConnections();
		// Each row is handed over whole with an empty prefix and yields its own key; a type with
		// no connections gives an empty list.
		while (query.skipToNextRow()) {
			result.add(new DbApplicationConnection(query.getCurrentRowValues(), ""));
		}
		return result;
	}
}
