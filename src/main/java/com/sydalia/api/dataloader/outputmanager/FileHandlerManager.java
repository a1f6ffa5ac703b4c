/*
 * Keeps one file handler for each distinct key record, under the configured comparator, creating
 * each handler from a configured prototype on first request. getOutputHandler and getFileHandler
 * both go through this lazy lookup. Maintenance is delegated to the prototype's fileCleanUp rather
 * than to the handlers. setPersistent takes over the comparator, prototype and handler map of the
 * manager held by a persistent object, so both managers then refer to the same map.
 */
package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.record.recordcomparator.RecordComparator;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.TreeMap;

public class FileHandlerManager implements FileHandlerManagerInterface
{
	protected transient RecordComparator comperator;
	protected transient FileHandler fileHandler;
	protected transient TreeMap<Record,FileHandler> fileHandlerHolder;

	public void init(Conf configuration) throws Exception
	{
		comperator = (RecordComparator) InstanceFactory.newInstance(configuration.getConf("comparator"));	
		fileHandler = (FileHandler) InstanceFactory.newInstance(configuration.getConf("output-manager"));
		// Key records that compare as 0 share one handler.
		fileHandlerHolder =  new TreeMap<Record,FileHandler>(comperator);
	}

	public FileHandler getFileHandler(Record rec)
	{
		FileHandler result = fileHandlerHolder.get(rec);
		if (result == null)
		{
			// New handlers come from the prototype's createNew, not from a constructor.
			result = fileHandler.createNew();
			fileHandlerHolder.put(rec, result);
		}
		return result;
	}

	public void doMaintenance(Object obj) throws TopicException {
		fileHandler.fileCleanUp(obj);
	}

	public OutputHandler getOutputHandler(Record rec)
	{
		return getFileHandler(rec);
	}

	/**
	 * True once a handler map exists, after init or setPersistent.
	 */
	public boolean isPersistent() {
		if(fileHandlerHolder!=null)
			return true;
		return false;
	}

	public void setPersistent(Object obj)
	{
		FileHandlerManager fileHandlerManager = (FileHandlerManager) ((PersistentObject) obj).getOutputHandlerMgr();
		comperator = fileHandlerManager.comperator;
		fileHandler = fileHandlerManager.fileHandler;
		// The map reference itself is taken, so changes through either manager show up in both.
		fileHandlerHolder = fileHandlerManager.fileHandlerHolder;
	}
}
