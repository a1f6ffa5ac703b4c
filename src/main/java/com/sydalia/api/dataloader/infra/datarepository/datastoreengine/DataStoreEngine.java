package com.sydalia.api.dataloader.infra.datarepository.datastoreengine;

import com.sydalia.api.dataloader.infra.datarepository.DataRepositoryException;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Configurable;

/**
 * The store behind a DbDataRepository. Loading is a pass: startLoading, getNextLoadedRecord until
 * it returns null, endLoading. The write methods return the number of affected rows.
 */
public interface DataStoreEngine extends Configurable {
    public void startLoading() throws DataRepositoryException;

    /**
     * @return the next stored record, or null at the end of the pass.
     */
    public Record getNextLoadedRecord() throws DataRepositoryException;

    public void endLoading() throws DataRepositoryException;

    public int insert(Record rec) throws DataRepositoryException;

    public int update(Record rec) throws DataRepositoryException;

    public int delete(Record rec) throws DataRepositoryException;

    /**
     * @return the stored record whose byFields equal rec's, or null.
     */
    public Record find(ReadOnlyRecord rec, String[] byFields) throws DataRepositoryException;

    /**
     * Writes out whatever the engine still holds back.
     */
    public void sync() throws DataRepositoryException;
}
