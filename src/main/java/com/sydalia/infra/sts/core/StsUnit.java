package com.sydalia.infra.sts.core;

import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderInternal;
import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderType;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.sts.StsEntryProperties;
import com.sydalia.shared.util.sts.StsLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

/**
 * 
 * The Snapshot Table Service (STS) unit. A unit entity is identified by a unique
 * ID, the unit ID, and contains meta data regarding additional STS unit data. The
 * unit data includes the table name, partition time, entity ID and the unit columns
 * names. Additionally, the STS unit may be referred to as the "file" in the context of 
 * a distribution of the units data to remote systems.
 *
 */
public class StsUnit {

	/**
	 * The string identifying the start of the unit data.
	 */
	private static final String UNIT = "UNIT";
	
	/**
	 * The string placed before the unit columns data starts.
	 */
	public static final String COLUMNS_START = "COLUMNS_START";
	
	/**
	 * The string placed after the unit columns data ended.
	 */
	public static final String COLUMNS_END = "COLUMNS_END";
	
	/**
	 * The string placed before the unit rows data starts.
	 */
	public static final String ROWS_START = "ROWS_START";
	
	/**
	 * The string placed after the unit rows data ended.
	 */
	public static final String ROWS_END = "ROWS_END";

	/**
	 * Unique ID to distinguish this unit from other units that passes through the same server.
	 * The ID is constructed from current time in millis and a random number.
	 */
	private String m_uniqueId;
		
	/**
	 * Table name, partition time, entity ID of the Snapshot.
	 */
	private StsEntryProperties m_entryProperties;
	
	/**
	 * The Snapshot unit columns names.
	 */
	private String[] m_columns;
	
	/**
	 * The rows data of the Snapshot unit.
	 */
	private LinkedList<StsRow> m_rows;
	
	/**
	 * The StringBuffer used for building this unit data in StsRowBytes objects 
	 * before they are merged to one stream object.
	 */
	private StringBuffer m_rowBuffer;
			
	/**
	 * Constructs a new instance with the given entry properties and columns names.
	 * 
	 * @param properties Table name, partition time, entity ID of the Snapshot.
	 * @param columns The Snapshot unit columns names.
	 * @throws PssInternalException If a system error occurred.
	 */
	public StsUnit( StsEntryProperties properties, String[] columns ) throws PssInternalException {
		// The ID is the creation time in milliseconds, "_", and a random long, which may be
		// negative (e.g. "1000_-42"). It is written by print() and read back by the stream
		// constructor.
		m_uniqueId = System.currentTimeMillis() + "_" + new Random().nextLong();
		m_entryProperties = properties;
		m_columns = columns;
		m_rows = new LinkedList<StsRow>();
		// Only this constructor creates the row buffer. addRow() works on units built here, not on
		// units read from a stream.
		m_rowBuffer = new StringBuffer(2048);
	}
	
	/**
	 * Constructs a instance using the given stream.
	 * 
	 * @param fields The stream of the Snapshot unit data.
	 * @throws PssInternalException If a system error occurred.
	 */
	public StsUnit(SeperatedFieldsInputStream fields) throws PssInternalException {
		// The read order must match print(): entry properties, unique ID, then the columns block.
		m_entryProperties = new StsEntryProperties(fields);
		m_uniqueId = fields.getNextField(true);
		loadColumns(fields);
		m_rows = new LinkedList<StsRow>();
	}
	
	/**
	 * Adds a row data to this unit.
	 * 
	 * @param data The given row data.
	 * 
	 * @throws InfraException If the given row data is not with the same length as the unit columns.
	 * @throws PssInternalException If a system error occurred.
	 */
	public void addRow(String... data) throws PssInternalException {
		// Every row must have exactly one value per column. With 3 columns, addRow("a","b") is
		// rejected.
		if (data.length != m_columns.length)
			throw new InfraException(null,"invalid row size (" + data.length + ") should have been (" + m_columns.length + ")");
		
		// The buffer is shared by all rows of this unit, so it is emptied before each new row is
		// built.
		m_rowBuffer.delete(0, m_rowBuffer.length());
		// byte rows keep their ready bytes, so print() can pick the byte[] 
		// from the row instead of building it each time
		StsRowBytes row = new StsRowBytes( m_rowBuffer, data);
		m_rows.add(row);
	}
	
