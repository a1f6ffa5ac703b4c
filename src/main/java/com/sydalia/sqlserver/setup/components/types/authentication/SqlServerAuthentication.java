package com.sydalia.sqlserver.setup.components.types.authentication;

import com.sydalia.shared.util.collection.Code;

/**
 * How the collector logs in to a SQL Server instance; the code is the value of the
 * "sqlserver-authentication" parameter.
 */
public abstract class SqlServerAuthentication extends Code
{
	protected SqlServerAuthentication(String code)
	{
		super(code);
	}
}
