/*
 * Creates an inventory report for the calling user and writes it to an output file that ends in
 * .xls, doing the work on the main JVM through the inherited redirection.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.inventory.core.Inventory;
import com.sydalia.shared.exception.PssInternalException;

public class DriverInventory extends DriverRunThroughMainLocally {

	@Override
	protected void addValidArguments() throws PssInternalException
	{
		getArguments().addValidArgument("output-file");
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException
	{
		new Inventory(getUserId()).createReport(getOutputFile("inventory", ".xls", false));
	}

}
