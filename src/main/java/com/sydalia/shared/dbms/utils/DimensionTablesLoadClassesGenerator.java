/*
 * Generates Java source for a loader class per dimension table, appending it to the inherited
 * javaSrcText buffer. generateJavaClass reads the table's product, name, shortcut and columns. It
 * hashes the name plus the loaded column names into the class and file name, then writes package,
 * imports, comment, class header, data members, methods and closing brace in that order.
 * writeClassDataMembers emits an Oracle insert-select that adds a row only when no row has the
 * same hash, and a plain MSSQL insert; writeClassPublicMethods emits a setParameters that binds a
 * values array to those statements by column type. The shortcut field is set at the start of
 * generateJavaClass and read by both writers, so they depend on being called after it.
 */
package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.hash.ConsistentHashValue;

import java.io.File;
import java.util.Vector;

public class DimensionTablesLoadClassesGenerator extends LoadClassesGenerator
{
	/**
	 * Shortcut of the table being generated, used as the prefix of the emitted _RECIEVED_TIMESTAMP
	 * and _HASH column names; it keeps the last table's value between calls.
	 */
	private String tableNameShortcut;

	@Override
	protected String generateJavaClass(Table dimTab, String dbmsType, boolean createOutputFile) 
			throws PssInternalException
	{
		// Clears the buffer so the output holds only this table's class, whatever an earlier call
		// left in it.
		javaSrcText = "";
		
		String productCode  = dimTab.getProduct();
		String tabName 		= dimTab.getName();
							tableNameShortcut 	= dimTab.getShortcut(); 
		Vector<Column> 	columns 	= dimTab.getColumns();
		
		// The hash input is the table name followed by each loaded column name not ending in
		// RECIEVED_TIMESTAMP, in table order; table T with loaded columns A and B gives "T,A,B".
		// Adding, removing, renaming or reordering such a column changes the hash and so the
		// generated class and file name.
		tableConcatenationStr		= tabName ;
		for(Column col : columns)
		{	
			String colName =col.getName();		
			if(colName.endsWith("RECIEVED_TIMESTAMP") || !col.shouldLoadToPw())
			{
				continue;		
			}
			tableConcatenationStr 	+= "," + colName;
		}
	
		// Long.toHexString gives lower-case hex without leading zeros, and 16 digits for a
		// negative hash.
		String tableHashValueStr = Long.toHexString(ConsistentHashValue.getHashValue(tableConcatenationStr));
		
		EnhancedFile javaSrcFile = 	new EnhancedFile(
										m_outputRootDir + JAVA_PACKAGE + productCode + File.separator + 
										tabName + "_" + tableHashValueStr + ".java");
		
		writePackage(productCode);

		writeImports();
		
		writeComment();
		
		writeClassSignature(tabName, tableHashValueStr);
		
		writeClassDataMembers(dimTab);
		
		writeClassMethods(columns, dimTab);
		
		writeClassClosure();
		
		// When a file is written the buffer is emptied, so the caller gets an empty string back;
		// otherwise the caller gets the whole source and nothing goes to disk.
		if(createOutputFile)
		{
			javaSrcFile.createWithData(javaSrcText);
			javaSrcText = "";
		}
		return javaSrcText;
	}
	
