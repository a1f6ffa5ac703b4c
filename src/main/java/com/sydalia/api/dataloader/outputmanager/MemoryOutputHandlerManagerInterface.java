/*
 * Hands out memory handlers by key record; unlike FileHandlerManagerInterface, readers take output
 * through getAvailableCommittedRecords instead of from files.
 */
package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.Persistentable;

import java.util.Collection;
import java.util.Map;

/**
 * Hands out one memory output handler per key record and collects what they committed.
 */
public interface MemoryOutputHandlerManagerInterface extends Configurable, Persistentable
{
	public OutputHandler getMemoryOutputHandler(Record rec);

	public OutputHandler getOutputHandler(Record rec);

	public Collection<Record> getAvailableCommittedRecords();

	/**
	 * Keyed by Record, so lookups depend on how Record defines equals and hashCode.
	 */
	public Map<Record, MemoryOutputHandler> getOutputHandlerHolder();

	public void doMaintenance(Object obj) throws TopicException;
}
