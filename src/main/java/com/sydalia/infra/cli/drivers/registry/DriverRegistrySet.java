/*
 * Command-line driver that loads an XML document from an input file and stores it as the registry
 * subtree at the given path through the chosen database proxy, then runs a registry sync for that
 * proxy. The sync object is built only after setTree has returned, so the sync runs after the
 * write.
 */
package com.sydalia.infra.cli.drivers.registry;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlBuilder;

import org.jdom.Element;

public class DriverRegistrySet extends DriverRunThroughMainLocally {

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		DbProxy proxy = getArguments().getProxy();
		String registryPath = getArguments().getArgument("registry-path", true);
		String inputFile = getArguments().getArgument("input-file", true);
		XmlBuilder builder = new XmlBuilder(inputFile);
		Element xml = builder.getRoot();
		QuickRegistry.setTree(registryPath, xml, proxy);
		// RegistrySync is built from the numeric proxy id, not the proxy object, and if setTree
		// throws no sync is attempted.
		RegistrySync sync = new RegistrySync(proxy.getId());
		sync.sync();
	}

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("registry-path");
		getArguments().addValidArgument("input-file");
	}

}
