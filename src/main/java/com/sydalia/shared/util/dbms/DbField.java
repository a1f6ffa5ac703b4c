package com.sydalia.shared.util.dbms;

import com.sydalia.infra.db.DatabaseException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.PsDateFormat;

import java.text.ParseException;

/**
 * Wraps one value read from a result row. It also holds static helpers that render Java values as
 * SQL literal text.
 */
public class DbField {
	public static final String NULL = "NULL";

	private Object m_field;

	public DbField(Object field) {
		m_field = field;
	}

	/**
	 * This method converts a boolean to the way it should be sent to DB. All
	 * booleans should be converted to varchar via this method and back via
	 * {@link #getIndication}
	 * 
	 * @param b
	 *            the boolean flag to convert to string
	 * @return 'T' - if b is true, else: 'F'
	 */
	public static String toIndication(boolean b) {
		if (b)
			return "T";
		return "F";
	}

	/**
	 * The GMT text of a time, without apostrophes.
	 */
	public static String toTime(long time) {
		return toTime(Long.valueOf(time), false);
	}

	public static String toTime(Long time, boolean withApostrophe) {
		String retVal = null;

		// A null time always becomes the bare NULL literal, whatever withApostrophe says.
		if (time == null)
			retVal = wrapNullable(time);
		else {
			retVal = PsDateFormat.formatGMT(time.longValue());
			// With withApostrophe set, the formatted GMT date is wrapped in single quotes.
			if (withApostrophe)
				retVal = wrapNullable(retVal);
		}
		return retVal;
	}

	/**
	 * 
	 * @param integer
	 * @return NULL or integer.toString()
	 */
	public static String toInteger(Integer integer) {
		String str = null;

		if (integer == null)
			str = wrapNullable(integer);
		else
			str = integer.toString();

		return str;
	}

	/**
	 * Wrap value in single quotes (') if not null and not already wrapped, or NULL if null
	 * 
	 * @param value
	 * @return
	 */
	public static String wrapNullable(Object value) {
		if (value == null)
			return NULL;
		else if (alreadyWrapped(value))
			return value.toString();
		else
			return "'" + value.toString() + "'";
	}

	/**
	 * True when the text both starts and ends with a single quote. Such a value is passed through
	 * unchanged, so wrapping it a second time adds no extra quotes.
	 */
	private static boolean alreadyWrapped(Object value) {
		String strValue = value.toString();
		return strValue.startsWith("\'") && strValue.endsWith("\'");
	}

	/**
	 * Returns the string value if not null, or NULL if null
	 * 
	 * @param value
	 * @return
	 */
	public static String wrapNullableNonQuated(Object value) {
		if (value == null)
			return NULL;
		else
			return value.toString();
	}

	/**
	 * This method converts the given string to boolean. used as counter pair to
	 * {@link #toIndication}: when grabbing a boolean flag from resultSet
	 * 
	 * @return true if string is T, false otherwise
	 */
	public boolean getIndication() {
		// m_field must not be null here. Only the exact text "T" is true; "t", "true" and "" are
		// all false.
		if (m_field.equals("T"))
			return true;
		return false;
	}

	/*
	 * This method converts a Long field from a retrieved row to a Java long
	 * 
	 * @return Long
	 */
	public Long getLong() {
		if (isDbNull())
			return (Long) null;
		// Text that is not a number throws NumberFormatException.
		return new Long(m_field.toString());
	}

	/*
	 * This method converts a String field from a retrieved row to a Java String
	 * 
	 * @return String
	 */
	public String getString() {
		if (isDbNull())
			return null;
		return m_field.toString();
	}

	/**
	 * 
	 * @return the database table's Integer element as java.lang.Integer, or
	 *         null if the field is null or empty
	 */
	public Integer getInteger() {
		if (isDbNull())
			return (Integer) null;
		return new Integer(m_field.toString());
	}

	public Long getTime() throws PssInternalException {
		if (isDbNull())
			return (Long) null;

		try {
			long time = PsDateFormat.parseGMT(m_field.toString()).getTime();
			return new Long(time);
		} catch (ParseException pExep) {
			// A date that cannot be parsed is reported with the raw field text.
			throw new RetrieverException("error formatting date field " + m_field, pExep);
		}
	}

	/**
	 * An empty string counts as DB null, so the getters return null for "" instead of failing to
	 * parse it.
	 */
	public boolean isDbNull() {
		return (m_field == null || m_field.toString().length() == 0);
	}

	/**
	 * Stops at the first character that is not allowed. With fail set it throws, naming the
	 * character and the whole string; otherwise it returns false. An empty string passes, and str
	 * must not be null.
	 */
	public static boolean isValidDbTextField(String str, boolean fail, char... moreValidChars) throws PssInternalException {
		boolean retVal = true;

		char chr;

		for (int i = 0; retVal && (i < str.length()); ++i) {
			chr = str.charAt(i);
			retVal = isValidChar(chr, moreValidChars);
			if (!retVal && fail) {
				DatabaseException dbExep = new DatabaseException(null, "invalid character");
				dbExep.setErrorNumber(17533);
				dbExep.setParameter("char", Character.toString(chr));
				dbExep.setParameter("field", str);
				throw dbExep;
			}
		}

		return retVal;
	}

	// empty is invalid unless emptyIsLegal is set
	public static boolean isValidDbTextField(String str2Check, boolean fail, boolean emptyIsLegal, char... moreValidChars) throws PssInternalException {
		boolean retVal = true;

		// null is treated as the empty string.
		if (str2Check == null)
			str2Check = "";

		// The empty check only applies when fail is set. With fail false, an empty string goes on
		// and is reported valid.
		if (str2Check.equals("") && !emptyIsLegal && fail) {
			DatabaseException dbExep = new DatabaseException(null, "cannot be empty");
			dbExep.setErrorNumber(17532);
			throw dbExep;
		}

		retVal = isValidDbTextField(str2Check, fail, moreValidChars);

		return retVal;
	}

	/**
	 * Allows ASCII letters, digits, '_', '-', ' ' and '.'. Any other character, including
	 * non-ASCII letters, is allowed only if it is listed in moreValidChars.
	 */
	public static boolean isValidChar(char chr, char... moreValidChars) {
		boolean retVal = (((chr <= 'z') && (chr >= 'a')) || ((chr <= 'Z') && (chr >= 'A'))
				|| (chr == '_') || (chr == '-') || (chr == ' ')
						|| ((chr <= '9') && (chr >= '0')) || (chr == '.'));

		if (retVal)
			return retVal;
		for (char moreValidChar : moreValidChars) {
			if (chr == moreValidChar) {
				retVal = true;
				break;
			}
		}

		return retVal;
	}
}
