package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.exception.PssInternalException;

import java.sql.Timestamp;
import java.util.Iterator;

/**
 * Source side of a sync. Rows are soft-deleted through a flag field, which is why the count, read
 * and purge calls distinguish deleted rows. In the JDBC implementation both time bounds are
 * exclusive: getUpdatedRows returns rows strictly newer, and purgeDeleted removes rows strictly
 * older.
 */
public interface SrcDbAccessInterface extends DbAccessInterface
{
    /**
     * get the number of rows in the source.<br>
     * if countDeletes is true, then count also deleted records.<br>
     * if countDeletes is false, then don't count deleted records.
     *
     * @param countDeleted
     *            if true, then count also deleted records, and if false. then
     *            don't count them.
     * @return the amount of rows in the source
     */
    public Integer countAll(boolean countDeleted) throws PssInternalException;

    /**
     * return the max update time in the src.
     *
     * @return the max time of the src in timestamp format
     */
    public Timestamp getSrcMaxUpdateTime() throws PssInternalException;

    /**
     * return all rows in the src table
     *
     * @return all the rows in the src table
     * @throws PssInternalException
     */
    public Iterator<?> getAllRows() throws PssInternalException;

    /**
     * return all the rows updated from the given time.<br>
     * i.e. all the rows that updatedTime is greater from the given time.
     *
     * @param updateFrom
     *            the time from whuch to get rows (not including)
     * @return
     */
    public Iterator<?> getUpdatedRows(Timestamp updateFrom) throws PssInternalException;

    /**
     * purges all rows in the src table whose delete field is 'T' (i.e. the row
     * is deleted) and whose update time is before the given timeFrom,
     * and is same as where query.
     *
     * @param timeFrom
     *            the time until which to purge data
     * @return
     */
    public int purgeDeleted(Timestamp timeFrom) throws PssInternalException;
}
