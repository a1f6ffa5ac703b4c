package com.sydalia.shared.util.os;

/**
 * The local operating system from the Java properties alone, for code that cannot load the
 * setup's OS flavours. Uses the same rule as LocalOsDetails.
 */
public class LocalOsDetailsPlain {
	public static String getOsName() {
		return System.getProperty("os.name");
	}

	/**
	 * Any os.name containing "window", in any case, is Windows.
	 */
	public static boolean isWindows() {
		return getOsName().toLowerCase().indexOf("window") != -1;
	}
}
