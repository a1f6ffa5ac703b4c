/*
 * Loads one server machine, instances 4611 and 4612, four environments with one app tier each, and
 * the links between instances and app tiers into the main server. Then checks SmartLinkCache and
 * AppTier.verifyNewConnectionAllowed against those rows. Each test clears the cache first, so the
 * cache is built from the inserted rows rather than from what another test changed.
 */
package com.sydalia.infra.sitemap.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.InfraException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SmartLink rules of the main server started in this JVM, on the rows a setup would write:
 * Oracle instance 4611 in the two PeopleSoft or Tuxedo environments 4620 and 4630, J2EE instance
 * 4612 in the transaction coloring environment 4640 and the plain environment 4650.
 */
public class SmartLinkRulesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
		// 4611 is linked to app tiers 4621 and 4631, so it sits in both 'TAC' environments; 4612
		// is linked to 4641 and 4651, so it sits in 'SMT' environment 4640 and in 4650, which has
		// no type.
		String[] rows = {
			"PS_INSM_SERVER_MACHINE VALUES(4600,0,'agent46','agent46','T','T',22046,'/tmp/a46','UNIX','Linux','x86_64',8,8,64,'6.18',0,0,0,'F','T','T','F','F',0,'F',NULL,'F',NULL",
			"PS_INCE_INSTANCE VALUES(4611,'orcl46','OR',4600,NULL,'T',NULL,NULL,NULL,20,5,'','','','','T','F'",
			"PS_INCE_INSTANCE VALUES(4612,'j2ee46','JE',4600,NULL,'T',NULL,NULL,NULL,20,5,'','','','','T','F'",
			"PS_INTI_TRANSLATED_ID VALUES(4611,4611,0,'DbInstance'", "PS_INTI_TRANSLATED_ID VALUES(4612,4612,0,'DbInstance'",
			"PS_INEN_ENVIRONMENT VALUES(4620,0,'hr46','TAC',NULL,-1,4620,'F',NULL,NULL,NULL,NULL,NULL,NULL",
			"PS_INEN_ENVIRONMENT VALUES(4630,0,'fin46','TAC',NULL,-1,4630,'F',NULL,NULL,NULL,NULL,NULL,NULL",
			"PS_INEN_ENVIRONMENT VALUES(4640,0,'shop46','SMT',NULL,-1,4640,'F',NULL,NULL,NULL,NULL,NULL,NULL",
			"PS_INEN_ENVIRONMENT VALUES(4650,0,'web46',NULL,NULL,-1,4650,'F',NULL,NULL,NULL,NULL,NULL,NULL",
			"PS_INAP_APP_TIER VALUES(4621,4620,'db','OR','DB',NULL,0,0,0,'F',NULL,NULL",
			"PS_INAP_APP_TIER VALUES(4631,4630,'db','OR','DB',NULL,0,0,0,'F',NULL,NULL",
			"PS_INAP_APP_TIER VALUES(4641,4640,'app','JE','AP',NULL,0,0,0,'F',NULL,NULL",
			"PS_INAP_APP_TIER VALUES(4651,4650,'app','JE','AP',NULL,0,0,0,'F',NULL,NULL",
			"PS_INII_INSTANCE_APPTIER VALUES(4611,4621", "PS_INII_INSTANCE_APPTIER VALUES(4611,4631",
			"PS_INII_INSTANCE_APPTIER VALUES(4612,4641", "PS_INII_INSTANCE_APPTIER VALUES(4612,4651" };
		MainServerTestSupport.insertRows(rows);
		MainThread.setMainThread(true);
	}

	@Test
	public void anInstanceKeepsItsPeopleSoftMarkWhileAnotherSuchEnvironmentHoldsIt() throws Exception
	{
		SmartLinkCache.clearCache();
		SmartLinkCache cache = SmartLinkCache.getInstance();
		// Trace: after leaving 4620, 4611 is still in 4630, so the mark holds; after it also
		// leaves 4630 no 'TAC' environment holds it and the mark goes.
		cache.disconnectInstanceFromEnvironment(4620, 4611);
		assertTrue(cache.isPeopleSoftOrTuxedoInstance(4611));
		cache.disconnectInstanceFromEnvironment(4630, 4611);
		assertFalse(cache.isPeopleSoftOrTuxedoInstance(4611));
	}

	@Test
	public void aRefusedMoveLeavesTheInstanceInItsEnvironment() throws Exception
	{
		SmartLinkCache.clearCache();
		try
		{
			// 4612 is a 'JE' instance in 'SMT' environment 4640 and app tier 4621 belongs to 'TAC'
			// environment 4620, so the check must refuse with error 11114.
			AppTier.verifyNewConnectionAllowed(DbInstance.loadById(4612, true), DbAppTier.loadById(4621, true), DbAppTier.loadById(4651, true), true);
			fail("a transaction coloring instance was let into a PeopleSoft or Tuxedo environment");
		}
		catch (InfraException e)
		{
			assertEquals(11114, e.getErrorNumber());
		}
		// The refusal must leave the links as inserted: 4650 still holds 4612, which is also in
		// 'SMT' environment 4640, so the cache still answers true.
		assertTrue(SmartLinkCache.getInstance().isEnvironmentInstancesConnectedToOtherTransactionColoring(4650));
	}
}
