package com.sydalia.pw.setup.components.types.dbtype;

/**
 * Performance warehouse on SQL Server.
 */
public class DbTypeSqlServer extends DbType {
	public DbTypeSqlServer() {
		super("mssql");
	}
}
