package com.sydalia.api.sharedutil.configuration;

/**
 * Names shared by every configuration entry.
 */
public interface ConfKeys {
	/**
	 * The attribute that names the class InstanceFactory creates for an entry.
	 */
	public static final String ATT_CLASS = "class";
}
