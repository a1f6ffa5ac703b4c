package com.sydalia.infra.setup.core.types.os.flavors;

import com.sydalia.shared.util.collection.Code;

/**
 * Family of operating systems that share scripts, binaries and path rules. The code is also the
 * name stored in the database and in the "os-flavor" parameter.
 */
public abstract class OsFlavor extends Code {

	protected OsFlavor(String p_code) {
		super(p_code);
	}

	public final String getDbName() {
		return getCode();
	}

	/**
	 * Name of the flavor in package file names, e.g. name_UNIX.zip.
	 */
	public String getPackageName() {
		return getCode();
	}

	/**
	 * Extension of scripts, without the dot.
	 */
	public abstract String getScriptExtension();

	/**
	 * Suffix of executables, with its dot, or empty.
	 */
	public abstract String getBinaryExtension();

	public abstract String getPathSeparator();

	public abstract String getNewLine();

	public abstract String getJarsSeparator();

	public abstract String getScriptComment();

	protected String getResourceTextPrefix() {
		return "IN_OS_FLAVOR_";
	}
}
