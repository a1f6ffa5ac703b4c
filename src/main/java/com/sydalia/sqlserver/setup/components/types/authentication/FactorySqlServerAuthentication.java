package com.sydalia.sqlserver.setup.components.types.authentication;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.LinkedList;

public class FactorySqlServerAuthentication
{
	/**
	 * Static and shared by all instances; it stays null until the first constructor fills it.
	 */
	private static ClassesTable<SqlServerAuthentication>	m_authentications	= null;

	/**
	 * Factory of SQL Server authentication types.
	 */
	public FactorySqlServerAuthentication()
	{
		// The table is filled in a local and assigned only when complete, so later constructors
		// skip rebuilding it.
		if (m_authentications == null)
		{
			ClassesTable<SqlServerAuthentication> authentications = new ClassesTable<SqlServerAuthentication>();
			// Keys come from each type's getCode(), so getByName expects those code strings.
			authentications.addClassHandler(new SqlServerAuthenticationNt().getCode(), SqlServerAuthenticationNt.class);
			authentications.addClassHandler(new SqlServerAuthenticationSql().getCode(), SqlServerAuthenticationSql.class);
			m_authentications = authentications;
		}
	}

	/**
	 * Gets authentication by its name.
	 *
	 * @param name - Authentication code.
	 * @return the authentication
	 * @throws PssInternalException the pss internal exception
	 */
	public SqlServerAuthentication getByName(String name) throws PssInternalException
	{
		return m_authentications.getClassInstance(name, true);
	}

	/**
	 * Get a list of the currently supported authentication types.
	 *
	 * @return - List of SqlServerAuthentication objects.
	 * @throws PssInternalException the pss internal exception
	 */
	public LinkedList<SqlServerAuthentication> getAllTypes() throws PssInternalException
	{
		LinkedList<SqlServerAuthentication> types = new LinkedList<SqlServerAuthentication>();

		// Each call returns a new list, in the order getAllHandlers yields them.
		for (Object object : m_authentications.getAllHandlers())
		{
			SqlServerAuthentication osType = (SqlServerAuthentication) object;
			types.add(osType);
		}
		return types;
	}
}
