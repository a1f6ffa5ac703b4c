package com.sydalia.shared.ddml.statistics;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

/**
 * Builds the statistics object of a statistics-definition element (MSSQL only).
 */
public class StatisticsFactory
{
	public static Statistics createStatistics(Element statistics, Table motherTable)
	{
		return new Statistics(statistics, motherTable);
	}
}
