package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.exceptions.InvalidColumnTypeException;
import com.sydalia.shared.ddml.tables.BaselineTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

/**
 * Builds the column object of a column-definition element according to its table.
 */
public class ColumnsFactory {
	/**
	 * @param column a column-definition element
	 * @param motherTable the table the column belongs to
	 * @return a StatisticableColumn (the timestamp column a TimestampStatisticsColumn) for a
	 *         statistics or baseline table, a StandardColumn otherwise
	 * @throws InvalidColumnTypeException if the element names no data type or an unknown one
	 */
	public static Column createColumn(Element column, Table motherTable) throws InvalidColumnTypeException {
		String dataType = column.getAttributeValue(Column.dataTypeS);
		if (!StandardColumn.isKnownDataType(dataType)) {
			throw new InvalidColumnTypeException("Column " + column.getAttributeValue(Column.nameS) + " of table "
					+ motherTable.getName() + " has " + (dataType == null ? "no data type." : "an unknown data type: " + dataType + "."));
		}

		if (motherTable instanceof StatisticsTable) {
			String name = column.getAttributeValue(Column.nameS);
			if (name != null && name.equals(motherTable.getShortcut() + "_TIMESTAMP"))
				return new TimestampStatisticsColumn(column, motherTable);
			return new StatisticableColumn(column, motherTable);
		}
		if (motherTable instanceof BaselineTable) {
			return new StatisticableColumn(column, motherTable);
		}
		return new StandardColumn(column, motherTable);
	}
}
