package com.sydalia.infra.update;

/**
 * Derived values: VERSION_FULL is "9.0.1" and VERSION_MINIMUM_900 is "9.0.0". Changing
 * VERSION_PREFIX moves both.
 */
public class UpdateConsts {

	/** Version prefix (<major> . <minor>) */
	public static final String VERSION_PREFIX = "9.0";
	
	/** Version full (<major> . <minor> . <serial>) */
	public static final String VERSION_FULL = VERSION_PREFIX + ".1";

	/** 9.0.0 */
	public static final String VERSION_MINIMUM_900 = VERSION_PREFIX + ".0";
	
	/** minimum version */
	public static final String VERSION_MINIMUM_901 = VERSION_FULL;
	
	/** minimum version */
	public static final String VERSION_MINIMUM_881 = "8.8.1";
}
