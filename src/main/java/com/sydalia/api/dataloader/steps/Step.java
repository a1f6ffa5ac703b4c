package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.TopicInterface;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.util.Collection;

/**
 * One stage of a step flow. doStep takes a record and adds to outputRecords the records the next
 * step gets: the same record, others, or none.
 */
public interface Step extends Configurable, TopicInterface
{
	public void init(Conf conf);

	public StepStatus doStep(Record record, Collection<Record> outputRecords) throws StepException;

	/**
	 * Takes the maintenance record in place of doStep.
	 */
	public StepStatus handleMaintenanceRecord(Record record, Collection<Record> outputRecords) throws StepException;

	/**
	 * Subscribes the step, and whatever it holds, to the topics it implements.
	 */
	public void subscribe(TopicMgr topicManager);

	/**
	 * @return true if the step runs for the instance the configuration record describes.
	 */
	public boolean shouldRun(ReadOnlyRecord configurationRecord);
}
