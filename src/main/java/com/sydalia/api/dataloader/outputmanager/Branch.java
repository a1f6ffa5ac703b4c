package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.transaction.transactionimp.OpenFileDebugable;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.Persistentable;

import java.io.Serializable;
import java.util.Collection;

/**
 * Collects the output records of one key and writes them out when it is ready to commit. The
 * BranchManager drives it: calcCommit, doPrepare and doPostPrepare on every branch, then doCommit
 * on the ready ones, or doRollback on all.
 */
public interface Branch extends Configurable, Persistentable, Serializable, OpenFileDebugable
{
	/**
	 * A new empty branch with this branch's settings.
	 */
	public Branch createNew();

	public void addRecord(Record record);

	/**
	 * Adds outputRec, built from inputRec.
	 */
	public void addRecord(Record inputRec, Record outputRec);

	public Collection<Record> getAllRecords();

	public int getRecordCount();

	public long getLastUpdateTime();

	/**
	 * False for a reloaded branch that had been committed already.
	 */
	public boolean isValid();

	public boolean isReadyToCommit();

	/**
	 * Decides, for the time given as a Long, whether the branch is ready to commit.
	 */
	public boolean isReadyToCommit(Object obj);

	public void calcCommit(Object obj);

	/**
	 * Makes the branch ready to commit at the next prepare.
	 */
	public void forceCommit();

	public void doPrepare() throws TopicException;

	public void doPostPrepare() throws TopicException;

	public void doCommit() throws TopicException;

	public void doRollback() throws TopicException;

	public void doMaintenance(Object obj) throws TopicException;

	public void setFileHandler(FileHandler fileHandler);
}
