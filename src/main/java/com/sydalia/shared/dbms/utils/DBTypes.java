package com.sydalia.shared.dbms.utils;

/**
 * The database types, each with the code the registry and the connection pools keep for it.
 */
public enum DBTypes
{
	ORACLE("oracle"),
	MSSQL("mssql"),
	DB2("udb"),
	HSQL("hsql");

	private final String m_code;

	private DBTypes(String code)
	{
		m_code = code;
	}

	/**
	 * @return the code of the type, as a pool's type element holds it
	 */
	public String getCode()
	{
		return m_code;
	}

	/**
	 * @param code a type code, in any case; "db2" is taken for DB2 too
	 * @return the type of the code
	 * @throws IllegalArgumentException for a code of no type
	 */
	public static DBTypes getDBType(String code)
	{
		if (code != null)
		{
			String trimmed = code.trim();
			for (DBTypes type : values())
			{
				if (type.m_code.equalsIgnoreCase(trimmed))
					return type;
			}
			if (trimmed.equalsIgnoreCase("db2"))
				return DB2;
		}
		throw new IllegalArgumentException("unknown dbms type (" + code + ")");
	}

	@Override
	public String toString()
	{
		return m_code;
	}
}
