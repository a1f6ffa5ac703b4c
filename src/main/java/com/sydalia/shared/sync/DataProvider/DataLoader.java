package com.sydalia.shared.sync.DataProvider;

import java.sql.SQLException;

/**
 * Some data source (XML RowSet, JDBC ResultSet, binary stream, etc.) use this
 * class for converting data to DataInterface objects (cloned from the factory,
 * SimpleData by default). Usage example of XML RowSet to SimpleData:
 * DataLoader fieldsloader = new DataLoaderFromXMLRowSet(new SimpleData());
 * 
 */
public abstract class DataLoader {

	/**
	 * Prototype row: each toData call clones it rather than filling it directly.
	 */
	DataInterface factory = null;

	public DataLoader(DataInterface _factory) {
		factory = _factory;
	}

	public DataLoader() {
		this(new SimpleData());
	}

	public abstract DataInterface toData(Object source) throws SQLException;

}
