/*
 * Unchecked exception for a configuration entry that is missing or wrong. ConfFactory and
 * InstanceFactory throw it, and InstanceFactory passes it on unwrapped when init raises it.
 */
package com.sydalia.api.sharedutil.configuration;

import com.sydalia.api.sharedutil.utilities.ApiRTException;

/**
 * A missing or wrong configuration entry.
 */
public class ConfigurationException extends ApiRTException {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