	@Override
	protected void writeClassDataMembers(Table table) 
	{
		String tableName 		= table.getName();
		Vector<Column> 	columns = table.getColumns();
		
		// The Oracle text is an INSERT ... SELECT whose column list starts with the shortcut's
		// received-timestamp column, then each loaded column not ending in _RECIEVED_TIMESTAMP,
		// each written as its own quoted piece ending in a comma.
		writeLine("	private static final String m_OracleInsertText = \"INSERT INTO " + tableName + " (\"+" );
		writeLine("			\"" + tableNameShortcut + "_RECIEVED_TIMESTAMP" +", \" +" );
		
		for(Column col : columns)
		{
			if(col.getName().endsWith("_RECIEVED_TIMESTAMP") || !col.shouldLoadToPw())
			{
				continue;
			}
			writeLine("			\"" + col.getName() + ", \" +" );		
		}		
		
		// Turns the trailing comma of the last column line into the closing parenthesis of the
		// column list; the SELECT lines that follow continue the same string constant.
		replaceLastCommaWith(")");
		
		String selectList = "";
		// One placeholder per loaded column; unlike the column lists, columns ending in
		// _RECIEVED_TIMESTAMP are not skipped here. Two loaded columns build " ?, ?," which
		// becomes " ?, ?" once the last character is cut.
		for (Column col : columns)
		{
			if(!col.shouldLoadToPw())
			{
				continue;		
			}
			
			selectList = selectList + " ?," ;
		}
		// With no loaded column the list is empty and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		selectList = selectList.substring(0, selectList.length() - 1);
		
		
		writeLine("	\"SELECT " + selectList + " \" + ");
		writeLine("	\"FROM " + tableName + " \" +");
		// An aggregate with HAVING COUNT(*) = 0 over the rows matching the hash yields one row
		// only when no row with that hash exists, so the insert adds nothing for a hash already
		// present. This hash placeholder comes last and is bound only by the Oracle branch of the
		// generated setParameters.
		writeLine("	\"WHERE " + tableNameShortcut + "_HASH = ? \" +");
		writeLine("	\"HAVING COUNT(*) = 0 \" ;");
		writeLine();
		
		// The MSSQL text inserts unconditionally with a VALUES list, so it carries no hash
		// placeholder.
		writeLine("	private static final String m_MssqlInsertText = \"INSERT INTO " + tableName + " (\"+" );
		writeLine("			\"" + tableNameShortcut + "_RECIEVED_TIMESTAMP" +", \" +" );
				
		// Starts with the placeholder for the received-timestamp column and gains ", ?" per
		// written column, so the VALUES count matches the column list: two columns give "?, ?, ?".
		StringBuffer questionMarks = new StringBuffer("?");
		for(Column col : columns)
		{
			if(col.getName().endsWith("_RECIEVED_TIMESTAMP") || !col.shouldLoadToPw())
			{
				continue;
			}
			
			questionMarks.append(", ?");
			
			writeLine("			\"" + col.getName() + ", \" +" );		
		}					
		replaceLastCommaWith(")");
		
		writeLine("			\"VALUES (" + questionMarks + ")\";");
		
		writeLine();
	}
	
	@Override
	protected void writeImports() 
	{
		writeLine("import java.sql.*;");
		writeLine("import java.util.*;");
		writeLine();
		writeLine("import com.sydalia.shared.dbms.nrt.loader.*;");
		writeLine("import com.sydalia.shared.ddml.tables.*;");
		writeLine("import com.sydalia.shared.util.PsDateFormat;");
		writeLine("import com.sydalia.shared.util.string.*;");
		writeLine();		
	}
	
