package com.sydalia.api.dataloader.topic;

/**
 * Sends its maintenance record through its step flow.
 */
public interface MaintenanceRecordTopicInterface extends TopicInterface
{
	public void sendMaintenanceRecord() throws TopicException;
}
