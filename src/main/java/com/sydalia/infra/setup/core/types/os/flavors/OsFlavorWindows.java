/*
 * Windows flavor with code WIN: bat scripts, ".exe" executables, backslash paths, "\r\n" line
 * ends, ";" between jars and "rem" comments.
 */
package com.sydalia.infra.setup.core.types.os.flavors;

public class OsFlavorWindows extends OsFlavor {

	public OsFlavorWindows() {
		super("WIN");
	}

	public String getScriptExtension() {
		return "bat";
	}

	public String getBinaryExtension() {
		return ".exe";
	}

	public String getPathSeparator() {
		return "\\";
	}

	public String getNewLine() {
		return "\r\n";
	}

	public String getJarsSeparator() {
		return ";";
	}

	public String getScriptComment() {
		return "rem";
	}
}
