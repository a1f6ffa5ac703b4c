package com.sydalia.infra.db.manage;

import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Dumps the INFRA tables as padded text tables
 */
public class DbDump
{
	private static final String SEPARATOR = "|";
	private String m_idField;
	private LinkedList<String> m_namesSorted;
	private HashMap<String, Integer> m_columnsSizes;
	private boolean m_realPrint;
	private boolean m_isMain;
	private PrintStream m_out;
	private boolean m_closeOnExit;
	
	public DbDump(boolean isMain)
	{
		m_out = System.out;
		m_isMain = isMain;
		m_closeOnExit = false;
	}
	
	public DbDump(boolean isMain, String fileName) throws PssInternalException
	{
		m_out = new EnhancedFile(fileName).getUtf8PrintStream(true);
		m_closeOnExit = true;
		m_isMain = isMain;
	}

	/**
	 * Go over DB and put into file
	 * @throws PssInternalException
	 */
	public void dump() throws PssInternalException
	{
		try
		{
			dumpWrapped();
		}
		finally
		{
			if (m_closeOnExit)
			{
				m_out.close();
			}
		}
	}

	private void dumpWrapped() throws PssInternalException
	{
		m_realPrint = true;
		printLine("===> DUMP STARTING");
		
		// first of all, the TID
		if (m_isMain)
		{
			dump("INTI_TRANSLATED_ID");
			dump("INFF_INFORMER_FAILURES");
			
			// real main
			dump("INDP_DASHBOARD_PROCESSES");
			dump("INPP_APPLICATION_TYPE");
			dump("INAA_APPLICATION_APPTIER");
			dump("INCC_APPLICATION_CONNECTION");
			dump("INCC_APPLICATION_CONNECTION");
			dump("INIR_INSTALL_RECOMMEND");
			dump("INDI_DASHBOARD_IGNORE");
			dump("INSD_SPECIFIC_DEPENDENCY");
		}
		
		// static
		dump("INPX_PROXY");
		dump("INSM_SERVER_MACHINE");
		dump("INCE_INSTANCE");
		dump("INLL_INSTALLATION");
		dump("INII_INSTANCE_APPTIER");
		dump("INCL_CLUSTER");
		dump("INCS_CLUSTER_SERVER");

		dump("INTE_TECHNOLOGY");
		dump("INPR_PRODUCT");
		dump("INIT_INSTALLATION_TYPE");
		dump("INPT_PRODUCT_INSTALL_TYPE");		
		dump("INEN_ENVIRONMENT");		
		dump("INAP_APP_TIER");		
		dump("INAC_APP_TIERS_CONNECTION");		
		dump("INIC_INST_CONNECTION");
		dump("INVD_SLA_AVL_DEFS");

		// dependencies
		dump("INLS_LICENSE_INSTALLATION");
		dump("INID_INSTANCE_DEPENDENCY");
		dump("INLV_LIMIT_VIOLATION");
		dump("INLC_LICENSE");
		dump("INIS_I3_SYSTEM");

		// access
		dump("INPE_PERMISSIONS");
		dump("INOP_OPERATIONS");
		dump("INRO_ROLES");
		dump("INRP_ROLES_PERMISSIONS");
		dump("INUS_USERS");
		dump("INUR_USERS_ROLES");
		
		// specific
		dump("INAI_ACTION_ITEM");
		dump("INSQ_SEQUENCE");
		dump("INLD_LOCATION_DEFS");
		dump("INLR_LOCATION_RULES");
		dump("INAD_SLA_DEFS");
		dump("INAR_SLA_RULES");
		dump("INGD_GROUPS_DEFS");
		dump("INGR_GROUPS_RULES");
		dump("INVP_INSTALL_VERIFICATION");
		
		// maintenance
		dump("INDR_DOWNTIME_RULES");
		dump("INDC_DOWNTIME_CALENDAR");
	
		// updates
		dump("INUI_UPDATE");
		dump("INRU_REQUIRED_UPDATE");
		dump("INUT_UPDATE_ITEM");

		// last stuff
		dump("INSY_SYNC_MANAGER");
		
		m_realPrint = true;
		printLine("===> DUMP COMPLETE");
	}

	/**
	 * Dump one table
	 * @param table the table name
	 * @throws PssInternalException
	 */
	private void dump(String table) throws PssInternalException
	{
		String prefix;
		
		if (m_isMain)
		{
			prefix = InfraQueriesBuilder.MAIN_PREFIX;
		}
		else
		{
			prefix = InfraQueriesBuilder.PROXY_PREFIX;			
		}
		
		table = prefix + "_" + table;
		dumpFullName(table);
	}
	
	/**
	 * Dump a table in two rounds: first calculate column sizes, then print
	 * 
	 * @param table the table name
	 * @throws PssInternalException if failed
	 */
	private void dumpFullName(String table) throws PssInternalException
	{
		// first round: calculate sizes
		m_realPrint = false;
		m_columnsSizes = new HashMap<String, Integer>();
		m_namesSorted = null;
		m_idField = null;
		
		// process table to get only sizes
		boolean hasRows = dumpOrCalculate(table);
		
		if (hasRows == false)
		{
			return;
		}

		// second round: print data
		m_realPrint = true;
		dumpOrCalculate(table);
	}

