/*
 * Maps an SQL column type name to the formatter that renders its values as SQL literals. A static
 * table is filled on the first lookup, and each lookup upper-cases the name before asking the
 * table for an instance.
 */
package com.sydalia.infra.upgrade.v90tov95.db.column;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;
import com.sydalia.shared.util.string.EnhancedString;

public class ColumnTypeFactory {
	
	
	private static ClassesTable<AbstractColumType> m_columnsType = null;
	
	/**
	 * Builds the table in a local variable and assigns the field only when all entries are in, so
	 * m_columnsType is either null or complete.
	 */
	private static void init(){
		if (m_columnsType == null){
			ClassesTable<AbstractColumType> columnsType = new ClassesTable<AbstractColumType>();
			columnsType.addClassHandler("BIGINT", ColumTypeNumber.class);
			columnsType.addClassHandler("DECIMAL", ColumTypeNumber.class);
			columnsType.addClassHandler("INT", ColumTypeNumber.class);
			columnsType.addClassHandler("NUMERIC", ColumTypeNumber.class);
			columnsType.addClassHandler("REAL", ColumTypeNumber.class);
			columnsType.addClassHandler("SMALLINT", ColumTypeNumber.class);
			columnsType.addClassHandler("TINYINT", ColumTypeNumber.class);
			// NUMBER and VARCHAR2 sit next to the generic names so either spelling resolves.
			columnsType.addClassHandler("NUMBER", ColumTypeNumber.class); //oracle!!!
			columnsType.addClassHandler("VARCHAR", ColumTypeString.class);
			columnsType.addClassHandler("CHAR", ColumTypeString.class);
			columnsType.addClassHandler("VARCHAR2", ColumTypeString.class); //oracle!!!
			columnsType.addClassHandler("DATE", ColumTypeDate.class);
			columnsType.addClassHandler("DATETIME", ColumTypeDate.class);
				
			m_columnsType = columnsType;				
		}
	}
	
	
	public static AbstractColumType getColumnType(String name) throws PssInternalException{
		init();
		// Upper-casing lets "varchar" and "VarChar" both find the VARCHAR entry.
		return m_columnsType.getClassInstance(EnhancedString.upper(name), true, true);
	}

}
