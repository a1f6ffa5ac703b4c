/*
 * Base for installation codes: subclasses report whether they always connect to an instance, the
 * technology defaults to null and resource text uses no prefix.
 */
package com.sydalia.infra.setup.core.types;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;

public abstract class InstallationCode extends Code {
	
	public static final InstallationCodeFocal FOCAL = new InstallationCodeFocal();
	public abstract boolean isAlwaysConnectedToInstance();

	public InstallationCode(String p_code) {
		super(p_code);
	}
	protected String getResourceTextPrefix() {
		return "";
	}
	public TechnologyCode getTechnologyCode() throws PssInternalException {return null;}
}
