package com.sydalia.infra.informer.core;

import com.sydalia.infra.informer.InformerConsts;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;

import java.util.Hashtable;

import org.jdom.Element;

/**
 * Runs named queries from the informer query file. Both methods lock on the class, so only one
 * runs at a time.
 */
public class FailuresDbAccess {
	/**
	 * runDbQuery Run the requested query and return the result
	 * @param queryName
	 * @param parameters
	 * @return
	 * @throws PssInternalException 
	 */
	public static synchronized Element runDbQuery(String queryName, Hashtable<String, String> parameters) throws PssInternalException {
		// Returns the query's response element; failures surface as PssInternalException.
		Element response = 	I3DbQuery.runAndCheck(queryName,
				InformerConsts.QUERIES_FILE, parameters);
		return response;
	}
	
	/**
	 * runDbResultSetQuery Run the requested query and return the result set
	 * @param queryName
	 * @return result set
	 * @throws PssInternalException 
	 */
	public static synchronized I3DbResultSetQuery runDbResultSetQuery(String queryName) throws PssInternalException {	
		// The caller owns the returned result set and must free it, as getFailures does in its
		// finally block.
		return new I3DbResultSetQuery(queryName, InformerConsts.QUERIES_FILE);
	}
	
}