	/**
	 * Print this unit data to the given unit stream.
	 * @param unitStream The given unit stream to print this unit data into.
	 * @throws PssInternalException If a system error occurred.
	 */
	public void print(StsUnitStream unitStream) throws PssInternalException {
		// The UNIT marker, entry properties and unique ID go to the stream header. Columns and
		// rows go as data blocks. produce() and the stream constructor expect this same order.
		unitStream.printHeader(UNIT + "$LF$\n");
		m_entryProperties.print(unitStream);				
		unitStream.printHeader(m_uniqueId + "$LF$\n");
		printColumns(unitStream);		
		printRows(unitStream);
	}
		
	/**
	 * Prints the unit rows data to the given unit stream.
	 * @param unitStream The given unit stream to print the unit rows data into.
	 * @throws PssInternalException If a system error occurred.
	 */
	private void printRows(StsUnitStream unitStream) throws PssInternalException {
		// A unit with no rows prints no rows block, not even the start or end marker. With a
		// single row, that row gets both the prefix and the suffix.
		if (m_rows.size() == 0)
			return;
		((StsRowBytes) m_rows.get(0)).addRowsPrefix();
		((StsRowBytes) m_rows.get(m_rows.size()-1)).addRowsSuffix();
		for (StsRow row : m_rows)
			unitStream.printData(((StsRowBytes) row).getDataBytes());
	}
	
	/**
	 * Prints the unit columns data to the given unit stream. 
	 * @param unitStream The given unit stream to print the unit columns data into.
	 * @throws PssInternalException If a system error occurred.
	 */
	private void printColumns(StsUnitStream unitStream) throws PssInternalException {
		// The columns block takes one data slot in the unit stream, ahead of the rows.
		unitStream.printData(new StsColumnsBytes(m_columns).getDataBytes());
	}
	
	/**
	 * Loads the unit columns names from the given stream data.
	 * 
	 * @param fields The given stream to load the unit columns from the unit columns data.
	 * @throws PssInternalException If a system error occurred.
	 */
	private void loadColumns(SeperatedFieldsInputStream fields) throws PssInternalException  {
		ArrayList<String> columns = new ArrayList<String>();
		// COLUMNS_START must come next. Fields up to COLUMNS_END become column names, so an empty
		// block gives zero columns.
		fields.getNextFieldAndCheckValue(COLUMNS_START,true);		
		for (String field = fields.getNextField(true) ; field.equals(COLUMNS_END) == false; field = fields.getNextField(true))
			columns.add(field);
		m_columns = new String[columns.size()];
		for(int i = 0 ; i < columns.size() ; i++)
			m_columns[i] = columns.get(i);
	}
	
	/**
	 * Produces a unit stream object if the given stream contains a valid next unit stream data.
	 * @param fields The given stream should contain the next unit data in the network communication stream.
	 * @return A unit stream object if a unit data found in the given stream, otherwise returns null (no more data in the stream).
	 * @throws PssInternalException If a system error occurred.
	 */
	public synchronized static StsUnit produce(SeperatedFieldsInputStream fields) throws PssInternalException {
		// Passing false makes a missing UNIT marker return null instead of throwing, which marks
		// the end of the units.
		String start = fields.getNextFieldAndCheckValue(UNIT,false);		
		if ( start == null)
			return null;
		return new StsUnit(fields);
	}
	
    @Override
    public String toString() {
        return m_uniqueId.toString() + " " + m_entryProperties.toString();
    }
    
