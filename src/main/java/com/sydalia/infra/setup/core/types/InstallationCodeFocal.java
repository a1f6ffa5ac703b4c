package com.sydalia.infra.setup.core.types;

/**
 * The focal installation of a product (code FP). It serves the whole proxy, not one instance.
 */
public class InstallationCodeFocal extends InstallationCode {

	public InstallationCodeFocal() {
		super("FP");
	}

	@Override
	public boolean isAlwaysConnectedToInstance() {
		return false;
	}
}
