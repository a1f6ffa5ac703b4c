package com.sydalia.sqlserver.setup.components.types.authentication;

/**
 * SQL Server authentication: the collector logs in with "sqlserver-i3-user" and its password.
 */
public class SqlServerAuthenticationSql extends SqlServerAuthentication
{
	public SqlServerAuthenticationSql()
	{
		super("SQL");
	}
}
