package com.sydalia.pw.setup.components.types.dbtype;

import com.sydalia.shared.util.collection.Code;

/**
 * DBMS of the performance warehouse. The code is the value of the "dbms-type" parameter and of
 * the registry key products/pw/focalpoint/database/dbms.
 */
public abstract class DbType extends Code {
	protected DbType(String code) {
		super(code);
	}

	@Override
	protected String getResourceTextPrefix() {
		return "PW_DB_TYPE_";
	}
}
