/*
 * Generates the Java source of one load class per statistics table, as text that is either written
 * to a file or returned. generateJavaClass hashes the table name together with its loaded column
 * names to name the output file. It then appends the package, imports, data members, methods and
 * closing brace to the inherited javaSrcText buffer, in that order. The generated class holds SQL
 * texts fixed at generation time and picks Oracle or SQL Server syntax at run time through
 * StsLoaderPW.getPwDbmsType(). When the statistics table has snapshot tables, the generated main
 * INSERT targets a temp table, and the additional and snapshot statements select from that temp
 * table; otherwise the INSERT goes straight into the statistics table.
 */
package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.hash.ConsistentHashValue;

import java.io.File;
import java.util.Vector;

/**
 * Generates load classes for statistics tables.
 */


public class StsTablesLoadClassesGenerator extends LoadClassesGenerator
{

	/**
	 * @param tabs a collection of tables.
	 * 
	 */
	public StsTablesLoadClassesGenerator(Tables tabs)
	{
		super();
		allTabs = tabs;
	}

	/**
	 * Clears the buffer first, because every write call below appends to javaSrcText. With
	 * createOutputFile set, the text is saved and the buffer cleared, so an empty string is
	 * returned; otherwise the generated source itself is returned.
	 */
	@Override
	protected String generateJavaClass(Table stsTab, String dbmsType, boolean createOutputFile) throws PssInternalException
	{
		javaSrcText = "";
		
		String tabName = stsTab.getName();
		// Characters at indexes 3 and 4 form the package suffix and directory; for a name
		// "ABCDEFGH" that is "DE". A name shorter than five characters throws
		// StringIndexOutOfBoundsException.
		String productCode = tabName.substring(3,5);
		Vector<Column> columns = stsTab.getColumns();
		// Only loaded columns enter the hashed string, leaving out the RECIEVED_TIMESTAMP and
		// PWHG_ID ones, e.g. "ABCDEFGH,COL1,COL2". A change to that column set therefore normally
		// changes the hash and so the file name.
		tableConcatenationStr = tabName;
		for (Column col : columns)
		{
			String colName = col.getName();
			if (!colName.endsWith("PWHG_ID") && !colName.endsWith("RECIEVED_TIMESTAMP"))
			{				
				if (col.shouldLoadToPw()) {
					tableConcatenationStr += "," + colName;	
				}
			}			
		}

		//calculate the hash value
		String tableHashValueStr = Long.toHexString(ConsistentHashValue.getHashValue(tableConcatenationStr));
		// The path is output root + package path + product code directory + "<table>_<hash>.java".
		// The file is only created below, and only when createOutputFile is set.
		EnhancedFile javaSrcFile = new EnhancedFile(m_outputRootDir + JAVA_PACKAGE + productCode + File.separator + tabName + "_" + tableHashValueStr + ".java");
				
		writePackage(productCode);
		writeImports();
		writeComment();
		writeClassSignature(tabName,tableHashValueStr);
		writeClassDataMembers(stsTab);			
		writeClassMethods(columns, stsTab);		
		writeClassClosure();
		
		if (createOutputFile) {

			javaSrcFile.createWithData(javaSrcText);
			javaSrcText = "";
		}
		
		return javaSrcText;
	}

