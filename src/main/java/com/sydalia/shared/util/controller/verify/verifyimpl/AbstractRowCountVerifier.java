package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The Class AbstractRowCountVerifier.
 */
public abstract class AbstractRowCountVerifier extends AbstractVerifier {

	/** The m_table name. */
	private String m_tableName;
	
	/** The m_pool. */
	private String m_pool;
	
	/** The m_max rows threshold. */
	private long m_maxRowsThreshold;
	
	/** The m_query. */
	private String m_query;
	
	/**
	 * Gets the pool.
	 * 
	 * @return the pool
	 */
	protected String getPool() {
		return m_pool;
	}
	
	/**
	 * Gets the table name.
	 * 
	 * @return the table name
	 */
	protected String getTableName()
	{
		return m_tableName;
	}
	
	/**
	 * Gets the max rows threshold.
	 * 
	 * @return the max rows threshold
	 */
	protected long getMaxRowsThreshold() {
		return m_maxRowsThreshold;
	}
	
	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.controller.verify.AbstractVerifier#init(com.sydalia.api.sharedutil.configuration.Conf)
	 */
	@Override
	public void init(Conf configuration) throws Exception {
		
		super.init(configuration);
		// The name is upper-cased before buildQuery runs, so subclasses see the upper-case form
		// through getTableName.
		m_tableName = configuration.getString("table-name").toUpperCase();
		m_pool = configuration.getString("connection-pool");
		m_maxRowsThreshold = configuration.getLong("max-rows-threshold");
		// The query is built once, after every field is set, so buildQuery may use the getters.
		// Later changes to them are not reflected in the query.
		m_query = buildQuery();
	}
	
	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.controller.verify.AbstractVerifier#doTest(com.sydalia.shared.util.controller.report.RuleStatus, com.sydalia.shared.util.controller.verify.TaskParameters)
	 */
	@Override
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters)
			throws Exception {
		
		ConnectionManager cm = null;
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String errorMsg = null;
	
		status.put("TABLE_NAME", m_tableName);
		
		
		try{
			cm = ConnectionManager.getInstance();
			long rowsCount = 0;
			
				
			con = cm.getConnection(m_pool);
			pstmt = con.prepareStatement(m_query);
		    rs = pstmt.executeQuery();
			// The query must return a row whose first column is the count. If there is no row,
			// getLong throws and the catch below reports failure.
			rs.next();
			rowsCount = rs.getLong(1);
			
			// The threshold is inclusive. With max 1000, a count of 1000 passes and 1001 fails
			// with LOOKUP_ERROR.
			if (rowsCount <= m_maxRowsThreshold)  
			{
				return true;
			}
			else  {
				errorMsg = BuildErrorMsg(rowsCount);
				status.put("LOOKUP_ERROR", errorMsg);
				return false;
			}
		}
		catch(Exception ex)
		{
			errorMsg = "Returned error: " + ex ;
			status.put("LOOKUP_ERROR", ex);
			return false;
		}
		
		finally {
			if (rs != null) {
				try { rs.close(); } catch (Exception e) { }
			}
			if (pstmt != null) {
				try { pstmt.close(); } catch (Exception e) { }
			}
			// The connection goes back to the pool whenever the manager was obtained, including
			// when getConnection failed and con is still null.
			if (cm != null) {
				cm.freeConnection(m_pool,con);
			}
		}
	}

	/**
	 * Builds the query.
	 * 
	 * @return the string
	 */
	protected abstract String buildQuery();
	
	/**
	 * Builds the error message.
	 * 
	 * @param rowsCount the rows count
	 * 
	 * @return the string
	 */
	protected abstract String BuildErrorMsg(long rowsCount);
	
	/**
	 * Builds the status message.
	 * 
	 * @param rowsCount the rows count
	 * 
	 * @return the string
	 */
	protected abstract String BuildStatusMsg(long rowsCount);
	

}
