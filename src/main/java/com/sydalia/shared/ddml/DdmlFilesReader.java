package com.sydalia.shared.ddml;

import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Reads all the DDML files of a database schema (every .xml file of the tables definition
 * folder) and keeps the objects, by product. Also holds the values put in place of the
 * %%name%% marks of the DDL (tablespaces, database name) and the MSSQL file group names.
 */
public class DdmlFilesReader
{
	/** The folder of the DDML files, relative to the install root. */
	public static final String DDMLS_FOLDER = "./products/dbms/files/tables_definition/";

	/** The registry settings of a schema's database, by schema name. */
	private static final String DATABASE_REGISTRY_PATH = "/registry/products/%s/focalpoint/database/";

	/** The marks the DDL may hold, each filled from the registry setting of the same name. */
	private static final String[] SUBSTITUTED_SETTINGS = { "tab_large_tbs_name", "tab_medium_tbs_name", "tab_small_tbs_name",
			"tab_sts_tbs_name", "tab_infra_tbs_name", "ind_large_tbs_name", "ind_medium_tbs_name", "ind_small_tbs_name" };

	private static final Hashtable<String, DdmlFilesReader> m_instances = new Hashtable<String, DdmlFilesReader>();
	private static final Hashtable<String, String> m_fileGroupNames = new Hashtable<String, String>();
	private static final Hashtable<String, String> m_substitutions = new Hashtable<String, String>();

	private final Vector<Tables> m_tables = new Vector<Tables>();

	/**
	 * Reads every .xml file of the folder, in name order.
	 *
	 * @throws PssInternalException if the folder cannot be read or a file is invalid
	 */
	public DdmlFilesReader(String folder) throws PssInternalException
	{
		File[] files = new File(folder).listFiles();
		if (files == null)
		{
			throw new InfraException(null, "Cannot read the DDML folder " + folder);
		}
		Arrays.sort(files);
		for (File file : files)
		{
			if (file.isFile() && file.getName().toLowerCase().endsWith(".xml"))
			{
				m_tables.add(new DdmlFileReader(file).read());
			}
		}
	}

	/**
	 * @param schema the schema whose DDML files are read, e.g. pw; read once and kept
	 * @param useRegistrySettings true to take the DBMS, the partitioning and the substituted
	 *        values from the schema's database settings in the registry before reading
	 */
	public static synchronized DdmlFilesReader getInstance(String schema, boolean useRegistrySettings) throws PssInternalException
	{
		DdmlFilesReader reader = m_instances.get(schema);
		if (reader == null)
		{
			if (useRegistrySettings)
			{
				readRegistrySettings(schema);
			}
			reader = new DdmlFilesReader(DDMLS_FOLDER);
			m_instances.put(schema, reader);
		}
		return reader;
	}

	private static void readRegistrySettings(String schema) throws PssInternalException
	{
		String path = String.format(DATABASE_REGISTRY_PATH, schema);
		DdmlFileReader.dbms = QuickRegistry.getValueMadatory(path + "dbms");
		DdmlFileReader.partitionEnabled = Boolean.parseBoolean(getOptionalValue(path + "partitioned"));
		for (String setting : SUBSTITUTED_SETTINGS)
		{
			String value = getOptionalValue(path + setting);
			if (value != null)
				m_substitutions.put(setting, value);
			else
				m_substitutions.remove(setting);
		}
		String database = getOptionalValue(path + "sid");
		if (database != null)
			m_substitutions.put("databaseName", database);
		else
			m_substitutions.remove("databaseName");
	}

	private static String getOptionalValue(String path)
	{
		try
		{
			return QuickRegistry.getValue(path);
		}
		catch (PssInternalException e)
		{
			return null;
		}
	}

	public Vector<Tables> getTables()
	{
		return m_tables;
	}

	/**
	 * @return the table of that name in any of the files, or null
	 */
	public Table getTable(String name)
	{
		for (Tables tables : m_tables)
		{
			Table table = tables.getTable(name);
			if (table != null)
				return table;
		}
		return null;
	}

	/**
	 * @return the statistics and summary tables of the product in all the files, by name
	 */
	public Hashtable<String, StatisticsTable> getStatAndSummaryTablesOfProduct(String productCode)
	{
		Hashtable<String, StatisticsTable> result = new Hashtable<String, StatisticsTable>();
		for (Tables tables : m_tables)
		{
			result.putAll(tables.getStatAndSummaryTablesOfProduct(productCode));
		}
		return result;
	}

	/**
	 * @return the text with each known %%name%% mark replaced by its value
	 */
	public static String getSubstituted(String text)
	{
		String result = text;
		for (Map.Entry<String, String> entry : m_substitutions.entrySet())
		{
			result = result.replace("%%" + entry.getKey() + "%%", entry.getValue());
		}
		return result;
	}

	/**
	 * @return the file group name kept for the registry key, null when none is kept
	 */
	public static String getFileGroupName(String registryKey)
	{
		return m_fileGroupNames.get(registryKey);
	}

	public static void setFileGroupName(String registryKey, String fileGroupName)
	{
		m_fileGroupNames.put(registryKey, fileGroupName);
	}
}
