/*
 * Loads every limit violation from the GetAll query of in_db_limit_violations.xml into this list,
 * one element per row, and removes them all through the DeleteAll query. Because the class extends
 * LinkedList, the loaded result is itself the list.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.HashMap;
import java.util.LinkedList;

public class DbLimitViolations extends LinkedList<DbLimitViolation> {
	public static final String QUERIES_FILE = "in_db_limit_violations.xml";
	
	public static DbLimitViolations loadAll() throws PssInternalException {
		I3DbQuery query = new I3DbQuery("GetAll", QUERIES_FILE);
		return loadByQuery(query);		
	}
	
	/**
	 * No rows gives an empty list.
	 */
	private static DbLimitViolations loadByQuery(I3DbQuery query) throws PssInternalException {
		DbLimitViolations result = new DbLimitViolations();
		while (query.skipToNextRow()) {
			HashMap<String, String> h = query.getCurrentRowValues();
			result.add(new DbLimitViolation(h, ""));
		}
		return result;	
	}
	
	public static void deleteAll() throws PssInternalException {
		I3DbQuery.runAndCheck("DeleteAll", QUERIES_FILE);
	}
}