	@Override
	protected void writeClassPublicMethods(Vector<Column> columns, Table stsTab) 
	{
		// The emitted getAdditionalDMLsTexts and getCreateTemporaryTableText return null,
		// getSnapshotTables an empty map and hasSummary false.
		writeLine();
		writeLine("	@Override");
		writeLine("	public String[] getAdditionalDMLsTexts(long sliceStartTime)");
		writeLine("	{");
		writeLine("		return null;");
		writeLine("	}");
		writeLine();
		
		writeLine("	@Override");
		writeLine("	public String getSqlInsertStatementText(long sliceStartTime)");
		writeLine("	{");
		// The emitted getSqlInsertStatementText picks the Oracle text only when the platform type
		// equals "oracle" exactly, case included; any other value gets the MSSQL text.
		writeLine("		if (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))");
		writeLine("		{");
		writeLine("			return m_OracleInsertText;");
		writeLine("		}");
		writeLine();
		writeLine("		return m_MssqlInsertText;");
		writeLine("	}");
		writeLine();
		
		writeLine("	@Override");
		writeLine("	public String getTableType()");
		writeLine("	{");
		writeLine("		return Table.TYPE_DIMENSION;");
		writeLine("	}");
		writeLine();
		
		writeLine("	@Override");
		writeLine("	public String getCreateTemporaryTableText()");
		writeLine("	{");
		writeLine("		return null;");
		writeLine("	}");
		writeLine();
		writeLine("	@Override");
		writeLine("	public HashMap<String, String> getSnapshotTables()");
		writeLine("	{");
		writeLine("		return new HashMap<String, String>();");
		writeLine("	}");
		writeLine();
		writeLine("	@Override");
		writeLine("	public boolean hasSummary()");
		writeLine("	{");
		writeLine("		return false;");
		writeLine("	}");
		writeLine();
		
		writeLine("	@Override");
		writeLine("	public void setParameters(PreparedStatement ps, String[] values) throws Exception");
		writeLine("	{");			
		
		// Placeholder 1 is the received-timestamp column, which the emitted setParameters does not
		// bind, so column placeholders start at 2. valuesIndex counts only loaded columns not
		// ending in RECIEVED_TIMESTAMP, so values holds exactly those, in table order.
		int psIndex = 2;
		int valuesIndex = 0;
		// Stays 0 when no column is named shortcut_HASH, so the final hash bind then reads
		// values[0].
		int hashColumnIndex = 0;
		for(Column col : columns)
		{		
				String  colName 		= col.getName();
				
				// Tested before the skip check and before the indexes advance, so for a loaded
				// hash column it records that column's own slot in values.
				if(colName.equals(tableNameShortcut + "_HASH"))
				{
					hashColumnIndex = valuesIndex;				
				}
						
				if(colName.endsWith("RECIEVED_TIMESTAMP") || !col.shouldLoadToPw())
				{
					continue;
				}
				String  colDataType 	= col.getDataType();
				Integer colDataLength	= col.getDataLength();
				boolean colIsNullable	= col.isNullable();
				String colIsTruncated	= col.getTruncated();
						
				writeLine("		/* " + colName + " */");			
				
				// Numeric columns whose length is negative get no setter, yet their
				// indexes still advance.
				if(colDataType.equals("INTEGER") || colDataType.equals("NUMBER")) // Integers, Longs
				{					
					// Length 0–9 binds as int, 10–19 as long, and anything longer or null as double.
					if(colDataLength != null && colDataLength >= 0 && colDataLength <= 9) // Integer
					{
						// Nullable columns get an emitted null check that binds SQL NULL;
						// non-nullable ones parse directly, so a null value there reaches
						// Integer.parseInt and throws NumberFormatException.
						if (colIsNullable)
						{
							writeLine("		if(values[" + valuesIndex + "] != null)");
							writeLine("		{");
							writeLine("			ps.setInt(" + psIndex + ", Integer.parseInt(values[" + valuesIndex + "]));");								
							writeLine("		}");
							writeLine("		else");
							writeLine("		{");
							writeLine("			ps.setNull(" + psIndex + " , Types.NUMERIC);");
							writeLine("		}");
						}
						else
						{
							writeLine("		ps.setInt(" + psIndex + ", Integer.parseInt(values[" + valuesIndex + "]));");
						}
					}					
					else if(colDataLength != null && colDataLength > 9 && colDataLength <= 19) // Long
					{						
						if (colIsNullable)
						{
							writeLine("		if(values[" + valuesIndex + "] != null)");
							writeLine("		{");
							writeLine("			ps.setLong(" + psIndex + ", Long.parseLong(values[" + valuesIndex + "]));");								
							writeLine("		}");
							writeLine("		else");
							writeLine("		{");
							writeLine("			ps.setNull(" + psIndex + " , Types.NUMERIC);");
							writeLine("		}");
						}
						else
						{
							writeLine("		ps.setLong(" + psIndex + ", Long.parseLong(values[" + valuesIndex + "]));");
						}						
					}
					else if(colDataLength == null || colDataLength > 19) // Long with exponent (E+)
					{
						if (colIsNullable)
						{
							writeLine("		if(values[" + valuesIndex + "] != null)");
							writeLine("		{");
							writeLine("			ps.setDouble(" + psIndex + ", Double.parseDouble(values[" + valuesIndex + "]));");								
							writeLine("		}");
							writeLine("		else");
							writeLine("		{");
							writeLine("			ps.setNull(" + psIndex + " , Types.DOUBLE);");
							writeLine("		}");
						}
						else
						{
							writeLine("		ps.setDouble(" + psIndex + ", Double.parseDouble(values[" + valuesIndex + "]));");
						}
					}
				
					writeLine();
				}
				else if(colDataType.equals("FLOAT") || colDataType.equals("DECIMAL")) //Floats							
				{						
					if (colIsNullable)
					{
						writeLine("		if(values[" + valuesIndex + "] != null)");
						writeLine("		{");
						writeLine("			ps.setDouble(" + psIndex + ", Double.parseDouble(values[" + valuesIndex + "]));");								
						writeLine("		}");
						writeLine("		else");
						writeLine("		{");
						writeLine("			ps.setNull(" + psIndex + " , Types.DOUBLE);");
						writeLine("		}");
					}
					else
					{
						writeLine("		ps.setDouble(" + psIndex + ", Double.parseDouble(values[" + valuesIndex + "]));");
					}
					writeLine();
				}
				else if(colDataType.equals("CHAR") || colDataType.equals("VARCHAR")) // Strings
				{
					if (colIsNullable)
					{
						writeLine("		if(values[" + valuesIndex + "] != null)");
						writeLine("		{");
						
						// With no truncation setting the string is bound whole; "prefix" keeps the
						// last length/3 characters and any other setting keeps the first length/3.
						// With length 30 and "prefix", a 12-character value binds its last 10
						// characters.
						if(colIsTruncated == null)
						{
							writeLine("			ps.setString(" + psIndex + ", values[" + valuesIndex + "]); ");
						}
						else if(colIsTruncated.equals("prefix"))
						{
							writeLine("			ps.setString(" + psIndex + ", values[" + valuesIndex + "].length() > " + 
							 colDataLength/3 + " ? values[" + valuesIndex + "].substring(values[" + valuesIndex + "].length() - " + 
									 colDataLength/3 + ") : values[" + valuesIndex +"]); ");						
						}
						else
						{
							writeLine("			ps.setString(" + psIndex + ", values[" + valuesIndex + "].length() > " + 
							 colDataLength/3 + " ? values[" + valuesIndex + "].substring(0, " + (colDataLength/3) + ") : values[" + valuesIndex +"]); ");						
						}										
						
						writeLine("		}");
						writeLine("		else");
						writeLine("		{");
						writeLine("			ps.setNull(" + psIndex + " , Types.VARCHAR);");
						writeLine("		}");
					}
					else
					{
						// Same three truncation choices as the nullable case, without the null
						// check.
						if(colIsTruncated == null)
						{
							writeLine("			ps.setString(" + psIndex + ", values[" + valuesIndex + "]); ");
						}
						else if(colIsTruncated.equals("prefix"))
						{
							writeLine("			ps.setString(" + psIndex + ", values[" + valuesIndex + "].length() > " + 
							 colDataLength/3 + " ? values[" + valuesIndex + "].substring(values[" + valuesIndex + "].length() - " + 
									 colDataLength/3 + ") : values[" + valuesIndex +"]); ");	
						}
						else
						{
							writeLine("			ps.setString(" + psIndex + ", values[" + valuesIndex + "].length() > " + 
							 colDataLength/3 + " ? values[" + valuesIndex + "].substring(0, " + (colDataLength/3) + ") : values[" + valuesIndex +"]); ");
						}						
					}						
					writeLine();
				}
				else if(colDataType.equals("NVARCHAR"))// String (as Char, but take 3 times length)
				{			
					if(colIsNullable)
					{
						writeLine("		if(values[" + valuesIndex + "] != null)");
						writeLine("		{");
						
						// With no declared length the value is bound whole on both platforms;
						// otherwise Oracle cuts it to length/3 in the emitted code, and other
						// platforms pass the full length to StsLoaderPW.truncate.
						if(colDataLength == null)
						{
							writeLine("			ps.setString(" + psIndex + ", values[" + valuesIndex + "]); ");
						}
						else
						{
							writeLine("			if (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))");
							writeLine("			{");
							// On Oracle a value longer than length/3 is cut to length/3.
							// With length 30, an 11-character value keeps its first 10 characters.
							writeLine("				ps.setString(" + psIndex + ", values[" + valuesIndex + "].length() > " + 
									 colDataLength/3 + " ? values[" + valuesIndex + "].substring(0, " + (colDataLength/3) + 
									 		") : values[" + valuesIndex +"]); ");
							writeLine("			}");
							
							writeLine("			else");
							writeLine("			{");
							writeLine("				ps.setString(" + psIndex + ", StsLoaderPW.truncate" + 
									 "(values[" + valuesIndex + "], " + colDataLength + "));");
							writeLine("			}");
						}
						
						writeLine("		}");
						writeLine("		else");
						writeLine("		{");
						writeLine("			ps.setNull(" + psIndex + " , Types.VARCHAR);");
						writeLine("		}");
					}		
					else
					{
						if(colDataLength == null)
						{
							writeLine("		ps.setString(" + psIndex + ", values[" + valuesIndex + "]); ");
						}
						else 
						{
							writeLine("		if (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))");
							writeLine("		{");
							writeLine("			ps.setString(" + psIndex + ", values[" + valuesIndex + "].length() > " + 
									colDataLength/3 + " ? values[" + valuesIndex + "].substring(0, " + 
									(colDataLength/3) + 
										") : values[" + valuesIndex +"]); ");
							writeLine("		}");
							writeLine("		else");
							writeLine("		{");
							writeLine("			ps.setString(" + psIndex + ", StsLoaderPW.truncate" + 
									"(values[" + valuesIndex + "], " + colDataLength + "));");
							writeLine("		}");
						}
					}		
					writeLine();
				}
				else if(colDataType.equals("TIMESTAMP"))
				{						
					// Timestamps are converted by PsDateFormat.parse in the emitted code; nulls
					// bind as Types.TIMESTAMP.
					if (colIsNullable)
					{
						writeLine("		if(values[" + valuesIndex + "] != null)");
						writeLine("		{");
						writeLine("			ps.setTimestamp(" + psIndex + ", PsDateFormat.parse(values[" + valuesIndex + "]));");								
						writeLine("		}");
						writeLine("		else");
						writeLine("		{");
						writeLine("			ps.setNull(" + psIndex + " , Types.TIMESTAMP);");
						writeLine("		}");
					}
					else
					{
						writeLine("		ps.setTimestamp(" + psIndex + ", PsDateFormat.parse(values[" + valuesIndex + "]));");
					}
					writeLine();
				}
				else if(colDataType.equals("BOOLEAN"))
				{
					// Booleans are bound as their string text, while a null binds as
					// Types.BOOLEAN.
					if (colIsNullable)
					{
						writeLine("		if(values[" + valuesIndex + "] != null)");
						writeLine("		{");
						writeLine("			ps.setString(" + psIndex + ", values[" + valuesIndex + "]); ");
						writeLine("		}");
						writeLine("		else");
						writeLine("		{");
						writeLine("			ps.setNull(" + psIndex + " , Types.BOOLEAN);");
						writeLine("		}");
					}
					else
					{
						writeLine("		ps.setString(" + psIndex + ", values[" + valuesIndex + "]);");							
					}
					
					writeLine();
				}

				// Both indexes advance for every column reaching this point, including a type no
				// branch matches, which gets only its name comment yet still takes a placeholder
				// and a values slot.
				psIndex++;
				valuesIndex++;
			
		}	
		
		// After the loop psIndex is one past the last column placeholder: columns NAME, CODE and
		// DT_HASH bound at 2, 3 and 4 leave 5, the position of the Oracle WHERE placeholder when
		// the select list also counts a loaded received-timestamp column. The hash value is thus
		// bound twice on Oracle and once on MSSQL.
		writeLine("		if (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))");
		writeLine("		{");
		
			writeLine("			/* " + tableNameShortcut + "_HASH */");
			writeLine("			ps.setLong(" + psIndex + ", Long.parseLong(values[" + hashColumnIndex +"]));");
		
		writeLine("		}");
		
		writeLine("	}");	
	}
}
