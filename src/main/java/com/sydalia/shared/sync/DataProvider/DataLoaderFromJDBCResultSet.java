/*
 * Converts the current row of a JDBC result set into a clone of the factory row, setting one field
 * per column under the column's name.
 */
package com.sydalia.shared.sync.DataProvider;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class DataLoaderFromJDBCResultSet extends DataLoader {
	public DataLoaderFromJDBCResultSet(DataInterface _factory) {
		super(_factory);
	}
	public DataLoaderFromJDBCResultSet() {
	}	
	public DataInterface toData(Object source) throws SQLException {
		DataInterface ret = null;
		// The cursor must already be on a row; this method does not advance it.
		ResultSet rs = (ResultSet)source;
		ResultSetMetaData rsmd = rs.getMetaData();
		ret =  (DataInterface)factory.clone();
		
		// Column indexes are 1-based, so idx runs from 1 through the column count.
		for (int idx=1; idx <= rsmd.getColumnCount(); idx++) {
			Object columnVal;
			// DATE columns are read as timestamps to keep the time part
			if (rsmd.getColumnType(idx) == Types.DATE)
				columnVal = rs.getTimestamp(idx);
			else
				columnVal = rs.getObject(idx);
			
			ret.setFieldValue( rsmd.getColumnName(idx), columnVal);
		}
		return ret;
	}
}
