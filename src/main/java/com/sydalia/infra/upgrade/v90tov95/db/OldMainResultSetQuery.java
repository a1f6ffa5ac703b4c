/*
 * Runs free SQL through I3DbFreeQuery on the "hsql-upgraded" pool; ImportMainTables uses it to
 * read the old license rows.
 */
package com.sydalia.infra.upgrade.v90tov95.db;

import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.exception.PssInternalException;

public class OldMainResultSetQuery extends I3DbFreeQuery {

	public OldMainResultSetQuery(String query) throws PssInternalException {
		super(query);
	}

	@Override
	protected String getPoolName() throws PssInternalException{
		return "hsql-upgraded";
	}
}
