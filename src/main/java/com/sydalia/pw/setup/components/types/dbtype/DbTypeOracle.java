package com.sydalia.pw.setup.components.types.dbtype;

/**
 * Performance warehouse on Oracle.
 */
public class DbTypeOracle extends DbType {
	public DbTypeOracle() {
		super("oracle");
	}
}
