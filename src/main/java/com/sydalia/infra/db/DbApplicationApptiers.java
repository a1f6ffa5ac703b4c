/*
 * Runs one query for the template tiers of an application type and builds a list with one
 * DbApplicationApptier per returned row, in the order the query yields them.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

/**
 * The template tiers of an application type.
 */
public class DbApplicationApptiers extends LinkedList<DbApplicationApptier> {
	private final static String QUERIES_FILE = "in_db_application_apptiers.xml";

	/**
	 * The templates of the type in their order.
	 */
	public static DbApplicationApptiers loadByTypeSorted(DbApplicationType applicationType) throws PssInternalException {
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(DbApplicationApptier.APPLICATION_TYPE, applicationType.getId());
		I3DbQuery query = new I3DbQuery("GetApplicationApptiersByTypeSorted", QUERIES_FILE, queryParameters);

		DbApplicationApptiers result = new DbApplicationApptiers();
		// Each row is handed over whole with an empty prefix; a type with no templates gives an
		// empty list rather than null.
		while (query.skipToNextRow()) {
			result.add(new DbApplicationApptier(query.getCurrentRowValues(), ""));
		}
		return result;
	}
}
