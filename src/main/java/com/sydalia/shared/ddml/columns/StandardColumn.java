/*
 * Checks the data type, length, scale, length units, not-logged flag and default read for a
 * column, and writes them back as each DBMS's column type text. The setters log each problem
 * through DdmlLogger and clear valid rather than throwing, so one pass can report several faults
 * in the same column. getDBMSSpecificDataType builds on getDBMSSpecificOnlyDataType: the latter
 * picks the bare type name, and the former adds the length, scale, units or identity clause that
 * the DBMS needs.
 */
package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.BooleanUtil;

import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

/**
 * A column of any table that is not a statistics table. Holds the data types of the DDML and
 * their translation into each DBMS.
 */
public class StandardColumn extends Column {
	/** The data types a column-definition may name. */
	public static final List<String> dataTypes = Arrays.asList(integerS, numberS, identityS, decimalS, floatS,
			booleanS, charS, varcharS, clobS, blobS, uniqueIntegerS, timestampS, varbinaryS, xmlS, NvarcharS, longVarcharS);

	/** The data types that need a data-length. */
	private static final List<String> typesWithLength = Arrays.asList(integerS, numberS, decimalS, charS, varcharS,
			NvarcharS, varbinaryS);

	/**
	 * Only these two values are accepted as data-length units; setDataLengthUnits stores them
	 * upper-cased and getDBMSSpecificDataType writes them on Oracle only.
	 */
	public static final String BYTE_UNITS = "BYTE";
	public static final String CHAR_UNITS = "CHAR";

	public StandardColumn(Element inputColumn, Table inputMotherTable) {
		super(inputColumn, inputMotherTable);
	}

	/**
	 * Case-insensitive, so varchar and VARCHAR both match; null counts as unknown rather than
	 * throwing.
	 */
	public static boolean isKnownDataType(String dataType) {
		return dataType != null && dataTypes.contains(dataType.toUpperCase());
	}

	@Override
	protected void setDataTypeAndLength(String inputDataType, String inputDataLength, String inputDataScale) {
		// Each check logs and clears valid; the two early returns leave before dataType is
		// assigned, so the length and scale checks never run on a missing or unknown type.
		if (inputDataType == null) {
			DdmlLogger.println("Error: Missing " + dataTypeS + " attribute in <" + columnS + "> tag of " + name + ".");
			valid = false;
			return;
		}
		if (!isKnownDataType(inputDataType)) {
			DdmlLogger.println("Error: Column " + name + " has an unknown data type: " + inputDataType + ".");
			valid = false;
			return;
		}
		// Stored upper-cased so the equals checks against the type constants in this class match
		// whatever case the DDML used.
		dataType = inputDataType.toUpperCase();

		if (inputDataLength != null) {
			try {
				// The text is trimmed, so " 12 " gives 12; a zero or negative length is logged as
				// invalid but still stored.
				dataLength = Integer.valueOf(inputDataLength.trim());
				if (dataLength.intValue() <= 0) {
					DdmlLogger.println("Error: The " + dataLengthS + " of column " + name + " must be positive.");
					valid = false;
				}
			}
			catch (NumberFormatException e) {
				DdmlLogger.println("Error: Encountered non numeric " + dataLengthS + " value \"" + inputDataLength + "\" in column " + name + ".");
				valid = false;
			}
		}
		else if (requiresDataLength()) {
			DdmlLogger.println("Error: Missing " + dataLengthS + " attribute for " + dataType + " column " + name + ".");
			valid = false;
		}

		if (inputDataScale != null) {
			// A scale on any other type, e.g. VARCHAR, ends the checks here.
			if (!dataType.equals(numberS) && !dataType.equals(decimalS)) {
				DdmlLogger.println("Error: " + dataScaleS + " is allowed only on " + numberS + " and " + decimalS + " columns (" + name + ").");
				valid = false;
				return;
			}
			try {
				dataScale = Integer.parseInt(inputDataScale.trim());
			}
			catch (NumberFormatException e) {
				DdmlLogger.println("Error: Encountered non numeric " + dataScaleS + " value \"" + inputDataScale + "\" in column " + name + ".");
				valid = false;
				return;
			}
			// Length 5 with scale 6, or any scale of -1, is invalid; without a length only the
			// lower bound applies.
			if (dataScale < 0 || (dataLength != null && dataScale > dataLength.intValue())) {
				DdmlLogger.println("Error: The " + dataScaleS + " of column " + name + " must be between 0 and its " + dataLengthS + ".");
				valid = false;
			}
		}
	}

