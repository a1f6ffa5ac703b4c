/*
 * Picks the EncryptionHandler for a stored string from its first 13 characters: the shared prefix
 * plus a two-character tag. The lookup table is built on the first construction and kept in a
 * static field that later instances share.
 */
package com.sydalia.infra.encryption.handlers;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

public class FactoryEncryptionHandler
{
	public	static	final	String	ENCRYPTION_PREFIX = "_EncryptI3_";

	private	static	ClassesTable<EncryptionHandler>	m_handlers = null;

	public	FactoryEncryptionHandler
	(
	)
	{
		if (m_handlers == null)
		{
			m_handlers = createHandlersTable();
		}

		return;
	}

	private ClassesTable<EncryptionHandler>  createHandlersTable
	(
	)
	{
		ClassesTable<EncryptionHandler> table = new ClassesTable<EncryptionHandler>();

		//--- handlers
		table.addDefaultHandler(EncryptionHandlerI3Internal.class);

		table.addClassHandler(ENCRYPTION_PREFIX+EncryptionHandlerI3Internal.PREFIX,	EncryptionHandlerI3Internal.class);
		table.addClassHandler(ENCRYPTION_PREFIX+EncryptionHandlerAesBuiltin.PREFIX,	EncryptionHandlerAesBuiltin.class);
		table.addClassHandler(ENCRYPTION_PREFIX+EncryptionHandlerAesKey.PREFIX,		EncryptionHandlerAesKey.class);
				
		return table;
	}

/**
 * @throws   PssInternalException
 */
	public EncryptionHandler  produceHandler
	(
		String 		data
	)
	throws PssInternalException
	{
		//--- extract handler prefix
		String prefix = "";

		// Example: ENCRYPTION_PREFIX + "A_3_ab" yields ENCRYPTION_PREFIX + "A_". A string shorter
		// than 13 characters is looked up with the empty prefix.
		int prefixLen = ENCRYPTION_PREFIX.length() + 2;
		if (data.length() >= prefixLen)
		{
			prefix = data.substring(0,prefixLen);
		}
		return m_handlers.getClassInstance(prefix, true);
	}
}
