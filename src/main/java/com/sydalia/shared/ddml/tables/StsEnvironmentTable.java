package com.sydalia.shared.ddml.tables;

import org.jdom.Element;

/**
 * The environment table the STS loaders write to (suffix _S), see StsTable.
 */
public class StsEnvironmentTable extends EnvironmentTable {
	public StsEnvironmentTable(Element inputTable) {
		super(inputTable);
	}
}
