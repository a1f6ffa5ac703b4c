package com.sydalia.api.sharedutil.service;

/**
 * A task that runs in its own thread until shutdown is called.
 */
public interface ServiceTask extends Runnable
{
	public void shutdown() throws Exception;
}