	private boolean dumpOrCalculate(String table) throws PssInternalException
	{
		printLine("\n\n\n===> " + table + "\n");
		
		boolean first = true;
		String sql = "select * from " + table;
		
		if ( m_idField != null)
		{
			// order by the id field found in the first round
			sql += " order by " + m_idField;
		}
		
		I3DbFreeQuery query = new I3DbFreeQuery(sql);
		boolean hasRows = false;
		
		try
		{
			while (true)
			{
				Parameters row = query.getNextRow();
				
				if (row == null)
				{
					break;
				}
				
				if (first)
				{
					first = false;
					printHeader(row);
				}
				
				printRow(row);
				hasRows = true;
			}
		}
		finally
		{
			query.free();
		}
		return hasRows;
	}

	/**
	 * Print a line of parameters to the output
	 * @param line
	 * @throws PssInternalException
	 */
	private void printLine(String line) throws PssInternalException
	{
		if (m_realPrint == false)
		{
			// no printing on first round
			return;
		}

		m_out.print(line + "\n");
	}

	/**
	 * Print a row of parameters to the output
	 * @param row the parameters to print
	 * @throws PssInternalException
	 */
	private void printRow(Parameters row) throws PssInternalException
	{
		StringBuilder line = new StringBuilder();
		
		for (String name : getSortedNames(row))
		{
			String value = row.getParameterValue(name, true);
			
			// make sure there is no line jump - replace by "~"
			value = new EnhancedString(value).replaceAll("\r", "~");
			value = new EnhancedString(value).replaceAll("\n", "~");
			value = new EnhancedString(value).replaceAll("\t", "~");
			
			line.append(SEPARATOR + getValuePadded(name, value, true));
			updateColumnSize(name, value);
		}
		
		line.append(SEPARATOR);
		printLine(line.toString());
	}

	/**
	 * Get value padded to fit table
	 * @param name the column name
	 * @param value the value of current row
	 * @param rightAlign right alignment or left alignment?
	 * @return the padded value
	 * @throws InfraException
	 */
	private String getValuePadded(String name, String value, boolean rightAlign) throws InfraException
	{
		if (m_realPrint == false)
		{
			return "";
		}
		
		Integer requiredLength = m_columnsSizes.get(name);
		if (requiredLength == null)
		{
			throw new InfraException(null, "column " + name + " not found");
		}
		
		if (value.length() == requiredLength)
		{
			return value;
		}
		
		String format = "%";
		if (rightAlign == false)
		{
			format += "-";
		}
		
		format += requiredLength + "s";
		return String.format(format, value);
	}

	/**
	 * A row was added: get padding size right
	 * @param name the column name
	 * @param value the value of current row
	 * @throws PssInternalException if failed
	 */
	private void updateColumnSize(String name, String value) throws PssInternalException
	{
		if (m_realPrint)
		{
			// no need for data
			return;
		}
		
		Integer size = m_columnsSizes.get(name);
		if (size != null)
		{
			if (size > value.length())
			{
				// no change needed
				return;
			}
		}
		
		size = value.length();
		m_columnsSizes.put(name, size);
	}

	/**
	 * Print a header showing names of columns
	 * @param row the row to print
	 * @throws PssInternalException if failed
	 */
	private void printHeader(Parameters row) throws PssInternalException
	{
		StringBuilder line = new StringBuilder();
		
		for (String name : getSortedNames(row))
		{
			line.append(SEPARATOR + getValuePadded(name, name, false));
			updateColumnSize(name, name);
		}
		
		line.append(SEPARATOR);
		printLine(line.toString());
	}

	/**
	 * Get the column names sorted, with the ID first and internal fields last
	 * @param row
	 * @return
	 * @throws PssInternalException
	 */
	private LinkedList<String> getSortedNames(Parameters row) throws PssInternalException
	{
		if (m_namesSorted != null)
		{
			return m_namesSorted;
		}
		
		m_namesSorted = new LinkedList<String>();
		m_namesSorted.addAll(row.getParameters().keySet());
		Collections.sort(m_namesSorted);
		
		// put ID in the beginning
		String prefix = m_namesSorted.getFirst().substring(0, 5);
		String idField = prefix + "ID";
		if (m_namesSorted.remove(idField))
		{
			m_namesSorted.addFirst(idField);
			m_idField = idField;
		}
		
		// move internal fields to the end
		moveToEnd(m_namesSorted, prefix, "CREATE_TIME");
		moveToEnd(m_namesSorted, prefix, "UPDATE_TIME");
		moveToEnd(m_namesSorted, prefix, "DELETED");

		return m_namesSorted;
	}

	private void moveToEnd(LinkedList<String> names, String prefix, String name)
	{
		String field = prefix + name;
		if (names.remove(field))
		{
			names.addLast(field);
		}
	}
}
