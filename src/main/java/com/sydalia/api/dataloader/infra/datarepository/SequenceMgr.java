/*
 * Hands out integer sequence values per table column and touches the database only once per block.
 * getSequence serves values from an in-memory SequenceData block. When the block is unset or used
 * up, allocate reserves the next block by advancing the stored next-free value inside one
 * transaction. rebuildSequence resets that stored value from the column's current maximum. All
 * per-sequence state lives in m_sequences, keyed by the "table.column" name that is also the row
 * key in the sequence table, and every public method is synchronized on the manager.
 */
package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.shared.connectionpool.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Hands out sequence values for table columns. The next free value of each sequence is kept in a
 * sequence table (one row per "table.column" resource); a block of allocation-range values is
 * reserved there at a time and handed out from memory, each value incrementBy above the previous.
 */
public class SequenceMgr {
    protected String m_poolName;
    /**
     * Names of the sequence table and of its next-free and resource-name columns; they are pasted
     * into the SQL text exactly as given.
     */
    protected String m_seqTable;
    protected String m_nextFreeSeqCol;
    protected String m_resourceNameCol;

    /**
     * Copied into each SequenceData when getData first creates it; changing them later leaves
     * existing sequences as they are.
     */
    protected int m_defAllocationRange = 1;
    protected int m_defIncrementBy = 1;
    protected int m_defInitialValue = 1;

    protected HashMap<String, SequenceData> m_sequences = new HashMap<String, SequenceData>();

    public SequenceMgr(String poolName, String seqTable, String nextFreeSeqCol, String resourceNameCol) {
        m_poolName = poolName;
        m_seqTable = seqTable;
        m_nextFreeSeqCol = nextFreeSeqCol;
        m_resourceNameCol = resourceNameCol;
    }

    /**
     * Settings of every sequence that has none of its own.
     */
    public synchronized void setDefaultSettings(int allocationRange, int incrementBy, int initialValue) {
        m_defAllocationRange = allocationRange;
        m_defIncrementBy = incrementBy;
        m_defInitialValue = initialValue;
    }

    public synchronized void setAllocationRange(String table, String column, int allocationRange) {
        getData(table, column).allocationRange = allocationRange;
    }

    public synchronized void setIncrementBy(String table, String column, int incrementBy) {
        getData(table, column).incrementBy = incrementBy;
    }

    public synchronized void setInitialValue(String table, String column, int initialValue) {
        getData(table, column).initialValue = initialValue;
    }

    /**
     * Returns the next value of the current block, reserving a new block first when none is held
     * or next has reached limit. Example with range 10, incrementBy 2, initial 1 and no stored
     * row: allocate sets next 1 and limit 21, so calls return 1, 3, ..., 19, and the eleventh call
     * finds 21 >= 21 and reserves 21 to 41.
     */
    public synchronized int getSequence(String table, String column) throws DataRepositoryException {
        SequenceData data = getData(table, column);
        if (!data.allocated || data.next >= data.limit) {
            allocate(getResourceName(table, column), data);
        }
        int value = data.next;
        data.next += data.incrementBy;
        return value;
    }

