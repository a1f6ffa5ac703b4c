/*
 * Loads the ignores still in force by passing the current time as NOW to one query and building a
 * DbDashboardIgnore for each returned row.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.time.I3Time;

import java.util.LinkedList;

/**
 * A list of dashboard ignores.
 */
public class DbDashboardIgnores extends LinkedList<DbDashboardIgnore> {
	private static final String QUERIES_FILE = "in_db_dashboard_ignores.xml";

	/**
	 * The ignores whose expiration time has not passed yet.
	 */
	public static DbDashboardIgnores loadNotExpired() throws PssInternalException {
		Parameters queryParameters = new Parameters();
		// NOW is converted with DbField.toTime(..., true), exactly as DbDashboardIgnore writes
		// DI_EXPIRE, so the query compares values in one format.
		queryParameters.setParameter("NOW", DbField.toTime(I3Time.getTime(), true));
		I3DbQuery query = new I3DbQuery("GetNotExpired", QUERIES_FILE, queryParameters);

		DbDashboardIgnores result = new DbDashboardIgnores();
		while (query.skipToNextRow()) {
			result.add(new DbDashboardIgnore(query.getCurrentRowValues(), ""));
		}
		return result;
	}
}
