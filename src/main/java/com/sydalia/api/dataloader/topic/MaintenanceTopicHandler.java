/*
 * Handler for the maintenance topic: it keeps only MaintenanceTopicInterface subscribers and
 * passes the activation parameter unchanged to each one's doMaintenance.
 */
package com.sydalia.api.dataloader.topic;

/**
 * Runs each subscriber's housekeeping.
 */
public class MaintenanceTopicHandler extends TopicHandler
{
	public String getTopic()
	{
		return "MaintenanceTopicInterface";
	}

	protected void doFunc(TopicInterface ti, Object obj) throws TopicException
	{
		((MaintenanceTopicInterface) ti).doMaintenance(obj);
	}

	public void subscribe(TopicInterface ti)
	{
		if (ti instanceof MaintenanceTopicInterface)
			super.doSub(ti);
	}
}
