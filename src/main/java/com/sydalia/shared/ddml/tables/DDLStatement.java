package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.util.InvalidVersionException;
import com.sydalia.shared.util.MultiLevelVersion;

/**
 * A free DDL statement attached to a table, run only on one DBMS, within a version range and,
 * optionally, for one installation type.
 */
public class DDLStatement {
	private final String m_statement;
	private final String m_dbms;
	private final MultiLevelVersion m_minVersion;
	private final MultiLevelVersion m_maxVersion;
	private final String m_installationType;

	/**
	 * @param statement the statement text
	 * @param dbms the DBMS it runs on
	 * @param minVersion the lowest DBMS version, null for no lower bound
	 * @param maxVersion the highest DBMS version, null for no upper bound
	 * @param installationType the installation type, null for all
	 */
	public DDLStatement(String statement, String dbms, String minVersion, String maxVersion, String installationType) {
		m_statement = statement;
		m_dbms = dbms;
		m_minVersion = toVersion(minVersion);
		m_maxVersion = toVersion(maxVersion);
		m_installationType = installationType;
	}

	private static MultiLevelVersion toVersion(String version) {
		if (version == null)
			return null;
		try {
			return new MultiLevelVersion(version);
		}
		catch (InvalidVersionException e) {
			DdmlLogger.println("Error: Invalid version \"" + version + "\" of a DBMS statement: " + e.getMessage());
			throw new IllegalArgumentException("Invalid version \"" + version + "\" of a DBMS statement", e);
		}
	}

	public String getStatement() {
		return m_statement;
	}

	public String getDBMS() {
		return m_dbms;
	}

	public MultiLevelVersion getMinVersion() {
		return m_minVersion;
	}

	public MultiLevelVersion getMaxVersion() {
		return m_maxVersion;
	}

	public String getInstallationType() {
		return m_installationType;
	}
}
