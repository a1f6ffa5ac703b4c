package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.util.Collection;

/**
 * A table of records kept in memory over a data store: found by primary key or by constraint
 * fields, and written through to the store. The write methods return the number of affected rows.
 */
public abstract class DataRepository implements Configurable {
    /**
     * Reads the records from the data store again.
     */
    public abstract void reload() throws DataRepositoryException;

    /**
     * An empty record of this repository's fields.
     */
    public abstract Record newRecord();

    public abstract Collection<ReadOnlyRecord> getAllDataRecords() throws DataRepositoryException;

    /**
     * @return the held record whose primary key fields equal rec's, or null.
     */
    public abstract ReadOnlyRecord findByPK(ReadOnlyRecord rec) throws DataRepositoryException;

    /**
     * @return the held record whose constraint fields equal rec's, or null.
     */
    public abstract ReadOnlyRecord findByConstraint(ReadOnlyRecord rec) throws DataRepositoryException;

    /**
     * Updates the record, or inserts it when it is not held.
     */
    public abstract void store(Record rec) throws DataRepositoryException;

    public abstract int insert(Record rec) throws DataRepositoryException;

    public abstract int update(Record rec) throws DataRepositoryException;

    public abstract int delete(Record rec) throws DataRepositoryException;

    public abstract int size();

    public abstract void subscribe(TopicMgr topicManager);
}