	@Override
	protected void setDataLengthUnits(String inputDataLengthUnits) {
		// No attribute leaves m_dataLengthUnits as it was; BYTE or CHAR in any case is accepted.
		if (inputDataLengthUnits == null)
			return;
		if (inputDataLengthUnits.equalsIgnoreCase(BYTE_UNITS) || inputDataLengthUnits.equalsIgnoreCase(CHAR_UNITS)) {
			m_dataLengthUnits = inputDataLengthUnits.toUpperCase();
		}
		else {
			DdmlLogger.println("Error: Encountered invalid " + dataLengthUnitsS + " value: " + inputDataLengthUnits + ". Expected: "
					+ BYTE_UNITS + " or " + CHAR_UNITS + ".");
			valid = false;
		}
	}

	@Override
	protected void setNotLogged(String inputNotLogged) {
		if (inputNotLogged == null)
			return;
		try {
			// A value the BooleanUtil conversion rejects with IllegalArgumentException is logged
			// and marks the column invalid.
			m_notLogged = BooleanUtil.convertBooleanStringToBoolean(inputNotLogged);
		}
		catch (IllegalArgumentException e) {
			DdmlLogger.println("Error: Encountered invalid " + notLoggedS + " value: " + inputNotLogged + ". Expected: TRUE or FALSE.");
			valid = false;
		}
	}

	@Override
	protected void setNotLogged(boolean notLogged) {
		m_notLogged = notLogged;
	}

	@Override
	public void setDefault(String inputDefault) {
		defaultValue = inputDefault;
	}

	@Override
	protected String getDBMSSpecificNotLoggedAttr(String dbms, String version) {
		// Only UDB gets the NOT LOGGED clause; on every other DBMS the flag does not change the
		// DDL.
		if (m_notLogged && dbms.equalsIgnoreCase(Table.UDB))
			return " NOT LOGGED";
		return "";
	}

	@Override
	public String getDataType() {
		return dataType;
	}

	@Override
	public boolean requiresDataLength() {
		// False until a known data type has been stored.
		return dataType != null && typesWithLength.contains(dataType);
	}

	/**
	 * The default value is written as given in the DDML (an SQL literal or expression).
	 */
	@Override
	public String getDBMSSpecificDefault(String dbms, String version) {
		if (defaultValue == null)
			return "";
		// The default is written as given: "0" becomes " DEFAULT 0".
		return " DEFAULT " + defaultValue;
	}

	@Override
	public String getDBMSSpecificDataType(String dbmsName, String dbmsVersion) {
		// The bare name comes first, then the clause depends on the DDML type; a missing length
		// counts as 0, and units are added on Oracle only: VARCHAR length 30 with CHAR units gives
		// VARCHAR2(30 CHAR) on Oracle and VARCHAR(30) elsewhere.
		String type = getDBMSSpecificOnlyDataType(dbmsName, dbmsVersion);
		int length = (dataLength == null) ? 0 : dataLength.intValue();
		String units = (m_dataLengthUnits != null && dbmsName.equalsIgnoreCase(Table.ORACLE)) ? " " + m_dataLengthUnits : "";

		// INTEGER length 20 gives NUMBER(20) on Oracle and NUMERIC(20) on MSSQL; length 12 gives
		// BIGINT on UDB with no length, since lengths up to 18 fit the integer type already
		// chosen.
		if (dataType.equals(integerS) || dataType.equals(uniqueIntegerS)) {
			if (dbmsName.equalsIgnoreCase(Table.ORACLE))
				return (dataLength == null) ? type : type + "(" + length + ")";
			return (length > 18) ? type + "(" + length + ")" : type;
		}
		// Scale 0 is left out: NUMBER length 10 gives NUMBER(10) on Oracle, and with scale 2
		// NUMBER(10,2).
		if (dataType.equals(numberS) || dataType.equals(decimalS))
			return type + "(" + length + (dataScale > 0 ? "," + dataScale : "") + ")";
		if (dataType.equals(charS) || dataType.equals(varcharS) || dataType.equals(NvarcharS))
			return type + "(" + length + units + ")";
		if (dataType.equals(booleanS))
			return type + "(1)";
		// UDB ignores the bare type name and writes a bit-data VARCHAR: length 16 gives
		// VARCHAR(16) FOR BIT DATA.
		if (dataType.equals(varbinaryS)) {
			if (dbmsName.equalsIgnoreCase(Table.UDB))
				return "VARCHAR(" + length + ") FOR BIT DATA";
			return type + "(" + length + ")";
		}
		// Each DBMS has its own auto-increment clause; Oracle gets a plain NUMBER with a length of
		// 9 when none is given.
		if (dataType.equals(identityS)) {
			if (dbmsName.equalsIgnoreCase(Table.MSSQL))
				return type + " IDENTITY(1,1)";
			if (dbmsName.equalsIgnoreCase(Table.MYSQL))
				return type + " AUTO_INCREMENT";
			if (dbmsName.equalsIgnoreCase(Table.ASA))
				return type + " DEFAULT AUTOINCREMENT";
			if (dbmsName.equalsIgnoreCase(Table.ORACLE))
				return type + "(" + (dataLength == null ? 9 : length) + ")";
			return type + " GENERATED BY DEFAULT AS IDENTITY";
		}
		// FLOAT, TIMESTAMP, CLOB, BLOB, LONG VARCHAR and XML take no length, so the bare name is
		// returned.
		return type;
	}

