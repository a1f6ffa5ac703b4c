/*
 * A destination access for debugging that touches no database: transaction, cleanup and
 * max-update-time setter calls do nothing, and each data operation only prints a fixed word to
 * standard output and reports a count of 1. The table config is stored by the constructor, and the
 * answers do not depend on it.
 */
package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.Config.TableConfig;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.sql.Timestamp;

/**
 * a dummy dst db access that just prints the things to do to the db and dont do it! for debugging
 *
 */
public class PrintDstDbAccess implements DstDbAccessInterface
{

    TableConfig tc;

    public PrintDstDbAccess(TableConfig _tc)
    {
        tc = _tc;
    }

    /**
     * dummy = ignore the src node
     */
    public boolean isValid(){return true;};

    public void openTransaction() throws PssInternalException{}
    public void commitTransaction() throws PssInternalException{}
    public void cancelTransaction() throws PssInternalException{}

    public void cleanup() throws PssInternalException{}

    /**
     * Returns time 0 in milliseconds since the epoch, the earliest Timestamp, as if the
     * destination held nothing newer.
     */
    public Timestamp getDstMaxUpdateTime() throws PssInternalException
    {
        return new Timestamp(0);
    }
    /**
     * ignore it
     */
    public void setDstMaxUpdateTime(Timestamp ts)
    {
    }


    /**
     * The data argument is not read; the 1 is a fixed affected-row count, as in update, delete and
     * deleteAll.
     */
    public int insert(DataInterface data) throws PssInternalException {
        System.out.println("Insert \r\n");
        return 1;
    }

    public int update(DataInterface data) throws PssInternalException {
        System.out.println("Update \r\n");
        return 1;
    }

    public int delete(DataInterface data) throws PssInternalException {
        System.out.println("delete \r\n");
        return 1;
    }

    public int deleteAll() throws PssInternalException
    {
        System.out.println("delete all \r\n");
        return 1;
    }

    /**
     * includeDeleted is not read, so both variants report 1.
     */
    public Integer countAll(boolean includeDeleted) throws PssInternalException
    {
        System.out.println("count all \r\n");
        return new Integer(1);
    }

    public boolean setDependencies(TaskParameters taskParameters) 
    {
        return false;
    }

}
