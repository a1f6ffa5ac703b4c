/*
 * Destination access that gathers inserts into one JDBC batch on a pooled connection with
 * auto-commit off and flushes it in chunks. openTransaction must come first: it gets the
 * connection and sets the chunk size. insert prepares the statement on its first call, then binds
 * and queues each row. commitTransaction runs what is left, commits, and releases the statement
 * and connection through cleanup. The connection, manager and helper methods come from the parent
 * JDBC destination access.
 */
package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.sync.Config.TableConfig;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DstJDBCBatchDbAccess extends DstJDBCDbAccess {
	private PreparedStatement m_batchInsertStatement = null;
    private String m_insertStatementSql = null;
    /**
     * Default chunk size, kept when the node config gives 0 or no numeric limit.
     */
    private int m_commitRowsLimit=1000;
    private int m_commitRowsCounter;
    private static Logger logger = LogService.loadLogger("com.sydalia.shared.sync", null, "IN", "INBA", null, null, false, "infra.sync");
    public DstJDBCBatchDbAccess(TableConfig _tc) throws PssInternalException {
		super(_tc);
	}

    // overrides
    public void openTransaction() throws PssInternalException {
        // A second open without commit or cleanup is refused, since the connection and batch
        // belong to one transaction.
        if (dst != null)
            throw new InfraException(null, "Can't open transaction (Opened transaction already exists)");
        if (m_batchInsertStatement != null)
            throw new InfraException(null, "Can't open transaction (Batch DML insert is already in progress)");

        try {
            dst = cm.getConnection(tc.getDstNode().getConnectionPool());
            dstReadOnly = dst.isReadOnly();
            dstAutoCommit = false;
            dst.setAutoCommit(false);
            // A configured value of 0 keeps the current limit.
            if(tc.getDstNode().getCommitRowsLimit()!=0)
            	m_commitRowsLimit=tc.getDstNode().getCommitRowsLimit();
            m_commitRowsCounter=m_commitRowsLimit;
        } catch (SQLException e) {
            throw new InfraException(e, "sync error");
        } catch (ConnectionPoolException e) {
            throw new InfraException(e, "sync error");
        }
    }


    public int insert(DataInterface data) throws PssInternalException {
        try {
            // The SQL is built and prepared once per transaction from the config, then reused for
            // every row; cleanup and errors reset it to null.
            if (m_batchInsertStatement == null) { // create batch DML statement
                m_insertStatementSql = new StringBuilder("insert into ").append(tc.getDstNode().getTableName()).append("(")
                		  .append(printList(tc.getColumnsNode().getDstIter())).append(") ")
                		  /* insert through select, so a row whose key already exists is skipped */
              			  .append("select ")
              			  .append(printQuestionsList(data.getFieldsValues(  tc.getColumnsNode().getSourceIter()).iterator() )) 
              			  .append(" from (select max(1) as c1 from ").append(tc.getDstNode().getTableName()).append(" where 0=1) ")
              			  .append(tc.getDstNode().getTableName()).append(" where not exists (select 1 from ").append(tc.getDstNode().getTableName())
              			  .append(" where ")
              			  .append(printWhereListAndQuestion( tc.getPKNode().getDstIter(), data.getFieldsValues(  tc.getPKNode().getSourceIter()).iterator() ))
              			  .append(")")
                          .toString();
                logger.fine("performing insert: " + m_insertStatementSql);
                m_batchInsertStatement = dst.prepareStatement(m_insertStatementSql);
            }
            // Binds the configured column values, then the key values, in the same order in which
            // those two lists were used to build the statement.
            bindParams(m_batchInsertStatement,
            		  data.getFieldsValues(  tc.getColumnsNode().getSourceIter()).iterator(),
            		  data.getFieldsValues(  tc.getPKNode().getSourceIter()).iterator() );
           m_batchInsertStatement.addBatch();
           // With a limit of 1000, the counter falls from 1000 to 0 over the first 1000 rows; the
           // 1001st row is queued, then the batch of 1001 rows is executed and committed and the
           // counter returns to 1000.
           if(m_commitRowsCounter>0)
        	   m_commitRowsCounter--;
            else if (m_batchInsertStatement != null){
            	m_batchInsertStatement.executeBatch();            	
            	dst.commit();
            	m_commitRowsCounter=m_commitRowsLimit;
            	}
            return 1;
        } catch (SQLException ex) {
			// The statement is dropped so the next insert prepares a fresh one.
			if (m_batchInsertStatement != null) {
				closeStmt(m_batchInsertStatement);
				m_batchInsertStatement = null;
			}

			throw new InfraException(ex, "sync error");
        }
    }

    public void commitTransaction() throws PssInternalException {
        if (dst == null)
            throw new InfraException(null, "Can't commit transaction (There is no opened transaction)");

        try {       	
			if (m_batchInsertStatement != null) {
				m_batchInsertStatement.executeBatch();
				m_batchInsertStatement.close();
			}
			// Commit follows the final executeBatch so the last partial chunk is saved too.
			dst.commit();
            cleanup();
            
        } catch (SQLException e) {
			if (m_batchInsertStatement != null) {
				closeStmt(m_batchInsertStatement);
				m_batchInsertStatement = null;
			}
			throw new InfraException(e, "sync error");            
        }
    }
 
    public void cleanup() throws PssInternalException {
        try {
			if (m_batchInsertStatement != null) { m_batchInsertStatement.close(); m_batchInsertStatement = null; }

            // Frees the connection only when both the manager and the connection exist, then nulls
            // it so a later openTransaction is allowed.
            if (cm != null && dst != null) {
            	dst.setAutoCommit(false);
                cm.freeConnection(tc.getDstNode().getConnectionPool(), dst);
                dst = null;
            }

        } catch (SQLException e) {
			if (m_batchInsertStatement != null) {
				closeStmt(m_batchInsertStatement);
				m_batchInsertStatement = null;
			}

			throw new InfraException(e, "sync error");            
        }
    }

}
