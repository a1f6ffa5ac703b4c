package com.sydalia.autodiscovery.topology;

/**
 * How the values of an entity property are stored: one value, or a set of values that a single
 * string holds separated by the delimiter.
 */
public class EntityPropertyMetaData {
	public enum PropertyType {
		SINGLE_VALUE,
		SET
	}

	private String m_name;
	private PropertyType m_type;
	private String m_delimiter;

	public EntityPropertyMetaData(String name, PropertyType type, String delimiter) {
		m_name = name;
		m_type = type;
		m_delimiter = delimiter;
	}

	public String getName() {
		return m_name;
	}

	public PropertyType getType() {
		return m_type;
	}

	/**
	 * A regular expression, since set values are split with String.split.
	 */
	public String getDelimiter() {
		return m_delimiter;
	}
}
