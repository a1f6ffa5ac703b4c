package com.sydalia.sqlserver.setup.components.types.authentication;

/**
 * Windows (NT) authentication: the collector logs in with the account its service runs under.
 */
public class SqlServerAuthenticationNt extends SqlServerAuthentication
{
	public SqlServerAuthenticationNt()
	{
		super("NT");
	}
}
