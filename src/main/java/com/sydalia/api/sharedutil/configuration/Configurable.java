package com.sydalia.api.sharedutil.configuration;

/**
 * An object built from a configuration. InstanceFactory calls init with the entry that named the
 * class.
 */
public interface Configurable {
	public void init(Conf configuration) throws Exception;
}
