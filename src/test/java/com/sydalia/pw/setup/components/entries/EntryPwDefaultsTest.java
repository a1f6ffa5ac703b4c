/*
 * Builds a framework setup process from install parameters and asks single PW entries for their
 * proposed value through getValue. An entry with nothing to propose returns null. The install-pw
 * flag and the DBMS type decide which entries answer, and the user "PW" gives the tablespace
 * names. The last test checks that the product handler's collection for such a process holds
 * several entries, looked up by class.
 */
package com.sydalia.pw.setup.components.entries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;

import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.pw.setup.components.ProductSetupHandlerPw;

import org.junit.Test;

/**
 * The PW framework entries propose their defaults from the process parameters: the Oracle
 * tablespaces only for an Oracle PW, named after the PW user, the SQL Server ones only for SQL
 * Server, and none when PW is not installed.
 */
public class EntryPwDefaultsTest
{
	/**
	 * Each call makes a fresh process, and init must run before any entry is built on it, because
	 * the entries read their defaults from the process parameters. The null second argument to
	 * init is passed as given.
	 */
	private static SetupProcessFramework framework(boolean installPw, String dbmsType) throws Exception
	{
		SetupParameters parameters = new SetupParameters();
		parameters.setParameter("setup-mode", "install");
		parameters.setParameter("install-pw", installPw);
		parameters.setParameter("dbms-type", dbmsType);
		parameters.setParameter("dbms-i3-user", "PW");
		SetupProcessFramework process = new SetupProcessFramework();
		process.init(parameters, null);
		return process;
	}

	@Test
	public void oracleTablespacesAreNamedAfterThePwUserAndSized() throws Exception
	{
		SetupProcessFramework process = framework(true, "oracle");
		// Each name is the user "PW" followed by a fixed suffix, and the temp file name is the
		// temp tablespace name plus ".dbf".
		assertEquals("PW_TAB_LARGE", new EntryPwOracleTablespaceLargeName(process).getValue());
		assertEquals("PW_TAB_STS", new EntryPwOracleTablespaceStsName(process).getValue());
		assertEquals("PW_TEMP", new EntryPwOracleTempTablespaceName(process).getValue());
		assertEquals("PW_TEMP.dbf", new EntryPwOracleTempTablespaceFile(process).getValue());
		assertEquals("1024", new EntryPwOracleTablespaceLargeUniformSize(process).getValue());
		assertEquals("80", new EntryPwOracleTablespaceSmallUniformSize(process).getValue());
		// Only checks that the medium initial size parses as an integer; a NumberFormatException
		// would fail the test.
		Integer.parseInt(new EntryPwOracleTablespaceMediumInitialSize(process).getValue());
		// no SQL Server default on Oracle
		assertNull(new EntryPwSqlServerFileGroups(process).getValue());
	}

	@Test
	public void sqlServerGetsFileGroupAndAuthenticationDefaultsOnly() throws Exception
	{
		SetupProcessFramework process = framework(true, "mssql");
		// On "mssql" the file group and Windows authentication entries propose values, while the
		// oracle entries return null.
		assertEquals("PRIMARY", new EntryPwSqlServerFileGroups(process).getValue());
		assertEquals("false", new EntryPwSqlServerUseWinAuthentication(process).getValue());
		assertNull(new EntryPwOracleTablespaceLargeName(process).getValue());
		assertNull(new EntryPwOracleTempTablespaceFile(process).getValue());
	}

	@Test
	public void nothingIsProposedWhenPwIsNotInstalled() throws Exception
	{
		SetupProcessFramework process = framework(false, "oracle");
		assertNull(new EntryPwOracleTablespaceLargeName(process).getValue());
		// The SQL Server entry is checked on its own "mssql" process with install-pw false, so
		// each DBMS type is tested on a process that matches it.
		assertNull(new EntryPwSqlServerFileGroups(framework(false, "mssql")).getValue());
	}

	@Test
	public void frameworkProcessCollectsEveryTablespaceEntry() throws Exception
	{
		// The handler builds the collection for an oracle process, and each entry is found by
		// class, whatever its position.
		CollectionEntries entries = new ProductSetupHandlerPw().getCollectionEntries(framework(true, "oracle"));
		assertNotNull(entries.getFirstEntryByClass(EntryPwOracleTablespaceStsExtentSize.class));
		assertNotNull(entries.getFirstEntryByClass(EntryPwOracleTempTablespaceFile.class));
		// The SQL Server entries are collected even though the process is for oracle; the earlier
		// tests show that only their proposed values depend on the type.
		assertNotNull(entries.getFirstEntryByClass(EntryPwSqlServerUseWinAuthentication.class));
		assertNotNull(entries.getFirstEntryByClass(EntryPwSqlOnWindows.class));
		assertNotNull(entries.getFirstEntryByClass(EntryPwSupportMatrix.class));
	}
}