	/**
	 * Writes the private helper methods of the generated load class: the temp
	 * table name, the MSSQL query option and the Oracle NOLOGGING clause
	 */
	@Override
	protected void writeClassPrivateMethods(Table stsTab)
	{
		writeLine();
		writeLine("\tprivate static String getTempTableName()");
		writeLine("\t{");		
		// The DBMS check runs inside the generated class, not here. On any non-Oracle database the
		// "#" prefix makes a SQL Server local temp table name.
		writeLine("\t\tif (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))" );
		writeLine("\t\t\treturn \"" + getTempTableName(stsTab.getName()) + "\";");
		writeLine();		
		writeLine("\t\treturn \"#" + getTempTableName(stsTab.getName()) + "\";");
		writeLine("\t}");			
		writeLine();			
		
		//Optional Function for MSSQL Only 
		writeLine("\tprivate static String getOptionFunction()");
		writeLine("\t{");
		writeLine("\t\tif (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))");
		writeLine("\t\t\treturn \"\";");
		writeLine();
		// KEEPFIXED PLAN is a SQL Server query hint. The INSERT ... SELECT texts built for
		// snapshots and additional statements append it through getOptionFunction().
		writeLine("\t\treturn \" OPTION (KEEPFIXED PLAN) \";");
		writeLine("\t}");
		writeLine();
		
		//NOLOGGING Only For ORACLE
		writeLine("\tprivate static String getNoLogging()");
		writeLine("\t{");		
		writeLine("\t\tif (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))" );
		// Every generated INSERT text places this right after its target table name; the trailing
		// space keeps it apart from the "(" that follows.
		writeLine("\t\t\treturn \"NOLOGGING \";");
		writeLine();	
		writeLine("\t\treturn \"\";");
		writeLine("\t}");			
	}	
	
