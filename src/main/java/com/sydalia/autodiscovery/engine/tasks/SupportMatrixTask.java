/*
 * Reloads the support matrix tables from a SQL script when the script is newer than the update
 * time stored in the database. The first line of the script is a timestamp, and every later line
 * is run as one SQL statement. All of these run in one transaction, after the metadata row is
 * inserted or updated to the script's timestamp. A failure is logged and kept in m_exception, and
 * the reader, statements and context are closed in the finally block.
 */
package com.sydalia.autodiscovery.engine.tasks;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.supportMatrix.SupportMatrixDAO;
import com.sydalia.autodiscovery.topology.dao.ADDBContext;
import com.sydalia.autodiscovery.topology.dao.AbstractADDAOFactory;
import com.sydalia.shared.logger.Level;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.hibernate.classic.Session;

public class SupportMatrixTask extends ADTask {
	private static final String SUPPORT_MATRIX_FILE="./products/auto-discovery/supportMatrix/supportMatrix.sql";
	public void run() {
		Session session = null;
		ADDBContext context = null;
		Statement statement = null;
		Timestamp fileDate = null;
		Timestamp lastUpdateTime = null;
		PreparedStatement pst = null;
		BufferedReader reader = null;

		try{

			boolean isDatabaseShouldBeCreated = false;

			reader = new BufferedReader(new FileReader(SUPPORT_MATRIX_FILE));
			String line = reader.readLine();
			// Timestamp.valueOf expects yyyy-mm-dd hh:mm:ss[.fffffffff]. A missing or malformed
			// first line throws here, so the task ends in the catch block before the database is
			// touched.
			fileDate = Timestamp.valueOf(line);
			SupportMatrixDAO smd=AbstractADDAOFactory.getInstance().getSupportMatrixDAO();
			lastUpdateTime = smd.getLastUpdateTime();
			if(lastUpdateTime==null){
				isDatabaseShouldBeCreated=true;
			}else{
				long diff=fileDate.getTime()-lastUpdateTime.getTime();
				// The tables are rebuilt only when the file is more than 900 ms newer. A diff of
				// 2000 ms rebuilds them, while a diff of 500 ms, or a file older than the stored
				// time, leaves them as they are.
				if (diff + 100 > 1000) {
					isDatabaseShouldBeCreated=true;
				}
			}

			if(isDatabaseShouldBeCreated){
				context = AbstractADDAOFactory.getInstance().createContext();
				context.beginTransaction();
				session = (Session)context.getSession();
				Connection connection = session.connection();
				statement = connection.createStatement();
				/**
				 * record the file date, then run the support matrix statements from the file in batches
				 */
				String query;
				if(lastUpdateTime==null){
					query = "insert into support_matrix_meta_data values (?)";
				}else{
					query="update support_matrix_meta_data set update_date=?";
				}
				pst=connection.prepareStatement(query);
				pst.setTimestamp(1, fileDate);
				pst.execute();
				long counter=0;

				while ((line = reader.readLine()) != null) {
					counter++;
					statement.addBatch(line);
					// Batches are flushed every 1000 lines. With 2500 statement lines, batches run
					// at 1000 and 2000, and the final executeBatch sends the last 500.
					if (counter % 1000 == 0) {
						statement.executeBatch();
					}
				}
				statement.executeBatch();
				context.commitTransaction();
			}
		} catch (Exception e) {
			ADLogger.focalLogger.log(Level.WARNING, "1006531", e);
			m_exception = new ADException("1006531",null, 19,e);
		}finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {}
			}
			if (pst != null){
				try {
					pst.close();
				} catch (SQLException e) {}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException sqlEx) {}	
			}
			if (context != null)
				context.close();
		}
	}

}
