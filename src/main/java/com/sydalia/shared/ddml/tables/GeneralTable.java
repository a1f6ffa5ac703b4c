package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.ddml.DdmlLogger;

import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

/**
 * A table that holds no statistics: infrastructure, history, dimension tables and the like. Its
 * type is the table-definition's type attribute.
 */
public class GeneralTable extends Table {
	public static final List<String> tableTypes = Arrays.asList(TYPE_INTERNAL, TYPE_HISTORY, TYPE_TUNER, TYPE_EVENTS,
			TYPE_PWOTHER, TYPE_AVAILABILITY, TYPE_NORMALIZE, TYPE_FREE, TYPE_DIMENSION);

	// Set by validate, which runs inside the Table constructor: no initializer.
	private String m_tableType;

	public GeneralTable(Element inputTable) {
		super(inputTable);
	}

	@Override
	protected void validate(Element table) {
		m_tableType = table.getAttributeValue(typeS);
		if (m_tableType == null || !tableTypes.contains(m_tableType)) {
			DdmlLogger.println("Error: Table " + table.getAttributeValue(nameS) + " has an invalid " + typeS + " attribute: " + m_tableType + ".");
			valid = false;
		}
		super.validate(table);
	}

	/**
	 * These tables may carry any of the prefixes, the PW one included.
	 */
	@Override
	protected void setName(String inputName) {
		tableNameRegExpS = allTableNameRegExpS;
		super.setName(inputName);
	}

	@Override
	public String getTableType() {
		return m_tableType;
	}
}
