/*
 * Gives a caller the handler for a key record, and takes the periodic maintenance calls.
 */
package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.Persistentable;

/**
 * Hands out one file handler per key record.
 */
public interface FileHandlerManagerInterface extends Configurable, Persistentable
{
	public FileHandler getFileHandler(Record rec);

	/**
	 * Same lookup, typed as the general OutputHandler, while getFileHandler returns the concrete
	 * FileHandler.
	 */
	public OutputHandler getOutputHandler(Record rec);

	public void doMaintenance(Object obj) throws TopicException;
}
