package com.sydalia.shared.dbms.nrt.loader;

import java.sql.PreparedStatement;
import java.util.HashMap;

/**
 * The load class of one table, generated from its DDML definition (see
 * com.sydalia.shared.dbms.utils.LoadClassesGenerator) under the package tables.&lt;product&gt;
 * as &lt;TABLE&gt;_&lt;hash of the table and its loaded columns&gt;. It holds the statements
 * that insert the table's rows; StsLoaderPW runs them.
 */
public abstract class StsLoadClass
{
	/**
	 * @return the statements run after the rows were inserted (for a statistics table with
	 *         snapshots, the copy of the rows from the temporary table), or null or none
	 */
	public abstract String[] getAdditionalDMLsTexts(long sliceStartTime);

	/**
	 * @return the insert of one row; a statistics table binds the received time at 1 and the
	 *         PWHG_ID at 2, a dimension table the received time at 1, and setParameters binds the
	 *         rest
	 */
	public abstract String getSqlInsertStatementText(long sliceStartTime);

	/**
	 * @return the type of the table, Table.TYPE_STATISTICS or Table.TYPE_DIMENSION
	 */
	public abstract String getTableType();

	/**
	 * @return the creation of the temporary table the rows go to first, or null when the rows go
	 *         to the table itself or the temporary table exists already
	 */
	public abstract String getCreateTemporaryTableText();

	/**
	 * @return the snapshot tables of the table, each with the insert that fills it from the
	 *         temporary table
	 */
	public abstract HashMap<String, String> getSnapshotTables();

	/**
	 * @return true when the table is summarized into timeslice tables
	 */
	public abstract boolean hasSummary();

	/**
	 * Binds the values of a row, the loaded columns of the table in their order (without the
	 * received time and the PWHG_ID); a null value binds null.
	 */
	public abstract void setParameters(PreparedStatement ps, String[] values) throws Exception;
}