	/**
	 * @return the DBMS type name alone, without length or scale
	 */
	@Override
	public String getDBMSSpecificOnlyDataType(String dbmsName, String dbmsVersion) {
		// The DBMS name is compared case-insensitively; a DBMS matching none of the flags takes
		// the last branch of each choice below.
		boolean oracle = dbmsName.equalsIgnoreCase(Table.ORACLE);
		boolean mssql = dbmsName.equalsIgnoreCase(Table.MSSQL);
		boolean mysql = dbmsName.equalsIgnoreCase(Table.MYSQL);
		boolean udb = dbmsName.equalsIgnoreCase(Table.UDB);
		boolean asa = dbmsName.equalsIgnoreCase(Table.ASA);
		int length = (dataLength == null) ? 0 : dataLength.intValue();

		if (dataType.equals(integerS) || dataType.equals(uniqueIntegerS)) {
			if (oracle)
				return "NUMBER";
			// Integer width by length: over 18 digits needs an exact numeric type, 10 to 18 digits
			// fit BIGINT, up to 9 a plain INT or INTEGER, while Oracle uses NUMBER for all.
			if (length > 18)
				return (mssql || asa) ? "NUMERIC" : "DECIMAL";
			if (length > 9)
				return "BIGINT";
			return (mssql || mysql) ? "INT" : "INTEGER";
		}
		if (dataType.equals(identityS)) {
			if (oracle)
				return "NUMBER";
			return (mssql || mysql) ? "INT" : "INTEGER";
		}
		if (dataType.equals(numberS))
			return oracle ? "NUMBER" : (mssql || asa) ? "NUMERIC" : "DECIMAL";
		if (dataType.equals(decimalS))
			return oracle ? "NUMBER" : "DECIMAL";
		if (dataType.equals(floatS))
			return (oracle || mssql) ? "FLOAT" : "DOUBLE";
		if (dataType.equals(booleanS) || dataType.equals(charS))
			return "CHAR";
		if (dataType.equals(varcharS))
			return oracle ? "VARCHAR2" : "VARCHAR";
		if (dataType.equals(NvarcharS))
			return oracle ? "NVARCHAR2" : udb ? "VARGRAPHIC" : dbmsName.equalsIgnoreCase(Table.HSQL) ? "VARCHAR" : "NVARCHAR";
		if (dataType.equals(timestampS))
			return oracle ? "DATE" : (mssql || mysql) ? "DATETIME" : "TIMESTAMP";
		if (dataType.equals(varbinaryS))
			return oracle ? "RAW" : "VARBINARY";
		// On MSSQL the large-object types carry their size in the name (VARCHAR(MAX),
		// VARBINARY(MAX)), and getDBMSSpecificDataType adds nothing to them.
		if (dataType.equals(clobS))
			return mssql ? "VARCHAR(MAX)" : mysql ? "LONGTEXT" : asa ? "LONG VARCHAR" : "CLOB";
		if (dataType.equals(longVarcharS))
			return oracle ? "CLOB" : mssql ? "TEXT" : mysql ? "LONGTEXT" : dbmsName.equalsIgnoreCase(Table.HSQL) ? "LONGVARCHAR" : "LONG VARCHAR";
		if (dataType.equals(blobS))
			return mssql ? "VARBINARY(MAX)" : mysql ? "LONGBLOB" : asa ? "LONG BINARY" : "BLOB";
		if (dataType.equals(xmlS))
			return oracle ? "XMLTYPE" : mysql ? "LONGTEXT" : dbmsName.equalsIgnoreCase(Table.HSQL) ? "CLOB" : "XML";
		// A stored type matched by none of the branches is written as it stands.
		return dataType;
	}
}