    /**
	 * Load the given unit row data into the database. The given unit row data may also be loaded 
	 * to an STS unit buffer in the memory in order to be used in a local shared memory.
	 * 
	 * @param fields The given stream to load the unit rows from the unit rows data.
     * @param loaderType Indicates the loader type by which loading is conducted - 
     *        in memory for INSTANCE units, not in memory for other units. 
   	 * @return True if the unit rows were committed successfully to the database or loaded to STS buffer in the memory.
   	 * and false otherwise (exception or connection not established). 
   	 * @throws PssInternalException If a system error occurred.
     */
    public boolean loadRows(SeperatedFieldsInputStream fields, StsLoaderType loaderType) throws PssInternalException {
    	// Even without a loader, all rows are still read below, so the stream stays positioned at
    	// the next unit.
    	boolean dbLoadOk = true;
    	boolean dbCommitOk = true; 
    	boolean loaderFound = true;
    	
    	StsLoaderInternal loader = null;
    	try {
    		loader = loaderType.produce(m_entryProperties, m_columns);
    	} catch(Exception e) {
        	StsLogger.getLoader().severe("1001341", e);
        	loaderFound = false;
    	}
    		    	   	
    	fields.getNextFieldAndCheckValue(ROWS_START,true);
    	String header;
    	long start = System.currentTimeMillis();
    	// loadRow() is on the left of && so every row is consumed even after an earlier row
    	// failed.
    	for (header = fields.getNextField(true) ; header.equals("ROW") ; header = fields.getNextField(true))
        	dbLoadOk = loadRow(fields,loader) && dbLoadOk;

    	// Anything other than another ROW or ROWS_END means the stream is out of step, and loading
    	// stops with an exception.
    	if (header.equals(ROWS_END) == false)
    		throw new InfraException(null,"invalid header (" + header + ") should have been (" + ROWS_END + ")");
    	else {
            long end = System.currentTimeMillis();            
            // Log current time slice and difference between current time and time slice. 
            if (StsLogger.getLoader().isLoggerLevelEnabled(Level.FINER)) {
                long currentTimeSlice = getCurrentTimeSlice();
                StsLogger.getLoader().finer( "Loading unit (" + m_uniqueId + ") data for table (" + m_entryProperties.getTableName() + ") " + 
                							 "timeslice (" + m_entryProperties.getTimeslice() + ") " +
                							 "current timeslice (" + currentTimeSlice + " [" + (currentTimeSlice - m_entryProperties.getTimeslice()) + "]) " +
                							 "time in slice (" + (I3Time.getTime() - currentTimeSlice) + ") " +
                							 "entity (" + m_entryProperties.getEntityId() + ") finished, elapsed time - " + (end - start) + " millis");
            }
            
            // Commit runs once, after all rows were read. dbCommitOk is still true here, so the
            // result is commitRows() alone.
            dbCommitOk = dbCommitOk && commitRows(loader);
            return loaderFound && dbLoadOk && dbCommitOk;
    	}    	
    }
    
    public static long getCurrentTimeSlice() throws PssInternalException {
        // The time slice may change since it is read from registry settings. 
        // Therefore it is read each time we calculate the time slice.        
    	long timeSliceSize = getSliceSize();
    	// Rounds down to the slice start. With slice size 300000 and time 1234567, this gives 4 *
    	// 300000 = 1200000. A slice size of 0 throws ArithmeticException.
    	return ( ( I3Time.getTime() / timeSliceSize ) * timeSliceSize );
    }
    
    public static long getSliceSize() throws PssInternalException {
    	return StsRegistrySettings.getInstance().getSettingLong("time-slice-size");
    }
    
    /**
     * Commit changes in the loader for this unit.
     * @param loader The given loader to commit changes for.
     * @return True if the commit succeeded and false otherwise (exception). 
     */    
    private boolean commitRows(StsLoaderInternal loader) {
    	// A missing loader was already logged in loadRows(), and it counts as a failed commit.
    	if (loader == null)
    		return false;
    		
    	try {
    		long start = System.currentTimeMillis();
    		loader.commitRows();
            long end = System.currentTimeMillis();
            // Log current time slice and difference between current time and time slice.
            if (StsLogger.getLoader().isLoggerLevelEnabled(Level.FINER)) {
                long currentTimeSlice = getCurrentTimeSlice();
                StsLogger.getLoader().finer("Committing unit (" + m_uniqueId + ") data for table (" + m_entryProperties.getTableName() + ") " + 
                							"timeslice (" + m_entryProperties.getTimeslice() + ") " +
                							"current timeslice (" + currentTimeSlice + " [" + (currentTimeSlice - m_entryProperties.getTimeslice()) + "]) " +
                							"time in slice (" + (I3Time.getTime() - currentTimeSlice) + ") " +
                							"entity (" + m_entryProperties.getEntityId() + ") finished, elapsed time - " + (end - start) + " millis");
            }
    		return true;
    	} catch (Exception e) {
            if ( StsLogger.getLoader().isLoggerLevelEnabled(Level.FINE) == true )
                StsLogger.getLoader().fine( "Commit for table (" + m_entryProperties.getTableName() + ") failed", e );
            else
                StsLogger.getLoader().warning("1001337", e);
        	return false;
    	}     	
   	
    }
    
