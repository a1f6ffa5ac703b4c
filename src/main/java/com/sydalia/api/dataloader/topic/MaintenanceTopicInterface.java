package com.sydalia.api.dataloader.topic;

/**
 * Periodic housekeeping, such as removing files left behind.
 */
public interface MaintenanceTopicInterface extends TopicInterface
{
	public void doMaintenance(Object obj) throws TopicException;
}
