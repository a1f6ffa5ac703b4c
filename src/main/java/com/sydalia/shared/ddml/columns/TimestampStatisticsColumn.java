package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.tables.Table;

import java.sql.Timestamp;

import org.jdom.Element;

/**
 * The timestamp column (shortcut_TIMESTAMP) of a statistics table. On MSSQL a table of a
 * partitioned view holds one time range, which a CHECK constraint on this column states, so the
 * view can route queries and inserts to it.
 */
public class TimestampStatisticsColumn extends StatisticableColumn {
	private Timestamp m_mssqlConstraintStartTime;
	private Timestamp m_mssqlConstraintEndTime;

	public TimestampStatisticsColumn(Element inputColumn, Table inputMotherTable) {
		super(inputColumn, inputMotherTable);
	}

	public void setMssqlConstraintStartTime(Timestamp startTime) {
		m_mssqlConstraintStartTime = startTime;
	}

	public void setMssqlConstraintEndTime(Timestamp endTime) {
		m_mssqlConstraintEndTime = endTime;
	}

	@Override
	public String getDBMSSpecificDDL(String dbmsName, String version, String storage) {
		String ddl = super.getDBMSSpecificDDL(dbmsName, version, storage);
		if (ddl.length() == 0 || !dbmsName.equalsIgnoreCase(Table.MSSQL)
				|| m_mssqlConstraintStartTime == null || m_mssqlConstraintEndTime == null) {
			return ddl;
		}
		return ddl + " CHECK (" + getName() + " BETWEEN convert(datetime,'" + m_mssqlConstraintStartTime + "',120) AND convert(datetime,'"
				+ m_mssqlConstraintEndTime + "',120))";
	}
}