	/**
	 * Writes the public methods of the generated load class, including the
	 * statement texts, the temp table creation and the parameter binding
	 */
	@Override
	protected void writeClassPublicMethods(Vector<Column> columns, Table stsTab)
	{
		writeLine();
		writeLine("\t@Override");
		// The slice start time is ignored: both statement getters return constant texts built at
		// generation time.
		writeLine("\tpublic String[] getAdditionalDMLsTexts(long sliceStartTime)");
		writeLine("\t{");
		writeLine("\t\treturn m_AdditionalTexts;");
		writeLine("\t}");

		writeLine();
		writeLine("\t@Override");
		writeLine("\tpublic String getSqlInsertStatementText(long sliceStartTime)");
		writeLine("\t{");
		writeLine("\t\treturn m_SqlInsertText;");
		writeLine("\t}");

		writeLine();
		writeLine("\t@Override");
		writeLine("\tpublic String getTableType()");
		writeLine("\t{");
		writeLine("\t\treturn Table.TYPE_STATISTICS;");
		writeLine("\t}");
		
		writeLine();
		writeLine("\t@Override");
		writeLine("\tpublic String getCreateTemporaryTableText()");
		writeLine("\t{");

		// Tmp Table Creation
		String creationSqlServer = "";
		// The temp table is only needed when snapshots read from it. Even then the generated
		// method returns null on Oracle, so only SQL Server receives a CREATE TABLE text.
		Vector<Table> snapshots = allTabs.getSnapshotsTablesByStsTable(stsTab.getName());
		if (snapshots.size() > 0)
		{
			String tmpTableName = getTempTableName(stsTab.getName());
			creationSqlServer = getSqlServerTempTableCreationText(stsTab, tmpTableName);

			writeLine("\t\tif (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))");
			writeLine("\t\t\treturn null;");
			writeLine();
			writeLine("\t\treturn \"" + creationSqlServer + "\";");
		}
		else // no snapshot for this statistic tab
		{
			writeLine("\t\treturn null;");
		}
		writeLine("\t}");

		writeLine();
		writeLine("\t@Override");
		writeLine("\tpublic HashMap<String, String> getSnapshotTables()");
		writeLine("\t{");
		writeLine("\t\treturn m_snapshotMap;");
		writeLine("\t}");

		writeLine();
		writeLine("\t@Override");
		writeLine("\tpublic boolean hasSummary()");
		writeLine("\t{");
		// Finds the position of "T" among the summary level literals, falling back to index 0 when
		// it is absent. Whether a summary table exists at that position is decided now and written
		// into the generated class as a constant true or false.
		int literalIndex = 0;
		for(int i = 0; i < StatisticsTable.summaryLevelLiterals.length; ++i)
		{
			if(StatisticsTable.summaryLevelLiterals[i].equals("T"))
			{
				literalIndex = i;
				break;
			}
		}
		// The cast requires stsTab to be a StatisticsTable; any other Table throws
		// ClassCastException during generation.
		if (((StatisticsTable) stsTab).getSummaryLevelTables()[literalIndex] == null)
		{
			writeLine("\t\treturn false;");
		}
		else
		{
			writeLine("\t\treturn true;");
		}
		writeLine("\t}");

		writeLine();
		writeLine("\t@Override");
		writeLine("\tpublic void setParameters(PreparedStatement ps, String[] values) throws Exception");
		writeLine("\t{");

		//counters for use in the execute section
		int psIndex = 3;
		int valuesIndex = 0;
		for (Column col : columns)
		{
			String colName   = col.getName();
			// Uses the same filter as the hash string, so a skipped column takes neither a
			// parameter nor a values slot.
			if (!colName.endsWith("RECIEVED_TIMESTAMP") && 
				!colName.endsWith("PWHG_ID") && col.shouldLoadToPw()) 
			{
				String colDataType   = col.getDataType();
				Integer colDataLength = col.getDataLength();
				boolean colIsNullable  = col.isNullable();		
				String colIsTruncated = col.getTruncated();			

				// A nullable column gets a null check that binds SQL NULL with a matching JDBC
				// type. A non-nullable column is parsed directly, so a null value then fails
				// inside the parse call.
				writeLine("\t\t/* " + colName + " */");
				if      (colDataType.equals("INTEGER") || colDataType.equals("NUMBER"))
				{
					// Up to 9 digits always fits an int (Integer.MAX_VALUE has 10 digits). From 10
					// to 19 digits a long is used (Long.MAX_VALUE has 19). Anything longer, or no
					// length, goes through double.
					if ((colDataLength != null) && (colDataLength >= 0) && (colDataLength <= 9)) {
						if (colIsNullable) {
							writeLine("\t\tif(values["+ valuesIndex + "] != null)");						
							writeLine("\t\t{");
							writeLine("\t\t\tps.setInt("+ psIndex + ", Integer.parseInt(values["+ valuesIndex + "]));");
							writeLine("\t\t}");
							writeLine("\t\telse");						
							writeLine("\t\t{");
							writeLine("\t\t\tps.setNull(" + psIndex + " , Types.NUMERIC);");
							writeLine("\t\t}");							
						}
						else {
							writeLine("\t\tps.setInt("+ psIndex + ", Integer.parseInt(values["+ valuesIndex + "]));");
						}
					}
					else if ((colDataLength != null) && (colDataLength > 9) && (colDataLength <= 19)) {
						if (colIsNullable) {
							writeLine("\t\tif(values["+ valuesIndex + "] != null)");						
							writeLine("\t\t{");
							writeLine("\t\t\tps.setLong("+ psIndex + ", Long.parseLong(values["+ valuesIndex + "]));");
							writeLine("\t\t}");
							writeLine("\t\telse");						
							writeLine("\t\t{");
							writeLine("\t\t\tps.setNull(" + psIndex + " , Types.NUMERIC);");
							writeLine("\t\t}");							
						}
						else {						
							writeLine("\t\tps.setLong("+ psIndex + ", Long.parseLong(values["+ valuesIndex + "]));");
						}
					}					
					else if ((colDataLength == null) || (colDataLength > 19)) {
						if (colIsNullable) {
							writeLine("\t\tif(values["+ valuesIndex + "] != null)");						
							writeLine("\t\t{");
							writeLine("\t\t\tps.setDouble("+ psIndex + ", Double.parseDouble(values["+ valuesIndex + "]));");
							writeLine("\t\t}");
							writeLine("\t\telse");						
							writeLine("\t\t{");
							writeLine("\t\t\tps.setNull(" + psIndex + " , Types.DOUBLE);");
							writeLine("\t\t}");
						}
						else {
							writeLine("\t\tps.setDouble("+ psIndex + ", Double.parseDouble(values["+ valuesIndex + "]));");
						}						
					}
					writeLine();
				}
				else if (colDataType.equals("FLOAT") || colDataType.equals("DECIMAL"))
				{
					if (colIsNullable) {
						writeLine("\t\tif(values["+ valuesIndex + "] != null)");						
						writeLine("\t\t{");
						writeLine("\t\t\tps.setDouble("+ psIndex + ", Double.parseDouble(values["+ valuesIndex + "]));");
						writeLine("\t\t}");
						writeLine("\t\telse");						
						writeLine("\t\t{");
						writeLine("\t\t\tps.setNull(" + psIndex + " , Types.DOUBLE);");
						writeLine("\t\t}");
					}
					else {
						writeLine("\t\tps.setDouble("+ psIndex + ", Double.parseDouble(values["+ valuesIndex + "]));");
					}
					writeLine();
				}
				else if (colDataType.equals("CHAR") || colDataType.equals("VARCHAR"))
				{
					if (colIsNullable) {
						writeLine("\t\tif(values["+ valuesIndex + "] != null)");						
						writeLine("\t\t{");
						// With no truncation mode the value is bound whole. Mode "prefix" drops
						// leading characters and keeps the last length/3; any other mode keeps the
						// first length/3. For a length of 30 and a 12-character value, "prefix"
						// keeps characters 2 to 11 and the other mode keeps 0 to 9.
						if (colIsTruncated == null) {
							writeLine("\t\t\tps.setString("+ psIndex + ", values["+ valuesIndex + "]); " );							
						}
						else if (colIsTruncated.equals("prefix")) {
							writeLine("\t\t\tps.setString("+ psIndex + ", values["+ valuesIndex + "].length() > " + (colDataLength/3) + " ? values["+ valuesIndex + "].substring(values["+ valuesIndex + "].length() - " + (colDataLength/3) + ") : values["+ valuesIndex + "]); " );														
						}						
						else {
							writeLine("\t\t\tps.setString("+ psIndex + ", values["+ valuesIndex + "].length() > " + (colDataLength/3) + " ? values["+ valuesIndex + "].substring(0, " + (colDataLength/3) + ") : values["+ valuesIndex + "]); " );														
						}
						writeLine("\t\t}");
						writeLine("\t\telse");						
						writeLine("\t\t{");
						writeLine("\t\t\tps.setNull(" + psIndex + " , Types.VARCHAR);");
						writeLine("\t\t}");
					}
					else {
						// A truncation mode needs a declared length: colDataLength/3 unboxes it
						// and throws NullPointerException here when it is null.
						if (colIsTruncated == null) {
							writeLine("\t\t\tps.setString("+ psIndex + ", values["+ valuesIndex + "]); " );														
						}
						else if (colIsTruncated.equals("prefix")) {
							writeLine("\t\t\tps.setString("+ psIndex + ", values["+ valuesIndex + "].length() > " + (colDataLength/3) + " ? values["+ valuesIndex + "].substring(values["+ valuesIndex + "].length() - " + (colDataLength/3) + ") : values["+ valuesIndex + "]); " );																			
						}
						else {
							writeLine("\t\t\tps.setString("+ psIndex + ", values["+ valuesIndex + "].length() > " + (colDataLength/3) + " ? values["+ valuesIndex + "].substring(0, " + (colDataLength/3) + ") : values["+ valuesIndex + "]); " );																			
						}
					}					
					writeLine();
				}
				else if (colDataType.equals("NVARCHAR"))
				{
					if (colIsNullable) {
						writeLine("\t\tif(values["+ valuesIndex + "] != null)");						
						writeLine("\t\t{");
						// Without a declared length, the value is bound whole on every DBMS.
						if (colDataLength == null) {
							writeLine("\t\t\tps.setString("+ psIndex + ", values["+ valuesIndex + "]); " );
						}												
						else {
							writeLine("\t\t\tif (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))" );
							writeLine("\t\t\t{");							
							// On Oracle, a value longer than length/3 is cut to length/3
							// characters. For a length of 300, a value of 101 or more characters
							// keeps 100. Other DBMS types use StsLoaderPW.truncate with the full
							// declared length.
							writeLine("\t\t\t\tps.setString("+ psIndex + ", values["+ valuesIndex + "].length() > " + (colDataLength/3) + " ? values["+ valuesIndex + "].substring(0, " + (colDataLength/3) + ") : values["+ valuesIndex + "]); " );	
							writeLine("\t\t\t}");
							writeLine("\t\t\telse");							
							writeLine("\t\t\t{");
							writeLine("\t\t\t\tps.setString(" + psIndex + ", StsLoaderPW.truncate(values["+ valuesIndex + "], "+colDataLength+"));" );
							writeLine("\t\t\t}");
						}
						writeLine("\t\t}");
						writeLine("\t\telse");						
						writeLine("\t\t{");
						writeLine("\t\t\tps.setNull(" + psIndex + " , Types.VARCHAR);");
						writeLine("\t\t}");
					}
					else {
						if (colDataLength == null) {
							writeLine("\t\tps.setString("+ psIndex + ", values["+ valuesIndex + "]); " );
						}
						else {
							writeLine("\t\tif (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))" );
							writeLine("\t\t{");
							writeLine("\t\t\tps.setString("+ psIndex + ", values["+ valuesIndex + "].length() > " + (colDataLength/3) + " ? values["+ valuesIndex + "].substring(0, " + (colDataLength/3) + ") : values["+ valuesIndex + "]); " );
							writeLine("\t\t}");
							writeLine("\t\telse");							
							writeLine("\t\t{");
							writeLine("\t\t\tps.setString(" + psIndex + ", StsLoaderPW.truncate(values["+ valuesIndex + "], "+colDataLength+"));" );
							writeLine("\t\t}");
						}
					}					
					writeLine();
				}
				else if (colDataType.equals("TIMESTAMP"))
				{
					if (colIsNullable) {
						writeLine("\t\tif(values["+ valuesIndex + "] != null)");						
						writeLine("\t\t{");
						writeLine("\t\t\tps.setTimestamp("+ psIndex + ", PsDateFormat.parse(values["+ valuesIndex + "]));");
						writeLine("\t\t}");
						writeLine("\t\telse");						
						writeLine("\t\t{");
						writeLine("\t\t\tps.setNull(" + psIndex + " , Types.TIMESTAMP);");
						writeLine("\t\t}");
					}
					else {
						writeLine("\t\tps.setTimestamp("+ psIndex + ", PsDateFormat.parse(values["+ valuesIndex + "]));");
					}						
					writeLine();
				}	
				else if (colDataType.equals("BOOLEAN"))
				{
					// BOOLEAN values are bound as strings; only their null carries Types.BOOLEAN.
					if (colIsNullable) {
						writeLine("\t\tif(values["+ valuesIndex + "] != null)");						
						writeLine("\t\t{");
						writeLine("\t\t\tps.setString("+ psIndex + ", values["+ valuesIndex + "]); " );
						writeLine("\t\t}");
						writeLine("\t\telse");						
						writeLine("\t\t{");
						writeLine("\t\t\tps.setNull(" + psIndex + " , Types.BOOLEAN);");
						writeLine("\t\t}");
					}
					else { 
						writeLine("\t\tps.setString("+ psIndex + ", values["+ valuesIndex + "]);");
					}
					writeLine();				
				}
				// Both counters advance for every column that passed the filter, even one whose
				// type matched no branch above. The n-th such column therefore reads values[n-1]
				// into parameter n+2, so the third reads values[2] into parameter 5.
				psIndex++;
				valuesIndex++;
			}
		}	
		writeLine("\t}");
	}
	
