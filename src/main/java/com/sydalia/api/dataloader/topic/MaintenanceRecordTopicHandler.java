package com.sydalia.api.dataloader.topic;

/**
 * Has each step manager send its maintenance record through its flow.
 */
public class MaintenanceRecordTopicHandler extends TopicHandler
{
	public String getTopic()
	{
		return "MaintenanceRecordTopicInterface";
	}

	protected void doFunc(TopicInterface ti, Object obj) throws TopicException
	{
		((MaintenanceRecordTopicInterface) ti).sendMaintenanceRecord();
	}

	public void subscribe(TopicInterface ti)
	{
		if (ti instanceof MaintenanceRecordTopicInterface)
			super.doSub(ti);
	}
}
