/*
 * Runs SQL Server setup entries against an app tier process initialised with hand-built
 * parameters. One test sends instance names through the instance name validation entry, covering
 * host, host\instance and host\instance,port forms and several malformed ones. The other test
 * checks that, under symmetric mapping storage, the storage type entry leaves a preset symmetric
 * db file default unchanged.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessAppTierSqlServer;

import org.junit.Test;

/**
 * The SQL Server tier's instance name validation, run as the collection runs it: the entry reads
 * "instance-name" from its process's parameters.
 */
public class SqlServerSetupTest
{
	/**
	 * True when the entry's execute returns normally and false when it throws
	 * PssInternalException; any other exception escapes and fails the test.
	 */
	private static boolean accepts(String instanceName) throws PssInternalException
	{
		SetupParameters parameters = new SetupParameters();
		parameters.setParameter("instance-name", instanceName);
		SetupProcessAppTierSqlServer process = new SetupProcessAppTierSqlServer();
		// The process must be initialised before the entry is built and run, because the entry
		// reads "instance-name" from this process's parameters.
		process.init(parameters, null);
		try
		{
			new EntrySqlServerInstanceNameValidate(process).execute();
			return true;
		}
		catch (PssInternalException e)
		{
			return false;
		}
	}

	@Test
	public void instanceNameValidation() throws Exception
	{
		assertTrue(accepts("DB01"));
		assertTrue(accepts("DB01\\SALES"));
		// A port may follow a comma.
		assertTrue(accepts("DB01\\SALES,1433"));
		// The instance part here has 16 characters, the longest accepted; the 17-character one
		// below is rejected.
		assertTrue(accepts("DB01\\SIXTEEN_CHARS_XX"));

		// Rejected, in order: an empty instance after the backslash, an empty host, a second
		// backslash, an instance of 17 characters, a port with a letter, an apostrophe, and an
		// empty name.
		assertFalse(accepts("DB01\\"));
		assertFalse(accepts("\\SALES"));
		assertFalse(accepts("DB01\\SALES\\X"));
		assertFalse(accepts("DB01\\SEVENTEEN_CHARS_X"));
		assertFalse(accepts("DB01,14a"));
		assertFalse(accepts("DB01\\SA'LES"));
		assertFalse(accepts(""));
	}

	@Test
	public void symmetricMappingKeepsTheSymmetricDbFileDefault() throws Exception
	{
		SetupParameters parameters = new SetupParameters();
		parameters.setParameter("install-storage-type", RegisteredProductSqlServer.INSTALLATION_SYMMETRIC_MAPPING.getCode());
		SetupProcessAppTierSqlServer process = new SetupProcessAppTierSqlServer();
		process.init(parameters, null);
		EntrySqlServerStorageTypeValidate entry = new EntrySqlServerStorageTypeValidate(process);
		Defaults defaults = new Defaults();
		// The default is seeded before execute runs, so the assertion shows that execute left it
		// as it was rather than clearing or replacing it.
		defaults.setDefaultValue("install-symmetric-db-file", "symmetric.db");
		entry.setDefaults(defaults);
		entry.execute();
		assertEquals("symmetric.db", defaults.getParameterValue("install-symmetric-db-file"));
	}
}