    /**
     * Add row to this unit.
     * @param fields The given stream to load the unit row from the unit row data.
     * @param loader The given loader to add the unit row data to.
     * @return True if the row was added successfully and false otherwise (error - or exception).
     * @throws PssInternalException If a system error occurred.
     */
    private boolean loadRow(SeperatedFieldsInputStream fields, StsLoaderInternal loader) throws PssInternalException {
    	// Exactly one field is read per column. The text "null" always becomes a Java null, so
    	// that literal text cannot be loaded as a value.
    	String[] data = new String[m_columns.length];
    	for (int i = 0 ; i < data.length ; i++) {
    		data[i] = fields.getNextField(true);
        	// convert the string "null" to real null. 
    		if (data[i].equals("null"))
    			data[i] = null;
    	}
    	
    	if (StsLogger.getLoader().isLoggerLevelEnabled(Level.FINER) == true)
    		StsLogger.getLoader().finer( "Loading unit data for table (" + m_entryProperties.getTableName() + ") : " + "(" + Arrays.toString(data) + ")..." );

    	// The fields are read before this check so the stream stays aligned even when there is no
    	// loader.
    	if ( loader == null )
    		return false;

    	// The row is kept in memory before addRow(), so it stays in m_rows even if the loader
    	// rejects it.
    	if ( loader.isLoadToMemory() == true )
    		m_rows.add(new StsRow(data));
    	
    	try {
    		loader.addRow(data);
   			return true;
    	} catch(Exception e) {
            if ( StsLogger.getLoader().isLoggerLevelEnabled(Level.FINER) == true )
    		    StsLogger.getLoader().finer( "Add row for table (" + m_entryProperties.getTableName() + ") failed, data is : " + "(" + Arrays.toString(data) + ")...", e );
            else if ( StsLogger.getLoader().isLoggerLevelEnabled(Level.FINE) )
                StsLogger.getLoader().fine( "Add row for table (" + m_entryProperties.getTableName() + ") failed", e );
            else
                StsLogger.getLoader().warning("1001336", e);

    		return false;
    	}
    	

    }

    /**
     * @return The unique ID to distinguish this unit from units that passes through the same server.
     */
	public String getUniqueId() {
		return m_uniqueId;
	}
	
	/**
	 * @return The entity ID of the instance data of this unit.
	 */
	public int getEntityId() {
		return m_entryProperties.getEntityId();
	}
	
	/**
	 * @return The partition time of this unit table.
	 */
	public long getTimeslice() {
		return m_entryProperties.getTimeslice();
	}
		
	/**
	 * @param type The given type.
	 * @return If the unit STS entry type equals to the given type.
	 */
    public boolean isType(StsEntryPropertiesType type) {
    	return m_entryProperties.getType().equals(type);
    }

    /**
     * @return True if we have to perform connection to the database for this unit.
     * This depends on the unit table name: a connection is required if the table name starts with PW_.
     */
    public boolean isConnectionRequired() {
    	// A unit without entry properties never asks for a connection.
    	if (m_entryProperties == null)
    		return false;
    	
    	return m_entryProperties.getTableName().startsWith("PW_");
    }
        
    /**
     * @return The unit row stream rows.
     */
    public LinkedList<StsRow> getRows() {
    	return m_rows;
    }

    /**
     * @return The unit columns.
     */
	public String[] getColumns() {
		return m_columns;
	}    

	public StsEntryProperties getEntryProperties() {
		return m_entryProperties;
	}
}
