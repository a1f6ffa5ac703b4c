package com.sydalia.shared.ddml.tables;

import org.jdom.Element;

/**
 * A statistics table of environment data: rows belong to an environment (shortcut_ENV_ID)
 * rather than an instance, so the instance column is not mandatory and it is partitioned by
 * timestamp only.
 */
public class EnvironmentTable extends StatisticsTable {
	public EnvironmentTable(Element inputTable) {
		super(inputTable);
	}

	@Override
	public String getTableType() {
		return TYPE_ENVIRONMENT;
	}
}
