/*
 * Registers the Sybase setup handler and checks that ProductsSetupHandlers resolves the focal, app
 * tier and replication process names to their process classes. It also runs the Sybase instance
 * name validation entry against an app tier process whose parameters hold the name under test.
 */
package com.sydalia.sybase.setup.components.entries.apptier.sybase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.product.ProductsSetupHandlers;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.ProductSetupHandlerSybase;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.sybase.setup.components.processes.SetupProcessAppTierSybase;
import com.sydalia.sybase.setup.components.processes.SetupProcessApptierReplication;
import com.sydalia.sybase.setup.components.processes.SetupProcessFocalSybase;

import org.junit.Test;

/**
 * The Sybase product's three processes by name, and its instance name rules through the process's
 * parameters.
 */
public class SybaseSetupTest
{
	@Test
	public void processesAreFoundByTheirNames() throws Exception
	{
		ProductsSetupHandlers handlers = new ProductsSetupHandlers();
		handlers.addSetupHandler(new ProductSetupHandlerSybase());
		// Names are a role prefix, a dash and a product or technology code.
		assertTrue(handlers.getSetupProcess("focal-SY") instanceof SetupProcessFocalSybase);
		assertTrue(handlers.getSetupProcess("apptier-SY") instanceof SetupProcessAppTierSybase);
		// The replication name is built from the technology code, so this lookup follows that code
		// if it changes.
		assertTrue(handlers.getSetupProcess("apptier-" + RegisteredProductSybase.TECHNOLOGY_REPLICATION.getCode()) instanceof SetupProcessApptierReplication);
	}

	/**
	 * True when execute returns and false when it throws PssInternalException; other exceptions
	 * fail the test.
	 */
	private static boolean accepts(String instanceName) throws PssInternalException
	{
		SetupParameters parameters = new SetupParameters();
		parameters.setParameter("instance-name", instanceName);
		SetupProcessAppTierSybase process = new SetupProcessAppTierSybase();
		// Init must come first, because the entry reads "instance-name" from the process's
		// parameters.
		process.init(parameters, null);
		try
		{
			new EntrySybaseInstanceNameValidate(process).execute();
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
		// An underscore is accepted in the instance part.
		assertTrue(accepts("SYBHOST\\SYB_PROD"));
		// A colon and two consecutive dots are each rejected.
		assertFalse(accepts("SYBHOST\\SYB:PROD"));
		assertFalse(accepts("SYBHOST\\SYB..PROD"));
	}
}