	/**
	 * Builds, as Java expression text, the INSERT ... SELECT for one snapshot table, reading from
	 * the generated getTempTableName(). Target names come from getName and selected values from
	 * getSource, both limited to loaded columns.
	 */
	private String getSnapshotSqlInsertText(Table snapshotTab)
	{
		StringBuffer sqlInsertTextBuf = new StringBuffer();
		
		String tableName = snapshotTab.getName();
		Vector<Column> columns = snapshotTab.getColumns();
		
		writeLine2Buffer(sqlInsertTextBuf, 5, "\"INSERT INTO " + tableName + " \" + getNoLogging() + \"(\" + ");
		// lastElement throws NoSuchElementException for a table with no columns. The last column
		// is recognised by its name, and only at that point are the closing parenthesis and the
		// whole SELECT part written.
		Column lastCol = columns.lastElement();
		for(Column col : columns)
		{
			String colName = col.getName();
			String lastColName = lastCol.getName();
			if(colName.equals(lastColName)) //last column
			{
				if (col.shouldLoadToPw()) {
					writeLine2Buffer(sqlInsertTextBuf, 6, "\"" + colName + ") \" +");
				}
				else {
					// When the last column is not loaded, replaceLastCommaWith closes the name
					// list with ")" instead of writing that column.
					sqlInsertTextBuf = replaceLastCommaWith(")", sqlInsertTextBuf);
				}
				writeLine2Buffer(sqlInsertTextBuf, 5, "\"SELECT \" +");
				for(Column snapshotCol : columns)
				{
					String snapshotColName = snapshotCol.getName();
					if(snapshotColName.equals(lastColName)) //last column
					{
						if (snapshotCol.shouldLoadToPw()) {
							writeLine2Buffer(sqlInsertTextBuf, 6, "\"" + snapshotCol.getSource() + " \" +");
						}
						else {
							sqlInsertTextBuf = replaceLastCommaWith("", sqlInsertTextBuf);							
						}				
						// These clauses come from the snapshot table and follow SQL order: FROM
						// the temp table, then WHERE, GROUP BY, HAVING and ORDER BY.
						condWwriteLine2Buffer(sqlInsertTextBuf, 5, "FROM", "\" + getTempTableName() + \"");
						condWwriteLine2Buffer(sqlInsertTextBuf, 5, "WHERE", snapshotTab.getWhereClause());
						condWwriteLine2Buffer(sqlInsertTextBuf, 5, "GROUP BY", snapshotTab.getGroupBy());
						condWwriteLine2Buffer(sqlInsertTextBuf, 5, "HAVING", snapshotTab.getHavingClause());
						condWwriteLine2Buffer(sqlInsertTextBuf, 5, "ORDER BY", snapshotTab.getInsertOrderBy());
						
						sqlInsertTextBuf.deleteCharAt(sqlInsertTextBuf.length() - 2);
						writeLine2Buffer(sqlInsertTextBuf, 5," + getOptionFunction()");						
					} 
					else 
					{
						if (snapshotCol.shouldLoadToPw()) {
							writeLine2Buffer(sqlInsertTextBuf, 6, "\"" + snapshotCol.getSource() + ", \" +");
						}						
					}
				}		
			} 
			else
			{
				if (col.shouldLoadToPw()) {
					writeLine2Buffer(sqlInsertTextBuf, 6, "\"" + colName + ", \" +");
				}				
			}
		}		
		
		return sqlInsertTextBuf.toString();
	}
	
