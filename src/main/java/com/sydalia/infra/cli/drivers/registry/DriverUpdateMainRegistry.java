/*
 * Script driver that reads the registry tree at a given path and writes the same tree back at the
 * directory part of that path, as EnhancedFile reports it. Neither QuickRegistry call is given a
 * proxy.
 */
package com.sydalia.infra.cli.drivers.registry;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.files.EnhancedFile;

import org.jdom.Element;

public class DriverUpdateMainRegistry extends ScriptDriver {

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("registry-path");
	}
	
	@Override
	public void doWork() throws PssInternalException {
		// The current thread is marked as not the main thread before any registry access.
		MainThread.setMainThread(false);
		String registryPath = getArguments().getArgument("registry-path", true);
		Element data = QuickRegistry.getTree(registryPath);
		// The path is replaced only after the read, so getTree uses the full path and setTree uses
		// its directory.
		registryPath = new EnhancedFile(registryPath).getDirectory();
		QuickRegistry.setTree(registryPath, data);
	}

}
