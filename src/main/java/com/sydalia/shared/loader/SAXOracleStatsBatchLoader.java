package com.sydalia.shared.loader;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.partition.Partition;
import com.sydalia.shared.partition.PartitionHandler;
import com.sydalia.shared.exception.PssInternalException;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;

/**
 * Oracle variant that relies on the driver's own update batching instead of JDBC addBatch.
 */
class SAXOracleStatsBatchLoader extends SAXStatisticsBatchLoaderHandler {

    /**
     * Constructor which calls to the super.
     *
     * @param conn             Connection object.
     * @param commitInterval   The commit interval
     * @param batchSize        The size of the batch
     * @param table            The table to batch load to
     * @param ignoreDups       True if duplicate rows should be ignored (instead of triggering errors)
     * @param ignoreForeign    True if foreign key violations should be ignored (instead of triggering errors)
     * @param jh               The job history object
     * @param poolName         The connection pool name
     * @throws PssInternalException   thrown if an unexpected exception occurs
     * @throws ConnectionPoolException
     */
    public SAXOracleStatsBatchLoader(Connection conn, int commitInterval, int batchSize, Table table,
                                     boolean ignoreDups, boolean ignoreForeign, JobHistory jh, String poolName)
        throws PssInternalException, ConnectionPoolException {
        super(conn, commitInterval, batchSize, table, ignoreDups, ignoreForeign, jh, poolName);
    }

    /**
     * Set the additional column names.  Unused for Oracle.
     * @throws SQLException
     * @throws PssInternalException 
     *
     */
    @Override
    protected void addDbmsAdditionalColumnsNames() throws SQLException, PssInternalException {
    }

    /**
     * Execute the actual insert.
     *
     * @throws SQLException  thrown if a SQL Exception occurs uniquely to this DBMSBulkLoader.
     * @throws PssInternalException 
     */
    @Override
    protected void dbmsBatchUpdate() throws SQLException, PssInternalException {
    	// If the minimum time changed, create the partition before inserting data into it
    	// and register the new partition name and table name in the holder.
    	Partition partition = null;
        // The partition is created before the insert so new rows have a partition to land in. This
        // only happens when the minimum time moved and the loader targets tableName; otherwise
        // rows go straight in.
        if(lii.wasMinTimeChanged() && m_table.getName().equals(tableName)) {	
        	PartitionHandler ph = PartitionHandler.handlerFactory(m_table, ((ConnectionTimestamp)m_conn).getPoolType());
        	// A missing handler or partition is not an error; the insert below still runs.
        	if (ph != null) {
        		partition = ph.createPartition(lii.getInstanceID(), m_conn, currentTime, 
        									   ((StatisticsTable)m_table).getSummaryLevel());
        		if (partition != null) {
        			
        			// Both the partition name and the table name are registered under the table
        			// name, so shared locks cover the new partition and the table itself.
        			partitionLockManagerHolder.addOnePartitionNameForShare(partition.getPartitionName(), m_table.getName());
        			partitionLockManagerHolder.addOnePartitionNameForShare(m_table.getName(), m_table.getName());
        		}
        	}
        }

        // With Oracle update batching set by setDriverBatchParameters, this call queues the row,
        // and the driver sends the queued rows once m_batchSize have built up; dbmsExecuteUpdate
        // flushes a partial batch.
        pstmt.executeUpdate();
    }

    /**
     * Send the actual batch of data.
     *
     * @throws SQLException  Any SQL Exception
     */
    @Override
    protected void dbmsExecuteUpdate() throws SQLException {
        ((OraclePreparedStatement) pstmt).sendBatch();
    }

    /**
     * Perform dbms specific batch parameters.
     *
     * @throws SQLException  thrown if a SQL Exception occurs uniquely to this DBMSBulkLoader.
     */
    @Override
    protected void setDriverBatchParameters() throws SQLException {
        ((OraclePreparedStatement) pstmt).setExecuteBatch(m_batchSize);
    }
}
