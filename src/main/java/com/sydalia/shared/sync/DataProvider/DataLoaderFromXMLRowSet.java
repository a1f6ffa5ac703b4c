package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.util.PsDateFormat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Types;
import java.text.ParseException;
import java.util.Iterator;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class DataLoaderFromXMLRowSet extends DataLoader {

	public DataLoaderFromXMLRowSet(DataInterface _factory) {
		super(_factory);
	}
	public DataLoaderFromXMLRowSet() {
	}
	/**
	 * Returns null for any element not named row (case ignored). Otherwise each child becomes a
	 * field named after its element and holds its parsed text.
	 */
	@SuppressWarnings("unchecked")
	public DataInterface toData(Object source) {
		DataInterface ret=null;
		Element row = (Element)source;
		if (row.getName().equalsIgnoreCase("row")) {
			// create new row
			ret =  (DataInterface)factory.clone();
			for (Iterator<?> it = row.getChildren().iterator(); it.hasNext();) {
				Element column = (Element)it.next();
				int valType = Types.VARCHAR;
				try {
					if (column.getAttribute("type") != null)
						valType = column.getAttribute("type").getIntValue();
				} catch (DataConversionException ex) {
					// In case the property type does not defined , use the default VARCHAR
				}	
				// and set the parsed value in new column
				Object val = parseValue(valType, column.getText());
				ret.setFieldValue(column.getName(), val);
			}
		}
		return ret;			
	}
	
	/**
	 * Null text gives null, and so do a type with no case below and an unparsable date or time.
	 * Bad numeric text throws NumberFormatException instead.
	 */
	private Object parseValue(int type, String strVal) {
		Object ret = null;
		if (strVal == null)
			return null;
		switch (type) {
			case Types.TINYINT: { // Parse as java.lang.Byte
				ret = new Byte(strVal);
				break;
			}
			case Types.BIGINT: { // Parse as java.math.BigInteger
				ret = new BigInteger(strVal);
				break;
			}
			case Types.LONGVARCHAR: { // Parse as java.lang.String
				ret = strVal;
				break;
			}
			// Only the first character is kept; empty text throws StringIndexOutOfBoundsException.
			case Types.CHAR: { // Parse as java.lang.Character
				ret = new Character(strVal.charAt(0));
				break;
			}
			case Types.DECIMAL: { // Parse as java.math.BigDecimal
				ret = new BigDecimal(strVal);
				break;
			}
			case Types.VARCHAR: { // Parse as java.lang.String
				ret = strVal;
				break;
			}
			case Types.DOUBLE: { // Parse as java.lang.Double
				ret = new Double(strVal);
				break;
			}
			case Types.FLOAT: { // Parse as java.lang.Float
				ret = new Float(strVal);
				break;
			}
			case Types.INTEGER: { // Parse as java.lang.Integer
				ret = new Integer(strVal);
				break;
			}
			case Types.NUMERIC: { // Parse as java.math.BigDecimal
				ret = new BigDecimal(strVal);
				break;
			}
			case Types.REAL: { // Parse as java.math.BigDecimal
				ret = new BigDecimal(strVal);
				break;
			}
			case Types.SMALLINT: { // Parse as java.lang.Short
				ret = new Short(strVal);
				break;
			}
			// A parse failure is swallowed and leaves ret null, the same as in the time and
			// timestamp cases.
			case Types.DATE: { // Parse as java.sql.Date
				try {
					ret = new Date(PsDateFormat.parseGMT(strVal).getTime());
				} catch (ParseException e) {
				}
				break;
			}
			case Types.TIME: { // Parse as java.sql.Time
				try {
					ret = new Time(PsDateFormat.parseGMT(strVal).getTime());
				} catch (ParseException e) {
				}
				break;
			}
			case Types.TIMESTAMP: { // Parse as java.util.Date
				try {
					ret = PsDateFormat.parseGMT(strVal);
				} catch (ParseException e) {
				}
				break;
			}
			default: {
				break;
			}
		}
		return ret;
	}
}
