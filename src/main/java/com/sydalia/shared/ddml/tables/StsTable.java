package com.sydalia.shared.ddml.tables;

import org.jdom.Element;

/**
 * The statistics table the STS loaders write to (the short time slice level, name suffix _S).
 * Indexes reach it only when marked sts-only-index (or for both levels), and on MSSQL it is
 * upgraded with the tables that are not statistics objects.
 */
public class StsTable extends StatisticsTable {
	public StsTable(Element inputTable) {
		super(inputTable);
	}
}
