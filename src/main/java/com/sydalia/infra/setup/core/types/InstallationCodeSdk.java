package com.sydalia.infra.setup.core.types;

/**
 * Installation code of a component that an SDK plug-in defines; the code is the plug-in's own.
 * SDK collectors monitor one instance each.
 */
public class InstallationCodeSdk extends InstallationCode {

	public InstallationCodeSdk(String p_code) {
		super(p_code);
	}

	@Override
	public boolean isAlwaysConnectedToInstance() {
		return true;
	}
}
