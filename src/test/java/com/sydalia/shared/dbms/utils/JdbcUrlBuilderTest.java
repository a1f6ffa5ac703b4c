/*
 * Checks the URL and driver strings built from separate connection fields for the thin Oracle
 * driver and the jTDS SQL Server driver, and how registry DBMS codes map to driver classes.
 */
package com.sydalia.shared.dbms.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The URLs and drivers PW connects its Oracle or SQL Server database with.
 */
public class JdbcUrlBuilderTest
{
	@Test
	public void oracleUsesTheServiceNameWhenGivenAndTheSidOtherwise()
	{
		// A non-empty service name gives the "//host:port/service" form.
		assertEquals("jdbc:oracle:thin:@//db01:1521/pwsrv",
				JdbcUrlBuilder.getJdbcUrl(DBTypes.ORACLE, "db01", 1521, "PW", null, "pw", null, "pwsrv"));
		// An empty service name falls back to "host:port:SID", here with the SID "PW".
		assertEquals("jdbc:oracle:thin:@db01:1521:PW",
				JdbcUrlBuilder.getJdbcUrl(DBTypes.ORACLE, "db01", 1521, "PW", null, "pw", null, ""));
	}

	@Test
	public void sqlServerTakesTheNamedInstanceAndLeavesTheUserOutWithWindowsAuthentication()
	{
		// "db01\\PW" names instance PW on host db01, which becomes an instance property. User and
		// password are appended because Windows authentication is off.
		assertEquals("jdbc:jtds:sqlserver://db01/master;instance=PW;user=sa;password=secret",
				JdbcUrlBuilder.getSqlJdbcUrl(null, "db01", "master", "db01\\PW", "sa", "secret", false));
		// the host alone is the default instance
		assertEquals("jdbc:jtds:sqlserver://db01/master",
				JdbcUrlBuilder.getSqlJdbcUrl(null, "db01", "master", "db01", "sa", "secret", true));
	}

	@Test
	public void driversFollowTheRegistryDbmsCode()
	{
		assertEquals("oracle.jdbc.OracleDriver", JdbcUrlBuilder.getDriverClassName("oracle"));
		// The code is matched in any case, so "MSSQL" maps to the jTDS driver just as a lower-case
		// code would.
		assertEquals("net.sourceforge.jtds.jdbc.Driver", JdbcUrlBuilder.getDriverClassName("MSSQL"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownDbmsIsRefused()
	{
		JdbcUrlBuilder.getDriverClassName("access");
	}
}