	/**
	 * This function creates a sql statement used to create temp table in Sql
	 * Server which will be used by the snapshot insert statement
	 * 
	 * @return a temp table creation statement.
	 */
	private String getSqlServerTempTableCreationText(Table stsTab, String tmpTabName)
	{
		StringBuffer createTableStrBuf = new StringBuffer();
		String tmpTableName = "#"+ tmpTabName;
		createTableStrBuf.append("CREATE TABLE "+ tmpTableName + " (");
		int counter = 0;
		// Every column of the statistics table is included, loaded or not, with its SQL Server
		// type and default. A comma goes before every column but the first, so columns A and B
		// give "CREATE TABLE #TMP_x (A <type> <default>,B <type> <default>)".
		for(Column currColumn: stsTab.getColumns()){
			if(counter > 0){
				createTableStrBuf.append(",");
			}
			createTableStrBuf.append(currColumn.getName() + " " + currColumn.getDBMSSpecificDataType("mssql",null) + " " + currColumn.getDBMSSpecificDefault("mssql",null));
			counter++;
		}
		createTableStrBuf.append(")");
		
		return createTableStrBuf.toString();
	}
	
	/**
	 * Gets the name of the temp table: "TMP_" followed by the statistics table
	 * name from its fourth character on (limited in length, without its last
	 * character), followed by the last character of the statistics table name
	 * 
	 * @param stsTabName - a statistics table name
	 * @return the temp table name
	 */
	private String getTempTableName(String stsTabName)
	{
		 // The middle part takes min(24, length-3)-1 characters from index 3. For "ABCDEFGH" that
		 // is 4 characters, "DEFG", plus "H", giving "TMP_DEFGH". A 40-character name keeps 23
		 // middle characters and yields a 28-character name. A name shorter than four characters
		 // makes the count negative and throws.
		 return "TMP_" + String.valueOf(stsTabName.toCharArray(), 3, (Math.min(24,stsTabName.length() - 3) - 1)) + stsTabName.substring(stsTabName.length() - 1); 
	}
	
