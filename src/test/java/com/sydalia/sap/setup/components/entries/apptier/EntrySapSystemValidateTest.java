/*
 * Tests the system id entry of the app-tier process. A process is initialised from parameters
 * holding the id, the entry is built on it, and execute either returns or throws InfraException.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import static org.junit.Assert.fail;

import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.sap.setup.components.processes.SetupProcessAppTierSap;
import com.sydalia.shared.exception.InfraException;

import org.junit.Test;

/**
 * The SAP app tier takes a system id of exactly three letters or digits from its parameters.
 */
public class EntrySapSystemValidateTest
{
	/**
	 * init must run before the entry is built, since the entry takes the id from the process
	 * parameters.
	 */
	private static EntrySapSystemValidate entry(String sapSystem) throws Exception
	{
		SetupParameters parameters = new SetupParameters();
		parameters.setParameter("setup-mode", "install");
		parameters.setParameter("sap-system", sapSystem);
		SetupProcessAppTierSap process = new SetupProcessAppTierSap();
		process.init(parameters, null);
		return new EntrySapSystemValidate(process);
	}

	/**
	 * fail throws AssertionError, which the InfraException catch does not take, so an accepted id
	 * still fails the test.
	 */
	private static void assertRefused(String sapSystem) throws Exception
	{
		try
		{
			entry(sapSystem).execute();
			fail("system id " + sapSystem + " accepted");
		}
		catch (InfraException e)
		{
			// refused
		}
	}

	@Test
	public void threeLettersOrDigitsAreAccepted() throws Exception
	{
		// A letters-and-digit id and an all-letter id both pass, each on its own process.
		entry("PR1").execute();
		entry("ERP").execute();
	}

	@Test
	public void otherLengthsAndSignsAreRefused() throws Exception
	{
		// Four characters, two characters, a dash and an empty id are each refused, which covers
		// both the length of three and the letter-or-digit rule.
		assertRefused("PRDX");
		assertRefused("PR");
		assertRefused("PR-");
		assertRefused("");
	}
}
