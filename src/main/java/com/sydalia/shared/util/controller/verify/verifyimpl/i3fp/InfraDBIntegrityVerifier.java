/*
 * Checks a reference between two configured tables with a predefined query, and fails when a
 * returned row has no matching key. init reads both table names and their column names. doTest
 * calls CheckForeignKey, which passes those names as parameters to the "CheckForeignKey" query in
 * in_cli2_predefined_queries.xml. It then reads every returned row and puts the id of each
 * offending row into the rule status.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl.i3fp;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;

import java.util.HashMap;

public class InfraDBIntegrityVerifier extends AbstractVerifier
{
	/**
	 * The m_table* fields name the referencing table and its key, deleted and id columns; the
	 * m_key* fields name the referenced table and its id and deleted columns.
	 */
	private String m_table;
	private String m_tableKeyColumn;
	private String m_tableDeletedColumn;
	private String m_tableIdColumn;
	private String m_keyTable;
	private String m_keyIdColumn;
	private String m_keyDeletedColumn;

	/**
	 * @see com.sydalia.shared.util.controller.verify.AbstractVerifier#init(Conf)
	 */
	public void init(Conf configuration) throws Exception
	{
		super.init(configuration);

		m_table = configuration.getString("table-name");
		m_tableKeyColumn = configuration.getString("table-key-column");
		m_tableDeletedColumn = configuration.getString("table-deleted-column");
		m_tableIdColumn = configuration.getString("table-id-column");
		m_keyTable = configuration.getString("key-table-name");
		m_keyIdColumn = configuration.getString("key-table-id-column");
		m_keyDeletedColumn = configuration.getString("key-table-deleted-column");
	}

	/**
	 * @see com.sydalia.shared.util.controller.verify.AbstractVerifier#doTest(RuleStatus, TaskParameters)
	 */
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) throws PssInternalException
	{
		return CheckForeignKey(status);
	}

	private boolean CheckForeignKey(RuleStatus status) throws PssInternalException
	{
		boolean isOk = true;

		// Recorded up front, so the report names both tables whether or not the query finds a
		// problem.
		status.put("TABLE", m_table);
		status.put("KEY", m_keyTable);

		Parameters queryParameters = new Parameters();

		queryParameters.setParameter("table", m_table);
		queryParameters.setParameter("table_key_column", m_tableKeyColumn);
		queryParameters.setParameter("table_deleted_column", m_tableDeletedColumn);
		queryParameters.setParameter("table_id_column", m_tableIdColumn);
		queryParameters.setParameter("key_table", m_keyTable);
		queryParameters.setParameter("key_id_column", m_keyIdColumn);
		queryParameters.setParameter("key_deleted_column", m_keyDeletedColumn);

		I3DbResultSetQuery query = new I3DbResultSetQuery("CheckForeignKey", "in_cli2_predefined_queries.xml",
		            queryParameters, null);

		try
		{
			HashMap<String, String> row;
			while ((row = query.getNext()) != null)
			{
				// A row whose KEY value is database null marks a broken reference. The loop keeps
				// reading after the first such row, and ID is put once for each offending row.
				if (new DbField(row.get("KEY")).isDbNull())
				{
					status.put("ID", new DbField(row.get("ID")).getString());
					isOk = false;
				}
			}
		}
		finally
		{
			// Frees the query even when getNext throws.
			query.free();
		}
		return isOk;
	}
}
