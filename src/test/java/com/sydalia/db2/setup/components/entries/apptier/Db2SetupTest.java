/*
 * Drives the DB2 product's setup classes directly. A handler registry finds the DB2 processes by
 * name, and the port syntax entry accepts or rejects the port read from a process's parameters. A
 * storage mapping's installers are planned twice into one Installers list. The process helper
 * builds an install-mode app-tier process for one port, the only parameter the tests vary.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.db2.setup.components.ProductSetupHandlerDb2;
import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.installers.InstallerDb2Storage;
import com.sydalia.db2.setup.components.processes.SetupProcessAppTierDb2;
import com.sydalia.db2.setup.components.processes.SetupProcessFocalDb2;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerProcess;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.product.ProductsSetupHandlers;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;

import java.util.List;

import org.junit.Test;

/**
 * The DB2 product's setup as the framework reaches it: its processes by name, the port syntax
 * entry through the process's parameters, and the installers planned for the storage mapping.
 */
public class Db2SetupTest
{
	private static SetupProcessAppTierDb2 process(String port) throws PssInternalException
	{
		SetupParameters parameters = new SetupParameters();
		parameters.setParameter("setup-mode", FactorySetupMode.INSTALL);
		parameters.setParameter("collector-server-machine-name", "db2host");
		parameters.setParameter("instance-name", "db2inst1.SAMPLE.0");
		parameters.setParameter("db2-port", port);
		SetupProcessAppTierDb2 process = new SetupProcessAppTierDb2();
		// init takes the parameters, so the entries built on this process see the port given here;
		// the second argument is null.
		process.init(parameters, null);
		return process;
	}

	@Test
	public void processesAreFoundByTheirNames() throws Exception
	{
		ProductsSetupHandlers handlers = new ProductsSetupHandlers();
		handlers.addSetupHandler(new ProductSetupHandlerDb2());
		// Lookup by process name works once the DB2 handler is registered, and each name yields
		// its own process class.
		assertTrue(handlers.getSetupProcess("apptier-UD") instanceof SetupProcessAppTierDb2);
		assertTrue(handlers.getSetupProcess("focal-UD") instanceof SetupProcessFocalDb2);
	}

	@Test
	public void portSyntax() throws Exception
	{
		// A numeric port passes without an exception.
		new EntryDb2PortSyntax(process("50000")).execute();
		try
		{
			// db2c is not a number, so the entry must throw PssInternalException, and reaching
			// fail means it passed.
			new EntryDb2PortSyntax(process("db2c")).execute();
			fail("a port that is not a number passed");
		}
		catch (PssInternalException expected)
		{
		}
	}

	/**
	 * The storage script runs once per process, however many storage components ask for it.
	 */
	@Test
	public void storageMappingPlansOneStorageInstaller() throws Exception
	{
		SetupProcessAppTierDb2 process = process("50000");
		ComponentInstallation mapping = new ComponentInstallation(RegisteredProductDb2.TYPE_SYMMETRIC_MAPPING, null);
		Installers installers = new Installers();
		// The second call for the same mapping adds nothing new: Installers ends up with one
		// storage installer, not two.
		installers.addInstallers(RegisteredProductDb2.TYPE_SYMMETRIC_MAPPING.getInstallers(process, mapping));
		installers.addInstallers(RegisteredProductDb2.TYPE_SYMMETRIC_MAPPING.getInstallers(process, mapping));
		List<InstallerProcess> planned = installers.getInstallers();
		assertEquals(1, planned.size());
		assertTrue(planned.get(0) instanceof InstallerDb2Storage);
	}
}
