/*
 * Installation code built on a fixed code string that reports it is always connected to an
 * instance.
 */
package com.sydalia.web.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeWebInstrumentation extends InstallationCode {
	
	public InstallationCodeWebInstrumentation() {
		super("WWINS");
	}
	
	public boolean isAlwaysConnectedToInstance() {
		return true;
	}

}