	/**
	 * Writes into jva source text file the information for the data members of<br>
	 * the load class<br> 
	 * 
	 * @param table the table for which the class is written
	 */
	@Override
	protected void writeClassDataMembers(Table table)
	{
		String tableName = table.getName();
		Vector<Column> columns = table.getColumns();
		Vector<Table> snapshots = allTabs.getSnapshotsTablesByStsTable(tableName);
		
		//m_snapshotMap
		writeLine("\tprivate final HashMap<String, String> m_snapshotMap = new HashMap<String, String>(5)");
		writeLine("\t{");
		writeLine("\t\tprivate static final long serialVersionUID = 1L;");
		writeLine("\t\t{");
		for(Table snapshotTab : snapshots)
		{
			writeLine("\t\t\tput(\"" + snapshotTab.getName() + "\",");
			String snapshotSql = getSnapshotSqlInsertText(snapshotTab) + "\t" + "\t" + "\t" + ");";
			writeLine(snapshotSql);			
		}
		writeLine("\t\t}");
		writeLine("\t};");
		writeLine();
		
		//m_SqlInsertTextBody
		writeLine("\tprivate static final String m_SqlInsertTextBody = \" (\"+");
		// Characters 3 to 6 of the table name prefix the two fixed columns; for "ABCDEFGH" they
		// are DEFG_RECIEVED_TIMESTAMP and DEFG_PWHG_ID. A name shorter than seven characters
		// throws.
		String  shortcut = tableName.substring(3,7);
		writeLine("\t\t\"" +  shortcut + "_RECIEVED_TIMESTAMP" + ", \" +");
		writeLine("\t\t\"" +  shortcut + "_PWHG_ID" + ", \" +");
		Column lastCol = columns.lastElement();
		for(Column col : columns)
		{
			String colName = col.getName();
			String lastColName = lastCol.getName();
			if(colName.equals(lastColName)) //last column
			{
				// Placeholders are counted over the loaded columns before the last, including any
				// loaded RECIEVED_TIMESTAMP and PWHG_ID columns. For loaded columns
				// X_RECIEVED_TIMESTAMP, X_PWHG_ID, A and B this gives "?,?,?," plus "?" for B:
				// four placeholders for the four listed names.
				StringBuffer questionMarkStr = new StringBuffer();
				for(int i = 0; i < (columns.size() - 1); ++i)
				{
					Column currentCol = columns.get(i);
					if (currentCol.shouldLoadToPw()) {
						questionMarkStr.append("?,");	
					}					
				}
				if (!colName.endsWith("RECIEVED_TIMESTAMP") && !colName.endsWith("PWHG_ID") && col.shouldLoadToPw()) {
					writeLine("\t\t\"" + colName + ") VALUES(" + questionMarkStr.toString() + "?)\";");
				} else {
					if (col.shouldLoadToPw()) {
						removeLastComma();
						writeLine("\t\t\") VALUES(" + questionMarkStr.toString() + "?)\";");
					} else{
						removeLastComma();						
						writeLine("\t\t\") VALUES(" + questionMarkStr.toString().substring(0, questionMarkStr.toString().length() - 1) + ")\";");
					}
				}
			}
			else
			{
				if (!colName.endsWith("RECIEVED_TIMESTAMP") && !colName.endsWith("PWHG_ID")) {
					if (col.shouldLoadToPw()) {
						writeLine("\t\t\"" + colName + ", \" +");
					}
				}
			}
		}
		writeLine();
		
		//m_AdditionalTexts
		if(snapshots.size() <= 0)
		{
			writeLine("\tprivate static final String[] m_AdditionalTexts = {};");
		}
		else
		{
			// With snapshots, the single additional statement copies every loaded column from the
			// temp table into the statistics table. It appends the table's insert ORDER BY when
			// one is defined.
			String orderByClause = "";
			if(table.getInsertOrderBy() != null)
			{
				orderByClause = " + \" ORDER BY " + table.getInsertOrderBy() + "\"";
			}
			writeLine("\tprivate static final String[] m_AdditionalTexts = {");
			writeLine("\t\t\"INSERT INTO " + tableName + " \" + getNoLogging() + \"(\" +");
			for(Column col : columns)
			{
				String colName = col.getName();
				String lastColName = lastCol.getName();
				if(colName.equals(lastColName)) //last column
				{
					if (col.shouldLoadToPw()) {
						writeLine("\t\t\t\"" + colName + ") \" +");
					}
					else {
						removeLastComma();
						writeLine("\t\t\t\") \" +");						
					}
					writeLine("\t\t\"SELECT \" +");
					// The SELECT lists the same loaded column names in the same order as the
					// INSERT, so values copy across column for column.
					for(Column col2 : columns)
					{
						String colName2 = col2.getName();
						if(colName2.equals(lastColName)) //last column
						{
							if (col2.shouldLoadToPw()) {
								writeLine("\t\t\t\"" + colName2 + " \" +");
							}
							else {
								removeLastComma();
								writeLine("\t\t\t\" \" +");							
							}
							writeLine("\t\t\"FROM \" + getTempTableName()" + orderByClause);
							writeLine("\t\t + getOptionFunction()");
						} 
						else
						{
							if (col2.shouldLoadToPw()) {
								writeLine("\t\t\t\"" + colName2 + ", \" +");
							}							
						}
					}		
				} 
				else
				{
					if (col.shouldLoadToPw()) {
						writeLine("\t\t\t\"" + colName + ", \" +");
					}					
				}
			}
			writeLine("\t\t};");
		}		
		writeLine();
		
		//m_SqlInsertText
		if(snapshots.size() <= 0)
		{
			// Without snapshots, the main INSERT targets the statistics table directly and no
			// additional statements exist.
			writeLine("\tprivate static final String m_SqlInsertText = \"INSERT INTO " + tableName + " \" + getNoLogging() + m_SqlInsertTextBody;");
		}
		else
		{
			// With snapshots, the main INSERT targets the temp table, which the additional
			// statement and every snapshot INSERT select from.
			writeLine("\tprivate static final String m_SqlInsertText = \"INSERT INTO \" + getTempTableName() + \" \" + getNoLogging() + m_SqlInsertTextBody;");
		}
		writeLine();
	}
	
	@Override
	protected void writeImports()
	{
		// These imports cover what the generated code uses: PreparedStatement and Types from
		// java.sql, HashMap from java.util, and PsDateFormat for timestamps.
		writeLine("import java.sql.*;");
		writeLine("import java.util.*;");
		writeLine();
		writeLine("import com.sydalia.shared.dbms.nrt.loader.*;");
		writeLine("import com.sydalia.shared.ddml.tables.*;");
		writeLine("import com.sydalia.shared.util.PsDateFormat;");
		writeLine("import com.sydalia.shared.util.string.*;");
		writeLine("import com.sydalia.shared.util.time.*;");
		writeLine();
	}
	
	/**
	 * The field is static, so all generators share it and each constructor call replaces it.
	 * writeClassDataMembers and writeClassPublicMethods read it to find a table's snapshots.
	 */
	private static Tables allTabs = null;
}