    /**
     * Sets the next free value to the column's current maximum plus incrementBy (the initial value
     * on an empty table), dropping the block held in memory.
     */
    public synchronized void rebuildSequence(String table, String column) throws DataRepositoryException {
        SequenceData data = getData(table, column);
        Connection conn = getConnection();
        try {
            int next = data.initialValue;
            PreparedStatement ps = conn.prepareStatement("SELECT MAX(" + column + ") FROM " + table);
            try {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    long max = rs.getLong(1);
                    // MAX over an empty table still yields one row whose value is NULL, so next
                    // stays initialValue; otherwise, for example, max 40 with incrementBy 2 gives
                    // 42.
                    if (!rs.wasNull())
                        next = (int) max + data.incrementBy;
                }
                rs.close();
            }
            finally {
                ps.close();
            }
            storeNextFree(conn, getResourceName(table, column), next, readNextFree(conn, getResourceName(table, column)) != null);
            // Dropping the in-memory block makes the next getSequence reserve from the value just
            // stored, so no value of the old block is handed out again.
            data.allocated = false;
        }
        catch (SQLException ex) {
            throw new DataRepositoryException(ex);
        }
        finally {
            freeConnection(conn);
        }
    }

    /**
     * Reads the stored next-free value (initialValue when the resource has no row), then stores
     * start + allocationRange * incrementBy as the new next-free value and commits, so later
     * allocations begin after the block [start, limit).
     */
    protected void allocate(String resource, SequenceData data) throws DataRepositoryException {
        Connection conn = getConnection();
        boolean autoCommit = true;
        try {
            autoCommit = conn.getAutoCommit();
            // Auto-commit is turned off so the read and the write commit together; the caller's
            // setting is restored in finally.
            conn.setAutoCommit(false);
            Integer nextFree = readNextFree(conn, resource);
            int start = (nextFree == null) ? data.initialValue : nextFree.intValue();
            int limit = start + data.allocationRange * data.incrementBy;
            storeNextFree(conn, resource, limit, nextFree != null);
            conn.commit();
            // data changes only after the commit succeeds, so a failed allocation leaves the old
            // state and the next getSequence call tries again.
            data.next = start;
            data.limit = limit;
            data.allocated = true;
        }
        catch (SQLException ex) {
            try {
                conn.rollback();
            }
            catch (SQLException e) {
                // the allocation failure is the one reported
            }
            throw new DataRepositoryException(ex);
        }
        finally {
            try {
                conn.setAutoCommit(autoCommit);
            }
            catch (SQLException e) {
                // the connection goes back to the pool anyway
            }
            freeConnection(conn);
        }
    }

    /**
     * Returns null when the resource has no row; callers use that both to fall back to
     * initialValue and to choose INSERT over UPDATE.
     */
    protected Integer readNextFree(Connection conn, String resource) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT " + m_nextFreeSeqCol + " FROM " + m_seqTable + " WHERE " + m_resourceNameCol + " = ?");
        try {
            ps.setString(1, resource);
            ResultSet rs = ps.executeQuery();
            Integer res = rs.next() ? Integer.valueOf(rs.getInt(1)) : null;
            rs.close();
            return res;
        }
        finally {
            ps.close();
        }
    }

    protected void storeNextFree(Connection conn, String resource, int nextFree, boolean exists) throws SQLException {
        // Both statements list the value column before the resource column, so the same two
        // parameter bindings below serve either one.
        String sql = exists
            ? "UPDATE " + m_seqTable + " SET " + m_nextFreeSeqCol + " = ? WHERE " + m_resourceNameCol + " = ?"
            : "INSERT INTO " + m_seqTable + " (" + m_nextFreeSeqCol + ", " + m_resourceNameCol + ") VALUES (?, ?)";
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            ps.setInt(1, nextFree);
            ps.setString(2, resource);
            ps.executeUpdate();
        }
        finally {
            ps.close();
        }
    }

    protected Connection getConnection() throws DataRepositoryException {
        try {
            return ConnectionManager.getInstance().getConnection(m_poolName);
        }
        catch (Exception ex) {
            throw new DataRepositoryException(ex);
        }
    }

    protected void freeConnection(Connection conn) {
        try {
            ConnectionManager.getInstance().freeConnection(m_poolName, conn);
        }
        catch (Exception ex) {
            // a connection that cannot be returned is left to the pool
        }
    }

    /**
     * Creates the state lazily with the current defaults, so a sequence's settings are fixed at
     * its first use unless set explicitly.
     */
    protected SequenceData getData(String table, String column) {
        String resource = getResourceName(table, column);
        SequenceData data = m_sequences.get(resource);
        if (data == null) {
            data = new SequenceData(m_defAllocationRange, m_defIncrementBy, m_defInitialValue);
            m_sequences.put(resource, data);
        }
        return data;
    }

    protected String getResourceName(String table, String column) {
        return table + "." + column;
    }

    /**
     * Per-sequence settings plus the current block: values run next, next + incrementBy, ... below
     * limit; allocated is false until the first block is reserved and again after rebuildSequence.
     */
    protected static class SequenceData {
        int allocationRange;
        int incrementBy;
        int initialValue;
        int next;
        int limit;
        boolean allocated = false;

        SequenceData(int allocationRange, int incrementBy, int initialValue) {
            this.allocationRange = allocationRange;
            this.incrementBy = incrementBy;
            this.initialValue = initialValue;
        }
    }
}
