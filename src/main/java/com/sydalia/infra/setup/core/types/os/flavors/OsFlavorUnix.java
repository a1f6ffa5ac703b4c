/*
 * Unix rules: sh scripts, no executable suffix, "/" paths, "\n" line ends, ":" between jars and
 * "#" comments. The protected constructor lets OsFlavorOther reuse these rules under another code.
 */
package com.sydalia.infra.setup.core.types.os.flavors;

public class OsFlavorUnix extends OsFlavor {

	public OsFlavorUnix() {
		super("UNIX");
	}

	protected OsFlavorUnix(String p_code) {
		super(p_code);
	}

	public String getScriptExtension() {
		return "sh";
	}

	public String getBinaryExtension() {
		return "";
	}

	public String getPathSeparator() {
		return "/";
	}

	public String getNewLine() {
		return "\n";
	}

	public String getJarsSeparator() {
		return ":";
	}

	public String getScriptComment() {
		return "#";
	}
}
