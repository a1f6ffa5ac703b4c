/*
 * Command-line driver that reads the registry subtree at the given registry path through the
 * chosen database proxy and writes it as XML to an output file. The work is done in the
 * doWorkOnMainJvm override of DriverRunThroughMainLocally, and addValidArguments declares the
 * three options it accepts.
 */
package com.sydalia.infra.cli.drivers.registry;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

public class DriverRegistryGet extends DriverRunThroughMainLocally {

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		DbProxy proxy = getArguments().getProxy();
		String registryPath = getArguments().getArgument("registry-path", true);
		// The output file name is obtained from getOutputFile with "registry" passed in, and the
		// tree read below is printed there.
		String outputFile = getOutputFile("registry");
		Element result = QuickRegistry.getTree(registryPath, proxy);
		XmlPrinter printer = new XmlPrinter(result);
		printer.print(outputFile);
	}
	
	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("output-file");
		getArguments().addValidArgument("registry-path");
	}

}
