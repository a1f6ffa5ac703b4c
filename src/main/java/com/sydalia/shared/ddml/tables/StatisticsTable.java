package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.util.BooleanUtil;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.columns.StatisticableColumn;
import com.sydalia.shared.ddml.columns.TimestampStatisticsColumn;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;
import com.sydalia.shared.ddml.views.StatisticsView;
import com.sydalia.shared.ddml.views.View;
import com.sydalia.shared.partition.PartitionUtilitySQLServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.StringUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Element;

/**
 * Statistics table:
 * A statistics table (other than a summary table) may hold summary level tables,
 * declared by the summary tags, and a baseline table, declared by the baseline tag.
 *
 * Additional attributes for statistics tables:
 * 1. "ignore-on-load": indicates whether data is not loaded into this table.
 * 2. "summary-hook": free text kept for the summary of this table.
 * 3. "external-purge": "all" or a comma separated list of values.
 */
public class StatisticsTable extends Table {

	// Indicates if we do not load data into this table
	protected boolean ignoreOnLoad;
	protected ArrayList<String> externalPurge;
	// Summary levels hierarchy.
	
	public static final String timesliceSummaryS = "summary-timeslice";
	public static final String hourlySummaryS = "summary-hour";
	public static	final String hourlySummaryVS = "summary-hour-view";
	
	public static final String dailySummaryS = "summary-day";
	public static final String weeklySummaryS = "summary-week";
	public static final String monthlySummaryS = "summary-month";
	
	/**
	 * This array runs parallel to summaryLevelLiterals, index by index. A null marks a level (S,
	 * T5, G) that no XML tag can declare, so checkSummaryTableName never matches those slots.
	 */
	public static String[] summaryLevelTags = {null, null, timesliceSummaryS, hourlySummaryS, null,
	    dailySummaryS, weeklySummaryS, monthlySummaryS};
	// Summary hook property
	protected static final String summaryHookS = "summary-hook";
	// Filterable indicator
	protected static final String filterableS = "filterable";

	protected static final String externalPurgeS = "external-purge";
	
	/**
	 * This set is static and shared across all tables; refreshSourceTables is its only reset.
	 */
	public static HashSet<String> sourceTables = new HashSet<String>();
	
	// Regular expression for statistics table name.
	public static final String statisticsTableNameRegExpS = "^(PW)_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,20})_[S|H|T|D|W|M]$";

	
	
	// Baseline table tag.
	public static final String baselineS = "baseline";
	
	public static final String preSuffixS = "_";
	
	/**
	 * summaryLevelLiterals, summaryLevelNames, summaryLevelEnums and partitionLevelForSummaryLevel
	 * are parallel arrays, and every lookup relies on their positions staying aligned.
	 */
	public static String[] summaryLevelLiterals = {"S", "T5", "T", "H", "G", "D", "W", "M"};
	/**
	 * These literals run parallel to summaryLevelEnumsFS: T=10, H=20, G=30, D=40, W=50, M=60,
	 * Q=70.
	 */
	public static String[] summaryLevelLiteralsFS = {"T","H", "G", "D", "W", "M", "Q"};
	
	public static final String[] summaryLevelNames = {"Short Time Slice", "", "Time Slice",
		"Hour", "4 Hours", "Day", "Week", "Month"};
	/**
	 * The level enums are S=1, T5=5, T=10, H=20, G=30, D=40, W=50, M=60. summaryLevelEnumsString
	 * repeats them and must be edited together with this array.
	 */
	public static int[] summaryLevelEnums = {1, 5, 10, 20, 30, 40, 50, 60};
	// Range for h table equals 1 day
	public static final int PARTITION_RANGE_FOR_H_BY_DAYS = 1;
	// Range for T table equals 1 day
	public static final int PARTITION_RANGE_FOR_T_BY_DAYS = 1;
	// Range for d table equals 7 days
	public static final int PARTITION_RANGE_FOR_D_BY_DAYS = 7;
	// Range for m table equals 30 days
	public static final int PARTITION_RANGE_FOR_M_BY_DAYS = 30;
	// Range for m table equals 1 month
	public static final int PARTITION_RANGE_FOR_M_BY_MONTHS = 1;
	public static final int PARTITION_RANGE_FOR_W_BY_DAYS = 30;
	public static final int PARTITION_RANGE_FOR_W_BY_MONTHS = 30;
	public static int[] summaryLevelEnumsFS = {10, 20, 30, 40, 50, 60,70};
	public static final String summaryLevelEnumsString = "1, 5, 10, 20, 30, 40, 50, 60";
	public static final String WEEKLY_SUMMARY_LEVEL = "W";
	public static final String MONTHLY_SUMMARY_LEVEL = "M";
	public static final String HOURLY_SUMMARY_LEVEL = "H";
	public static final String DAILY_SUMMARY_LEVEL = "D";
	public static final String TIMESLICE_SUMMARY_LEVEL = "T";
	
	// Partition per timeslices (default)
	public static final String PARTITION_PER_TIMESLICE = "T";
	// partition per day
	public static final String PARTITION_PER_DAY = "D";
	// Partition per week
	public static final String PARTITION_PER_WEEK = "W";
	// Partition per month
	public static final String PARTITION_PER_MONTH = "M";
	/**
	 * Partition period per summary level: S→T, T5→D, T→D, H→W, G→W, D→M, W→M, M→M.
	 */
	private static final String[] partitionLevelForSummaryLevel = {"T",
		"D","D", "W", "W", "M", "M","M"};

	public static final String instanceIdS = "_PWII_INSTANCE_ID";
	public static final String envIdS = "_ENV_ID";
	public static final String partitionRangeS = "INSERT INTO PS_PWPR_PARTITION_RANGE " +
    "(PWPR_TABLE_NAME,PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP," +
    " PWPR_PWII_ID,PWPR_SUMMARY_LEVEL, PWPR_SUBPARTITION_NAME) " +
		"VALUES (";
	
	
	
	// Baseline table defined for the statistics table.
	protected BaselineTable m_baselineTable;
	
	// Array that holds all the summary levels tables for this table.
	// Index of table corresponds to the table level.
	private StatisticsTable[] summaryLevelTables;

	// Partition table name, used in place of the table name in the partition statements.
	protected String partitionName;
	
	// Start and end time for partition table.
	public static final Timestamp startTimeS = Timestamp.valueOf("1970-01-01 00:00:00.0");
	public static final Timestamp endTimeS = Timestamp.valueOf("1970-12-31 23:59:59.0");
	
	/* Mandatory columns for the statistics table:
	 * Statistics columns are all columns in a statistics table other than columns in the
	 * following mandatory list:
	 */
	
	protected static String[][] mandatoryColumns =
	{ // Instance ID is mandatory in statistics tables only:
		// { columnName, columnDataType, columnType, columnDataLength, isNullable }
		{ "PWHG_ID", "INTEGER", "IDENTIFIER", String.valueOf(4), "FALSE" },
		{ "PWII_INSTANCE_ID", "INTEGER", "IDENTIFIER", "9", "FALSE" },
		{ "TIMESTAMP", "TIMESTAMP", "DATE", null, "FALSE" },
		{ "RECIEVED_TIMESTAMP", "TIMESTAMP", "DATE", null, "FALSE" }
	};
	
	// Control tables for the table upgrade process.
	protected static String[] controlTables = { "PS_PWTR_TABLE_RANGE", "PS_PWPR_PARTITION_RANGE",
			"PS_PWSC_SUMMARY_CONTROLLER" };
		
	// Summary view for the summary table.
	protected View summaryView;
	
	protected String summaryHook = null; 
	
	private static HashMap<String, StatisticsTable> sourceTablesHash=  null;
	/**************************************************************************
	 * Constructor that initializes the table object from the node table in the
	 * DDML configuration file.
	 *
	 * @param	inputTable	node table in the configuration DDML file representing
	 * the statistics table.
	 **************************************************************************
	 */
	public StatisticsTable(Element inputTable) {
		super(inputTable);
	}

	public static void refreshSourceTables() {
		sourceTables.clear();
	}
	/**
	 * getValidAttributesNames
	 * 
	 * @return List : list of the valid attributes names
	 */
	@Override
	protected List<String> getValidAttributesNames() {
		List<String> addValidAttribute = super.getValidAttributesNames();
		addValidAttribute.add(filterableS);
		addValidAttribute.add(summaryHookS);
		addValidAttribute.add(externalPurgeS);
		return addValidAttribute;
	}

	/**************************************************************************
	 * StatisticsTable method that validates the table.
	 *
	 * Several attributes are tested for validity in this method (see comments
	 * inside the code) for proper error reporting. The super method is called
	 * to validate the table as well.
	 *
	 * Errors are reported to the log and mark the table as not valid.
	 * For MSSQL a clustered index on the timestamp column is added.
	 *
	 * @param	table			input table node.
	 *************************************************************************
	 */
	@Override
	protected void validate(Element table) {
		super.validate(table);
		if (table.getAttribute("full-text-select") != null) {
			DdmlLogger.println("Error: Invalid attribute name \"full-text-select\" found " +
			"in <table-definition> tag of statistics table");
			valid = false;
		}
		setIgnoreOnLoad(table.getAttributeValue("ignore-on-load"));
		setSummaryHook(table.getAttributeValue("summary-hook"));
		setExternalPurge(table.getAttributeValue("external-purge"));
		// Names are checked as shortcut plus "_" plus the listed name, for example
		// "ABCD_PWII_INSTANCE_ID".
		checkColumnsValidity(mandatoryColumns);
		// The clustered MSSQL index leads with the instance column, falls back to the environment
		// column, and otherwise uses the timestamp alone.
		if(DdmlFileReader.dbms.equals("mssql"))
		{
			Element uniqueIndex = new Element("index-definition");
			String indexName = "IW_" + getShortcut() + "_CLUS_" + getSuffix();
			uniqueIndex.setAttribute("name", indexName);
			uniqueIndex.setAttribute("unique", "FALSE");
			uniqueIndex.setAttribute("primary", "FALSE");
			uniqueIndex.setAttribute("clustered", "TRUE");
			uniqueIndex.setAttribute("sts-only-index", "FALSE");
			boolean isEnvColumnExists = false;
			boolean isInstanceColumnExists = false;
			for (int i = 0; i < m_columns.size(); i++) {
				Column c = m_columns.get(i);
				if(c.getName().equals(getInstanceColumnName()))
					isInstanceColumnExists = true;
				if(c.getName().equals(getEnvColumnName()))
					isEnvColumnExists = true;
			}
			if (isInstanceColumnExists)
				uniqueIndex.setAttribute("columns-order",getInstanceColumnName() + " " + "ASC" + " " + getShortcut() + "_TIMESTAMP" + " " + "ASC");
			else	if (isEnvColumnExists)
				uniqueIndex.setAttribute("columns-order",getEnvColumnName() + " " + "ASC" + " " + getShortcut() + "_TIMESTAMP" + " " + "ASC");
			else
				uniqueIndex.setAttribute("columns-order",getShortcut() + "_TIMESTAMP" + " " + "ASC");
			Index ind = IndicesFactory.createIndex(uniqueIndex, this);
			if(!isClusteredTable(indexName, "mssql"))
				indices.add(ind);
		}
	}

	public String getEnvColumnName() {
		return getShortcut() + envIdS;
	}
	
	protected void setExternalPurge(String source)
	{
		String token;

		if (source != null) {
			// externalPurge stays null when the attribute is absent. "all" is matched in any case
			// and kept as written. Tokens are not trimmed, so "A, B" yields "A" and " B". An empty
			// value gives an empty list.
			externalPurge = new ArrayList<String>();
			if( source.equalsIgnoreCase("all"))
				externalPurge.add(source);
			else{
			StringTokenizer tokens = new StringTokenizer(source, ",");
			while (tokens.hasMoreTokens()) {
				token = tokens.nextToken();
				externalPurge.add(token);
			}
		}
		}
	}

	protected void setSummaryHook(String source) {

		// A missing attribute keeps the previous hook rather than clearing it.
		if (source != null) {

			summaryHook = source;
		}
	}

	public String getSummaryHook() {

		return summaryHook;
	}
	
	public  ArrayList<String> getExternalPurge(){
		return externalPurge;
	}

	/**************************************************************************
	 * Method that initializes the summary levels in the table.
	 *
	 **************************************************************************
	 */
	protected void initializeSummaryLevels() {
		summaryLevelTables = new StatisticsTable[summaryLevelLiterals.length];
		for(int i = 0; i < summaryLevelTables.length; i++) {
			summaryLevelTables[i] = null;
		}
		m_baselineTable = null;
		summaryView = null;
	}

	/**
	 *
	 * <p> returns the summary type by the suffix.
	 * 
	 * @return int the summaryType according to the last table char.
	 */
	public int getSummaryLevel() {
		// Only the last character of the name is used, so "T5" can never match here. A name ending
		// in a letter outside the list, such as the baseline "B", gives -1.
		return getLevelEnum(getName().substring(getName().length() - 1));
	}

	/**
	 * Method that checks the columns validity for the table against the columns
	 * data passed in columnsData. The method compares the parameters of the columns
	 * with given column data values according to column name. Errors are reported for
	 * the parameters that are found incorrect.
	 *
	 * @param	columnsData 2-dimensional array of strings that contains descriptions of all
	 * 					columns for the table that are checked. For each column the following data is
	 * 					stored:
	 * 					<column name, column data type, column type, column data length, is nullable>
	 **/
	protected void checkColumnsValidity(String[][] columnsData) {
		// for each given column description data
		// check each one against the real column for the table
		for (int i = 0; i < columnsData.length; i++) {
			// get column for given column description data
			Column currentColumn = getColumn(getShortcut() + "_" + columnsData[i][0]);
			if (currentColumn == null) {
				/*
				 * The Instance ID column is required only when the table type is
				 * statistics.
				 */
				if (instanceIdS.equals("_" + columnsData[i][0]))
				{
					if (getTableType().equals("STATISTICS")) {
						DdmlLogger.println("Error: The " + getTableType()
							+ " Table \"" + getName() + "\" must include the \"" + getShortcut() + "_" + columnsData[i][0] + "\" column.");
						valid  = false;
					}
				} else {
					// column is missing in given table
					DdmlLogger.println("Error: The " + getTableType()
						+ " Table \"" + getName() + "\" must include the \"" + getShortcut()
						+ "_" + columnsData[i][0] + "\" column.");
					valid = false;
				}
			} else {
				// check the column data type against the data type found in the table data
				if (!currentColumn.getDataType().equals(columnsData[i][1])) {
					DdmlLogger.println("Error: The column \"" + currentColumn.getName()
						+ "\" in " + getTableType() + " Table \"" + getName() + "\""
						+ " must be of data type \"" + columnsData[i][1]+ "\".");
					valid  = false;
				}
				// check the column data length against the data length found in the table data
				if (currentColumn.requiresDataLength()
					&& currentColumn.getDataLength().intValue()
					!= Integer.parseInt(columnsData[i][3])) {
					DdmlLogger.println("Error: The data length of column \""
						+ currentColumn.getName() + "\" in " + getTableType()
						+ " Table \"" + getName() + "\" should be \""
						+ columnsData[i][3] + "\".");
					valid = false;
				}
				// check the nullability of the column as found in the table data
				if (currentColumn.isNullable() != BooleanUtil.convertBooleanStringToBoolean(columnsData[i][4])) {
					DdmlLogger.println("Error: The column \"" + currentColumn.getName()
						+ "\" must " + (currentColumn.isNullable() ? "not" : "")
						+ " accept nulls.");
					valid = false;
				}
				// Check column type
				if (!(currentColumn instanceof StatisticableColumn)) {
					DdmlLogger.println("Internal Error: Column \"" + currentColumn.getName()
						+ "\" is not a " + getTableType()
						+ " Table column.");
					valid = false;
				} else {
					StatisticableColumn currentStatColumn
						= (StatisticableColumn) currentColumn;
					// A column with no declared type skips the type comparison.
					if (currentStatColumn.getType() != null
						&& !currentStatColumn.getType().equals(columnsData[i][2])) {
						DdmlLogger.println("Error: The column \""
							+ currentColumn.getName() + "\" in " + getTableType()
							+ " Table \"" + getName() + "\" must be of type \""
							+ columnsData[i][2]
							+ "\".");
						valid  = false;
					}
				}
			}
		}
	}

	// Overrides Table.setName. Also calls function that initializes summary levels.
	@Override
	protected void setName(String inputName) {
		setName(inputName, true);
	}

	protected void setName(String inputName, boolean withIniSLT) {

		// The pattern is assigned before super.setName, so it is in place when that call runs.
		tableNameRegExpS = StatisticsTable.statisticsTableNameRegExpS;
		super.setName(inputName);
		// Summary slots are created only for a valid name. When they stay null,
		// setSummaryLevelTable returns -1 and the DDL loops skip them. Passing false keeps any
		// existing slots.
		if (valid && withIniSLT) {
			initializeSummaryLevels();
		}

	}

	/**************************************************************************
	 * Sets the baseline table attribute.
	 *
	 * @param	inputTable		baseline table for the statistics table.
	 **************************************************************************
	 */
	protected void setBaselineTable(BaselineTable inputTable) {
		m_baselineTable = inputTable;

	}

	/**************************************************************************
	 * Sets the ignore-on-load table attribute.
	 *
	 * @param	inputIgnoreOnLoad		input string of indication from XML file.
	 **************************************************************************
	 */
	protected void setIgnoreOnLoad(String inputIgnoreOnLoad) {
		// A table with a source always ignores loading, whatever the attribute says. An unparsable
		// value falls back to false.
		if (m_source != null) {
			ignoreOnLoad = true;
			return;
		}
		if (inputIgnoreOnLoad != null) {
			try {
				ignoreOnLoad = BooleanUtil.convertBooleanStringToBoolean(inputIgnoreOnLoad);
			} catch (IllegalArgumentException e) {
				// The value set into the ignore-on-load attribute is not appropriate,
				// "false" will be used
				ignoreOnLoad = false;
			}
		} else {
			ignoreOnLoad = false;
		}
	}

	/**
	 * Override the set source to automatically set the ignore-on-load to true when
	 * a source is set.
	 */
	@Override
	protected void setSource(String inputSource) {
		super.setSource(inputSource);
		// m_source is already set here, so the early return in setIgnoreOnLoad applies.
		if (m_source != null) {
			setIgnoreOnLoad("true");
		}
	}


	public String getInstanceColumnName() {

		return getShortcut() + instanceIdS;
	}


	/**************************************************************************
	 * Method that handles child tags in the <statistics-table> tag. We override
	 * the parent's function mainly to catch baseline and summary table XML tags and create
	 * these tables if needed.
	 *
	 * @param inputChild			child node
	 * @param table top level table node used as a template to fill in the table attributes
	 */
	@Override
	protected boolean handleChild(Element inputChild, Element table) {

		// Try to handle the child in the parent table class
		if (super.handleChild(inputChild, table)) {
			return true;
		}
		if (!valid) {
			return false;
		}

    // Check if it is baseline table tag.

		if (inputChild.getName().equalsIgnoreCase(baselineS) && !(this instanceof SummaryTable)
			&& checkBaselineTableName(inputChild.getAttributeValue("name"), inputChild.getName())) {
			// found baseline table XML element.
			// Clone starting element and set the correct name into cloned parameter
			Element baselineElement = (Element) table.clone();
			baselineElement.setAttribute("name", inputChild.getAttributeValue("name"));
			// Create baseline table instance and set it to current statistics table.
			BaselineTable baselineTable = new BaselineTable(baselineElement,
				table.getAttributeValue("name"));
			setBaselineTable(baselineTable);
			return true;
		} else  if (inputChild.getName().equalsIgnoreCase(timesliceSummaryS)
				|| inputChild.getName().equalsIgnoreCase(hourlySummaryS)
				|| inputChild.getName().equalsIgnoreCase(dailySummaryS)
				|| inputChild.getName().equalsIgnoreCase(weeklySummaryS)
				|| inputChild.getName().equalsIgnoreCase(monthlySummaryS)) {
			if (checkSummaryTableName(inputChild.getAttributeValue("name"),
					inputChild.getName())) {
				// found the matching summary tag - clone it
				Element summaryElement = (Element) table.clone();
				String summaryName = StringUtil.replaceSuffix(inputChild.getAttributeValue("name"),
						getLevelLiteral(inputChild.getAttributeValue("name")));
				summaryElement.setAttribute("name", summaryName);

				
				// if source attribute exists in original element,
				// need to change suffixes of all tables according to summary level
				
				String baseSource = summaryElement.getAttributeValue("source");
				String summarySource = "";
				if (baseSource != null) {
					StringTokenizer st = new StringTokenizer(baseSource, ",");
					while (st.hasMoreTokens()) {
						String currTable = st.nextToken();
						if(!summarySource.equals("")) {
							summarySource += ",";	
						}
						// Each source name must have at least two characters, or substring throws.
						// Only names ending in a level suffix get the summary's level letter
						// through replaceSuffix; all other names are copied unchanged.
						String summarySuffix = currTable.substring(currTable.length() - 2);
						if (summarySuffix.equals("_S") || summarySuffix.equals("_T")
								|| summarySuffix.equals("_H") || summarySuffix.equals("_G")
								|| summarySuffix.equals("_D") || summarySuffix.equals("_W")
								|| summarySuffix.equals("_M")) {
							summarySource += StringUtil.replaceSuffix(currTable,
									getLevelLiteral(summaryName));
						} else { // no suffix - keep the original name.
							summarySource += currTable;
						}
					}
					summaryElement.setAttribute("source", summarySource);
				}
				// remove summary tags from cloned element, create
				// and set the summary table accordingly
				summaryElement.removeChild(timesliceSummaryS);
				summaryElement.removeChild(hourlySummaryS);
				summaryElement.removeChild(dailySummaryS);
				summaryElement.removeChild(weeklySummaryS);
				summaryElement.removeChild(monthlySummaryS);
				SummaryTable summaryTable = new SummaryTable(summaryElement, m_name);
				// The type, parent link and slot are set right after construction.
				// setSummaryLevelTable logs a duplicate level and keeps the table that was
				// registered first.
				summaryTable.setTableType(getTableType());
				summaryTable.setParentTable(this);
				setSummaryLevelTable(summaryTable);
				setSummaryTableParameters(summaryTable, inputChild);
		  	// ini source tables hash
		  	if( summaryName.endsWith("_T") && sourceTablesHash == null){
		  		sourceTablesHash = new HashMap<String, StatisticsTable>(); 
		  	}
		  	// collect fact tables:
		  	if( !summarySource.isEmpty() &&
		  			summaryName.endsWith("_T")){
		  		// The whole rewritten source string is used as the key. A source list with several
		  		// comma-separated names therefore never matches. A single source matches only if
		  		// its "_T" summary was registered earlier, so parse order matters.
		  		StatisticsTable sTable = sourceTablesHash.get(summarySource) ; 
		  	if( sTable != null ){
		  		summaryTable.setSourceTable(sTable);

		  	}
		  	}
		  	// Every "_T" summary registers itself under its own name, so later tables that name it
		  	// as their source can link to it.
		  	if( summaryName.endsWith("_T") ){
		  		sourceTablesHash.put(summaryName , summaryTable);
		  	}
		  	
				
		  	return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**************************************************************************
	 * Method that sets the specified summary table to the current statistics table
	 * object into correct summary levels table's collection, if the summary
	 * level does not exist into collection.
	 *
	 * @param	inputTable		summary table for the statistics table.
	 * @return summary level (collection index) for the summary level table
	 **************************************************************************
	 */
	protected int setSummaryLevelTable(SummaryTable inputTable) {
		int i;
		String levelLiteral = getLevelLiteral(inputTable.getName());
		// -1 means the slots are not initialised or the level letter is unknown. On a duplicate,
		// the existing table's index is still returned.
		if (summaryLevelTables == null) {
			return -1;
		}
		for (i = 0; i < summaryLevelLiterals.length; i++) {
			if (summaryLevelLiterals[i].equalsIgnoreCase(levelLiteral)) {
				// Found matching level
				if (summaryLevelTables[i] != null) {
					// Check that summary table does not already exists
					DdmlLogger.println("Error: Duplicate summary table \""
						+ inputTable.getName() + "\".");
					valid = false;
				} else {
					summaryLevelTables[i] = inputTable;
				}
				return i;
			}
		}
		
		return -1;
	}

	/**************************************************************************
	 * Method that clears the specified lower summary table from next level table.
	 * the input table should contain the next level summary table from the current
	 * level table.
	 *
	 * @param	lowerSummaryLevelTab	lower level table for next upper summary level
	 **************************************************************************
	 */
	protected void clearSummaryLevelTab(StatisticsTable lowerSummaryLevelTab) {
		int i;
		String levelLiteral = getLevelLiteral(lowerSummaryLevelTab.getName());
		if (summaryLevelTables == null) {
			return;
		}
		for (i = 0; i < summaryLevelLiterals.length; i++) {
			if (summaryLevelLiterals[i].equalsIgnoreCase(levelLiteral)) {
				// Found matching level. Remove the summary table.
				summaryLevelTables[i] = null;
				return;
			}
		}
		// Nothing in case the summary table was not found.
	}

	/**************************************************************************
     * Method that sets the summary table parameters to the specified summary table
     * object. The function takes the parameters from the XML parent tag data, and 
     * not from the cloned object itself, so that every possible header value may 
     * be inserted.
     * 
     * @param      	summaryTable      summary table for the statistics table.
     *              summaryElement    summary element node from DDML.
     **************************************************************************
     */
    
	protected void setSummaryTableParameters(SummaryTable summaryTable, Element summaryElement) {

		summaryTable.setPctfree(summaryElement.getAttributeValue("pctfree"));
		summaryTable.setPctused(summaryElement.getAttributeValue("pctused"));
		summaryTable.setInitrans(summaryElement.getAttributeValue("initrans"));
		// Storage parameters are read from the summary tag itself, not from the cloned parent, so
		// each summary level can declare its own values.
		summaryTable.setMaxtrans(summaryElement.getAttributeValue("maxtrans"));
		summaryTable.setOracleStorageClause(summaryElement.getAttributeValue("oracle-storage-clause"));

	}


	/**************************************************************************
	 * Static method that returns level (string literal) for the specified
	 *	table name.
	 *
	 * @param	tableName		full name of the table.
	 * @return level literal for the specified table.
	 **************************************************************************
	 */

	public static String getLevelLiteral(String tableName) {
		if (tableName != null) {
			return tableName.substring(tableName.length() - 1);
		} else {
			return null;
		}
	}

	/**************************************************************************
	 * Method that checks the short name for the summary table. The summary table
	 * name has to be of form as the statistics table name.
	 *
	 * @param summaryTableName	full name of the summary table.
	 * @param inputTag			user's summary tag (category) used to declare the
	 * summary table.
	 * @return true if name check succeeded, otherwise returns false.
	 **************************************************************************
	 */
	protected boolean checkSummaryTableName(String summaryTableName, String inputTag) {

		int i;
		if (summaryTableName == null) {
			// Error
			DdmlLogger.println("Error: Missing name attribute in <" + inputTag + "> tag.");
			valid = false;
			return false;
		}
		// Check if the short table name is according to the level
		for (i = 0; i < summaryLevelTags.length; i++) {
			if (summaryLevelTags[i] != null && summaryLevelTags[i].equalsIgnoreCase(inputTag)) {
			  	// The expected summary name is the base name with its level letter replaced. For
			  	// example, base "PW_ABCD_REQ_S" with tag "summary-hour" requires "PW_ABCD_REQ_H".
			  	// Every tag-bearing level literal is one character long.
			  	if (summaryTableName
					.equals(m_name.substring(0, m_name.length() - summaryLevelLiterals[i].length())
						+ summaryLevelLiterals[i])) {
					// Name is according to name rules
					return true;
				} else {
					// Error in summary table name
					DdmlLogger.println("Error: Summary table name: " + summaryTableName
						+ " does not match base table name.");
					valid = false;
					return false;
				}
			}
		}
		// Internal Error!
		DdmlLogger.println("Internal Error: Unknown summary tag: \"" + inputTag + "\".");
		valid = false;
		return false;
	}

	/**************************************************************************
	 * Method that checks the short name for the baseline table. The baseline table
	 * name has to be of form: <strong>baseline table name = statistics table name
	 * minus last letter plus "B".</strong>.
	 *
	 * @param baselineTableName	full name of the baseline table.
	 * @param inputTag			user's input tag used to declare the baseline table.
	 * @return true if name check succeeded, otherwise returns false.
	 **************************************************************************
	 */
	protected boolean checkBaselineTableName(String baselineTableName, String inputTag) {
		if (baselineTableName == null) {
			// Error
			DdmlLogger.println("Error: Missing name attribute in <" + inputTag + "> tag.");
			valid = false;
			return false;
		}
		// For example, base "PW_ABCD_REQ_S" requires the baseline name "PW_ABCD_REQ_B".
		if (baselineTableName.equals(m_name.substring(0, m_name.length() - 1) + "B")) {
			// Name is according to name rules
			return true;
		}
		// Error in baseline table name
		DdmlLogger.println("Error: Baseline table name: " + baselineTableName
			+ " does not match base table name.");
		valid = false;
		return false;
	}

	/**************************************************************************
	 * Method that returns DBMS specific partitioning of the statistics table.
	 * Partitioning definitions differ between DBMS.
	 * Oracle: partitioning based on timestamp && instance ID stored in a sub partition
	 * MSSQL: partition scheme on the timestamp for composite partitions.
	 *
	 * @param dbms	database name (Oracle, MS SQL Server, etc.)
	 * @param usePartition indicates whether partitions should be used
	 *
	 * @return object with DBMS specific partitioning text.
	 **************************************************************************
	 */
	@Override
	public String getDBMSSpecificPartitioning(String dbms,String version,boolean usePartition) {

		// Check if DBMS is supported.
		if (dbms.equalsIgnoreCase("oracle")) {
			// With partitioning off, Oracle tables get no partition clause.
			if (DdmlFileReader.partitionEnabled == false) {
				return "";
			}
			// Environment tables are partitioned on timestamp only. Other tables also subpartition
			// by instance id. PW_DUMMY holds only rows before 1970-01-01.
			if (getTableType().equals("ENVIRONMENT")) {
				// Partitioning only in timestamp for environment table
				return " PARTITION BY RANGE(" + getShortcut() + "_TIMESTAMP)"
					+ " (PARTITION PW_DUMMY VALUES LESS THAN (TO_DATE('01-01-1970', 'DD-MM-YYYY')))";
			} else {
				// Partitioning both in timestamp and instance Id
				return " PARTITION BY RANGE(" + getShortcut() + "_TIMESTAMP) "
					+ "SUBPARTITION BY LIST(" + getShortcut() + "_PWII_INSTANCE_ID) "
					+ "(PARTITION PW_DUMMY VALUES LESS THAN (TO_DATE('01-01-1970', 'DD-MM-YYYY')) "
					+ "(SUBPARTITION PW_DUMMY_SUB VALUES (null)))";
			}
		} else if (PartitionUtilitySQLServer.isCompositePartition(version, dbms, usePartition)){
        	return getSqlPartitionStatement();
        }
		else {
			return "";
		}
	}
	/**************************************************************************
	 * Method that returns DBMS specific information on the statistics table definition and
	 * its associated tables.
	 *
	 * @param dbms	database name (Oracle, MS SQL Server, etc.)
	 * @param usePartition indicates whether partitions should be used
	 * @param delimiter	delimiter between ddml statements
	 * @param inScript true if building a script, false if building a single statement
	 * @param tableName the name of the table
	 * @param externalTable this parameter is true if this is an external table
	 *
	 * @return object with DBMS specific information.
	 **************************************************************************
	 */
	@Override
	public String getDBMSSpecificDDL(String dbms,String version,boolean usePartition, String delimiter, 
			String indentation ,boolean inScript,
			String tableName, boolean externalTable, String installationType) {
		if ((m_dbmsTag != null) && !m_dbmsTag.equalsIgnoreCase(dbms)) {
			// The table is specific to DBMS and specified
			// DBMS tag doesn't match
			return "";
		}

		if ((m_installationType != null) && !m_installationType.equalsIgnoreCase(installationType)) {
			// The table is specific to instaltion type and specified
			// installation type tag doesn't match
			return "";
		}

		StringBuffer createTablesStrBuf = new StringBuffer();
		
		if(dbms.equalsIgnoreCase("mssql") && PartitionUtilitySQLServer.isCompositePartition(version, dbms, usePartition)){
			// The partition function must exist before the scheme that references it, and both
			// must exist before the table created on the scheme.
			createTablesStrBuf.append(PartitionUtilitySQLServer.getPFCreateByDateStmt(dbms, version,  getName(), delimiter, indentation, inScript));	

			createTablesStrBuf.append(PartitionUtilitySQLServer.getPSCreateByDateStmt(dbms, version,  getName(), delimiter, indentation, inScript));
		}
		createTablesStrBuf.append(getTableCreationClause(dbms, version, usePartition, delimiter, indentation,inScript, tableName, externalTable, installationType));

		// Baselines belong only to non-summary, non-external tables.
		if (m_baselineTable != null && !externalTable) {
			// create baseline table string if defined
			if (!(this instanceof SummaryTable))
			{
				createTablesStrBuf.append(delimiter);
				// baseline table string
				createTablesStrBuf.append(m_baselineTable.getDBMSSpecificDDL(dbms, version,
					usePartition,	delimiter, indentation,inScript, null, false, installationType));
			}
		}
		if (externalTable == false) {
			// create tables strings for summary levels
			// If the installation is a pre-upgrade
			// do not re-create summary level tables
			if ((installationType == null) || (!installationType.equals("PRE_UPGRADE"))) {
				if (summaryLevelTables != null) {
					// Slot 0 ("S") is skipped here and in the upgrade loop, but the drop loops
					// include it.
					for (int i = 1; i < summaryLevelTables.length; i++) {
						if (summaryLevelTables[i] != null) {
							createTablesStrBuf.append(delimiter);
							createTablesStrBuf.append(
								summaryLevelTables[i].getDBMSSpecificDDL(dbms, version, usePartition, delimiter, indentation,
								inScript,
								tableName, false, installationType));
						}
					}
				}
			}
			// create view string
			if (summaryView != null) {
				createTablesStrBuf.append(delimiter);
				createTablesStrBuf.append(summaryView.getDBMSSpecificDDL(dbms, version, usePartition, delimiter, indentation,inScript, installationType));
			}
		}

		// Return the created string
		return createTablesStrBuf.toString();
	}
	public String getTableCreationClause(String dbms, String version, boolean usePartition, String delimiter, 
			String indentation ,boolean inScript,String tableName, boolean externalTable, String installationType)
	{
		// check dbms version and installation type tags
		if ((m_dbmsTag != null) && !m_dbmsTag.equalsIgnoreCase(dbms)) {
			// The table is specific to DBMS and specified
			// DBMS tag doesn't match
			return "";
		}

		if ((m_installationType != null) && !m_installationType.equalsIgnoreCase(installationType)) {
			// The table is specific to instaltion type and specified
			// installation type tag doesn't match
			return "";
		}

		StringBuffer createTablesStrBuf = new StringBuffer();
		/**
		 *  get table information without table creation statement
		 *  without partition table Operation
		 **/
		createTablesStrBuf.append(super.getDBMSSpecificDDL(dbms, version, usePartition, delimiter, indentation, inScript, tableName, externalTable, installationType));

		// For MSSQL with partitions a staging table
		// identical to the partition table is created as well
		if(dbms != null && dbms.equalsIgnoreCase("mssql") && usePartition)
		{
			// With MSSQL partitions, a second table with the same definition is generated under
			// the name plus "_STAGING".
			String tName = getName()+"_STAGING";
			createTablesStrBuf.append(super.getDBMSSpecificDDL(dbms, version, usePartition, delimiter, indentation, inScript, tName, externalTable, installationType));
		}

		if ((dbms != null) && (dbms.equalsIgnoreCase("oracle"))
				&& (m_sourceTable != null)) {
			try {
				String sourceTabName = m_sourceTable.getPrevName();
				if(sourceTabName == null)
					sourceTabName = m_sourceTable.getName();
				// sourceTables is static, so the temporary table for a shared source is requested
				// once per run. A renamed source is keyed by its previous name.
				// refreshSourceTables must be called between runs, or later runs skip the request.
				if(!sourceTables.contains(sourceTabName))
				{
					createTablesStrBuf.append(m_sourceTable.generateTemporaryTableRequest(dbms, version));
					if (inScript)
						createTablesStrBuf.append(getDBMSSpecificEndOfStatementIndicator(dbms, version) + delimiter);
					sourceTables.add(sourceTabName);
				}
			} catch (PssInternalException exp) {
				// Do nothing - the temporary table request is skipped
			}
		}
	
			// return correct create table string
			return createTablesStrBuf.toString();
	}

	/**
	 *
	 * @param dbms
	 * @param version
	 * @param usePartition
	 * @param delimiter
	 * @param indentation
	 * @param inScript
	 * @param startDate
	 * @param endDate
	 * @param partitionLevel
	 * @param tableName
	 * @param externalTable
	 * @return String -  a string representing the create table DDL.
	 * @throws PssInternalException In case of an internal error.
	 */
	public String getDBMSSpecificDDLTableOnly(String dbms, String version, boolean usePartition,
			String delimiter, String indentation, boolean inScript, Timestamp startDate,
			Timestamp endDate, String partitionLevel, String tableName, boolean externalTable,
			boolean getSubstitute, String installationType) throws PssInternalException {


		// check dbms version and installation type tags
		if ((m_dbmsTag != null) && !m_dbmsTag.equalsIgnoreCase(dbms)) {
			// The table is specific to DBMS and specified
			// DBMS tag doesn't match
			return "";
		}

		if ((m_installationType != null) && !m_installationType.equalsIgnoreCase(installationType)) {
			// The table is specific to instaltion type and specified
			// installation type tag doesn't match
			return "";
		}

		StringBuffer createTablesStrBuf = new StringBuffer();

		// We want to create tables with default names and time range for
		// partitioning according to partition level for time slice.

		if (dbms.equals("mssql")) {

			// The given name becomes the partition name that later view and range statements read.
			// setTimestampColumnConstraint bounds the timestamp column to the start and end dates.
			partitionName = tableName;
			setTimestampColumnConstraint(startDate, endDate);

			createTablesStrBuf.append(super.getDBMSSpecificDDL(dbms, version, usePartition, delimiter, indentation,
				inScript, tableName, externalTable, installationType));
			
			
			if(tableName == null)
			{
				// 13 = length of "CREATE TABLE "
				createTablesStrBuf.replace(13,13 + getName().length(), getPartitionName());
				
	  	createTablesStrBuf.append(delimiter);
			}
		}
		else
		{
			createTablesStrBuf.append(super.getDBMSSpecificDDL(dbms, version, usePartition, delimiter, indentation,
				inScript, tableName, externalTable, installationType));
		}

		// return correct create partition table string
		if (getSubstitute) {
			return DdmlFilesReader.getSubstituted(createTablesStrBuf.toString());
		}
		return createTablesStrBuf.toString();

	}

	/**
	 * To get the create table (as a view selecting from the partition
	 * table)
	 * @param createTablesStrBuf
	 * @param dbms 
	 * @param version 
	 * @param delimiter 
	 * @param inScript 
	 */
	protected void getDBMSSpecificPartitionedViewCreationText(
			StringBuffer createTablesStrBuf,String dbms,String version, String delimiter, boolean inScript) {

			// Every occurrence of the table name is replaced, not just the first one. The next
			// search starts after the inserted text, so a partition name that contains m_name is
			// never matched again. For example, with m_name "PW_ABCD_REQ_T" and partition name
			// "PW_ABCD_REQ_T_P1", each name is replaced exactly once.
			int  s = createTablesStrBuf.indexOf(m_name);
			while (s> -1)
			{
				int endIndex = s + m_name.length();
				createTablesStrBuf.replace(s, endIndex, getPartitionName());
				s= createTablesStrBuf.indexOf(m_name, endIndex);
			}
			
			createTablesStrBuf.append(delimiter);
			createTablesStrBuf.append(getDBMSSpecificPartitionedView(dbms , version));
			if(inScript)
				createTablesStrBuf.append(getDBMSSpecificEndOfStatementIndicator(dbms,version));
			createTablesStrBuf.append(delimiter);
			createTablesStrBuf.append(updatePartitionRange(dbms , version));
			if(inScript){
				createTablesStrBuf.append(getDBMSSpecificEndOfStatementIndicator(dbms,version));
				createTablesStrBuf.append(delimiter);
			}
				
		}

	/**
	 * @return the insert statement of the partition range, empty for Oracle
	 */
	private String updatePartitionRange(String dbms,String version) {
		// Oracle keeps no row per partition range here.
		if(dbms.equals("oracle"))
			return "";
		StringBuilder stmt = new StringBuilder();	
		// The values inserted are the table name, the partition name, the fixed 1970 start and end
		// timestamps converted with style 120, an instance id of 0, summary level 10 (the enum of
		// level "T") and a NULL subpartition.
		stmt.append(partitionRangeS + "'" + getName() +"'," +
				"'" + getPartitionName() + "'," +
				"convert(datetime," + "'" + startTimeS + "',120)," +
				"convert(datetime," + "'" +	endTimeS + "',120),"
			  );
		stmt.append( 
				"0,10,NULL)");
		return stmt.toString();
	}


	private void setTimestampColumnConstraint(Timestamp startTime,Timestamp endTime)
	{
		// This relies on the mandatory TIMESTAMP column existing as a TimestampStatisticsColumn;
		// otherwise the cast or the calls fail.
		TimestampStatisticsColumn col = (TimestampStatisticsColumn) this.getColumn(shortcut + "_TIMESTAMP");
		col.setMssqlConstraintStartTime(startTime);
		col.setMssqlConstraintEndTime(endTime);
		
	}

	@Override
	public String getDBMSSpecificDropDDLUpgrade(String dbms, String version, String delimiter, String indentation, boolean inScript, String installationType) {
		// check dbms version and installation type tags
				if ((m_dbmsTag != null) && !m_dbmsTag.equalsIgnoreCase(dbms)) {
					// The table is specific to DBMS and specified
					// DBMS tag doesn't match
					return "";
				}

				if ((m_installationType != null) && !m_installationType.equalsIgnoreCase(installationType)) {
					// The table is specific to instaltion type and specified
					// installation type tag doesn't match
					return "";
				}
				//drop current table
				StringBuffer dropTable;
				if (dbms.equals("mssql"))
				{
					//drop staging table;
					String stagingTable = m_name + "_STAGING";
					
					// The staging table created alongside partitioned MSSQL tables is dropped
					// first, and OBJECT_ID makes the drop a no-op when it does not exist.
					dropTable = new StringBuffer(" IF OBJECT_ID('" + stagingTable + "') IS NOT NULL "+ "DROP TABLE " + stagingTable);
					if(inScript)
						dropTable.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
					dropTable.append(checkForConstraintsFromOtherTables(m_name, dbms) );
					if(inScript)
						dropTable.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
				}else{
					dropTable = new StringBuffer();
					dropTable.append(checkForConstraintsFromOtherTables(m_name, dbms) );
					if(inScript)
						dropTable.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
					dropTable.append( "DROP TABLE " + m_name) ;
					if(inScript)
						dropTable.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
				}
				if(inScript)
					dropTable.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
				if(inScript)
					dropTable.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
				if (m_baselineTable != null) {
					if (!(this instanceof SummaryTable))
					{
						// drop baseline table string if defined
						dropTable.append(delimiter);
						dropTable.append(m_baselineTable.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, installationType));
					}
				}

				if (summaryView != null) {
					// Drop the view
					dropTable.append(summaryView.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, installationType));
				}
				// Oracle tables also own a temporary table that is removed with them.
				if (dbms.equalsIgnoreCase("oracle")) {
					// Drop the temporary table
					dropTable.append("DROP TABLE " + getTmpTableName(dbms)) ;
				}
				if(inScript)
					dropTable.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
				dropTable.append(getDBMSSpecificDropPartitionTablePLSQLUpgrade(dbms,version,delimiter,inScript, getName()));
				// delete the controller data
								StringBuffer deleteTablesStrBuf = new StringBuffer();
								for(int tableIndex = 0;tableIndex <controlTables.length;tableIndex++)
								{
									if(dbms.equals("oracle"))
									{
										// substring(3, 7) takes the four letters after "PS_". For
										// example, "PS_PWTR_TABLE_RANGE" gives PWTR, so the filter
										// column is PWTR_TABLE_NAME. LIKE 'name%' also removes
										// rows of every table whose name starts with this table's
										// name.
										deleteTablesStrBuf.append(" DELETE FROM  ").append(controlTables[tableIndex]).append("  WHERE ")
													.append(controlTables[tableIndex].substring(3, 7)).append("_TABLE_NAME ").append("  like  '")
													.append(m_name).append("%' ")
													.append(delimiter);
										if(inScript)
											deleteTablesStrBuf.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
									}else if(dbms.equals("mssql")){
										// On MSSQL the partition-range control table is left
										// untouched; only the other two control tables are
										// cleared, and each delete is guarded by OBJECT_ID.
										if (!controlTables[tableIndex].equals("PS_PWPR_PARTITION_RANGE"))
										{
											deleteTablesStrBuf.append(" IF OBJECT_ID('" + controlTables[tableIndex] +"') IS NOT NULL "+ "DELETE FROM  ").append(controlTables[tableIndex]).append("  WHERE ")
											.append(controlTables[tableIndex].substring(3, 7)).append("_TABLE_NAME ").append("  like  '")
											.append(m_name).append("%' ")
											.append(delimiter);
											if(inScript)
												deleteTablesStrBuf.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
										}
									}

								}
								dropTable.append(deleteTablesStrBuf);
								// drop the summary tables
								Table[] summaryTables = getSummaryTables();
								if (summaryTables != null) {
									for (int i = 0; i < summaryTables.length; i++) {
										Table summaryTable = summaryTables[i];
										if (summaryTable != null) {
											dropTable.append(summaryTable.getDBMSSpecificDropDDLUpgrade(dbms, version, delimiter, indentation, inScript, installationType));
										}
									}
								}
				return dropTable.toString();
	}
	/**************************************************************************
	 * Method that returns DBMS specific information to drop the statistics table and associated
	 * tables.
	 *
	 * @param dbms	database name (Oracle, MS SQL Server, etc.)
	 *  @param delimiter	delimiter between ddml statements
	 *
	 * @return object with DBMS specific information.
	 **************************************************************************
	 */
		@Override
		public String getDBMSSpecificDropDDL(String dbms, String version, String delimiter, String indentation, boolean inScript, String installationType) {
			// check dbms version and installation type tags
					if ((m_dbmsTag != null) && !m_dbmsTag.equalsIgnoreCase(dbms)) {
						// The table is specific to DBMS and specified
						// DBMS tag doesn't match
						return "";
					}

					if ((m_installationType != null) && !m_installationType.equalsIgnoreCase(installationType)) {
						// The table is specific to instaltion type and specified
						// installation type tag doesn't match
						return "";
					}
					//drop current table
					StringBuffer dropTable;
					if (dbms.equals("mssql"))
					{
						//drop staging table;
						String stagingTable = m_name + "_STAGING";
						
						dropTable = new StringBuffer(" IF OBJECT_ID('" + stagingTable + "') IS NOT NULL "+ "DROP TABLE " + stagingTable);
						if(inScript)
							dropTable.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
						dropTable.append(checkForConstraintsFromOtherTables(m_name, dbms) );
						if(inScript)
							dropTable.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
					}else{
						dropTable = new StringBuffer();
						dropTable.append(checkForConstraintsFromOtherTables(m_name, dbms) );
						if(inScript)
							dropTable.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
						dropTable.append( "DROP TABLE " + m_name) ;
						if(inScript)
							dropTable.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
					}
					if(inScript)
						dropTable.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
					if(inScript)
						dropTable.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
					if (m_baselineTable != null) {
						if (!(this instanceof SummaryTable))
						{
							// drop baseline table string if defined
							dropTable.append(delimiter);
							dropTable.append(m_baselineTable.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, installationType));
						}
					}

					if (summaryView != null) {
						// Drop the view
						dropTable.append(summaryView.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, installationType));
					}
					if (dbms.equalsIgnoreCase("oracle")) {
						// Drop the temporary table
						dropTable.append("DROP TABLE " + getTmpTableName(dbms)) ;
					}
					if(inScript)
						dropTable.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
					dropTable.append(getDBMSSpecificDropPartitionTablePLSQL(dbms,version,delimiter,inScript, getName()));
					// delete the controller data
									StringBuffer deleteTablesStrBuf = new StringBuffer();
									for(int tableIndex = 0;tableIndex <controlTables.length;tableIndex++)
									{
										if(dbms.equals("oracle"))
										{
											deleteTablesStrBuf.append(" DELETE FROM  ").append(controlTables[tableIndex]).append("  WHERE ")
														.append(controlTables[tableIndex].substring(3, 7)).append("_TABLE_NAME ").append("  like  '")
														.append(m_name).append("%' ")
														.append(delimiter);
											if(inScript)
												deleteTablesStrBuf.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
										}else if(dbms.equals("mssql")){
											if (!controlTables[tableIndex].equals("PS_PWPR_PARTITION_RANGE"))
											{
												deleteTablesStrBuf.append(" IF OBJECT_ID('" + controlTables[tableIndex] +"') IS NOT NULL "+ "DELETE FROM  ").append(controlTables[tableIndex]).append("  WHERE ")
												.append(controlTables[tableIndex].substring(3, 7)).append("_TABLE_NAME ").append("  like  '")
												.append(m_name).append("%' ")
												.append(delimiter);
												if(inScript)
													deleteTablesStrBuf.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
											}
										}

									}
									dropTable.append(deleteTablesStrBuf);
									// drop the summary tables
									Table[] summaryTables = getSummaryTables();
									if (summaryTables != null) {
										for (int i = 0; i < summaryTables.length; i++) {
											Table summaryTable = summaryTables[i];
											if (summaryTable != null) {
												dropTable.append(summaryTable.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, installationType));
											}
										}
									}
									// The partition scheme depends on the partition function, so
									// the scheme is dropped first, and both are dropped after the
									// tables placed on them.
									if (dbms.equals("mssql")){
										// delete partition scheme and partition function
										dropTable.append(PartitionUtilitySQLServer.getPSDropStmt(dbms, version, getName(), delimiter, indentation, inScript));
										dropTable.append(PartitionUtilitySQLServer.getPFDropStmt(dbms, version, getName(), delimiter, indentation, inScript));
									}
					return dropTable.toString();
		}
		private Object getDBMSSpecificDropPartitionTablePLSQL(String dbms,String version, String delimiter, boolean inScript, String name) {
			StringBuffer dropTable  = new StringBuffer("");
	
			if (dbms.equals("mssql"))
			{
				dropTable.append("IF OBJECT_ID('" + getName() + "') IS NOT NULL DROP TABLE " + getName());
				if (inScript)
					dropTable.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version) + delimiter);
			}
			return dropTable.toString(); 
		}
		private Object getDBMSSpecificDropPartitionTablePLSQLUpgrade(String dbms,String version, String delimiter, boolean inScript, String name) {
			StringBuffer dropTable  = new StringBuffer("");
	
			if (dbms.equals("mssql"))
			{
				dropTable.append(Tables.getAlterPLSQLprefixString("DROP TABLE ") + "' " +Tables.getAlterPLSQLpostfixString(name + getSuffix()));
				if (inScript)
					dropTable.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version) + delimiter);
				dropTable.append("DROP VIEW " + name);
				if (inScript)
					dropTable.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version) + delimiter);
			}
			return dropTable.toString(); 
		}
	/**************************************************************************
	 * baseline table getter
	 *
	 * @return BaselineTable instance of baseline table.
	 **************************************************************************
	 */
	public Table getBaselineTable() {

		return m_baselineTable;
	}

	@Override
	public String getTableType() {

		return "STATISTICS";
	}

	public boolean getIgnoreOnLoad() {

		return ignoreOnLoad;
	}

	@Override
	public void setProduct(String product) {

		super.setProduct(product);
		if(m_baselineTable != null)
			m_baselineTable.setProduct(product);
		// The product is pushed to the baseline and every summary so that they match the base
		// table.
		if(summaryLevelTables != null) {
			for(int i = 0; i < summaryLevelTables.length; i++) {
				if(summaryLevelTables[i] != null) {
					((SummaryTable)summaryLevelTables[i]).setProduct(product);
				}
			}
		}
	}

	public Properties getColumnsType() {

		Properties cols = new Properties();

		for (int colCounter = 0; colCounter < m_columns.size(); colCounter++) {
			cols.setProperty(m_columns.get(colCounter).getName(),
				((StatisticableColumn) m_columns.get(colCounter)).getType());
		}

		return cols;
	}

	public List<Column> getBaselinesWhereColumns() {
		String baselineVal;
		ArrayList<Column> cols = new ArrayList<Column>();

		for (int colCounter = 0; colCounter < m_columns.size(); colCounter++) {
			baselineVal = (m_columns.get(colCounter)).getBaselineValue();
			if (baselineVal != null) {
				cols.add(m_columns.get(colCounter));
			}
		}

		return cols;
	}


	// static methods:

	/**************************************************************************
	 * Method that returns level(enum) for the specified (string literal)
	 *	table suffix.
	 *
	 * @param	inputLevelLiteral		level in string literal.
	 *
	 * @return level int enum.
	 **************************************************************************
	 */

	public static int getLevelEnum(String inputLevelLiteral) {
		for(int i = 0; i < summaryLevelLiterals.length; i++) {
			if(summaryLevelLiterals[i].equalsIgnoreCase(inputLevelLiteral)) {
				return summaryLevelEnums[i];
			}
		}
		return -1;
	}

	public static int getLevelEnumFS(String inputLevelLiteral) {
		for(int i = 0; i < summaryLevelLiteralsFS.length; i++) {
			if(summaryLevelLiteralsFS[i].equalsIgnoreCase(inputLevelLiteral)) {
				return summaryLevelEnumsFS[i];
			}
		}
		return -1;
	}
	public static String getLevelString(int levelEnum) {
		for(int i = 0; i < summaryLevelEnums.length; i++) {
			if(summaryLevelEnums[i] == levelEnum) {
				return summaryLevelLiterals[i];
			}
		}
		return null;
	}
	public static String getLevelStringFS(int levelEnum) {
		for(int i = 0; i < summaryLevelEnumsFS.length; i++) {
			if(summaryLevelEnumsFS[i] == levelEnum) {
				return summaryLevelLiteralsFS[i];
			}
		}
		return null;
	}

	/**
	 * getPartitionLevel - returns the partition level by the partition period according to the summary level.
	 *
	 * @param levelEnum - summary level (enum)
	 * @return the partition level.
	 *
	 */
	public static String getPartitionLevel(int levelEnum) {
		for (int i = 0; i < summaryLevelEnums.length; i++) {
			if (summaryLevelEnums[i] == levelEnum) {
				return partitionLevelForSummaryLevel[i];
			}
		}
		return null;
	}

	public static String getLevelName(int levelEnum) {
		for(int i = 0; i < summaryLevelEnums.length; i++) {
			if(summaryLevelEnums[i] == levelEnum) {
				return summaryLevelNames[i];
			}
		}
		return null;
	}
	public static String getNextSummaryLevel(String inputLevelLiteral)
	throws ArrayIndexOutOfBoundsException {
		for (int i = 0; i < summaryLevelLiterals.length; i++) {
			if (summaryLevelLiterals[i].equalsIgnoreCase(inputLevelLiteral)) {
				try {
					// The catch turns the array ends into null, so the level after "M" is null and
					// the level after "S" is "T5".
					return summaryLevelLiterals[i + 1];
				} catch (ArrayIndexOutOfBoundsException e) {
					return null;
				}
			}
		}
		return null;
	}

	public static String getPrevSummaryLevel(String inputLevelLiteral)
	throws ArrayIndexOutOfBoundsException {
		for (int i = summaryLevelLiterals.length - 1; i >= 0; i--) {
			if (summaryLevelLiterals[i].equalsIgnoreCase(inputLevelLiteral)) {
				try {
					// The level before "S" is null. Unknown literals also give null.
					return summaryLevelLiterals[i - 1];
				} catch (ArrayIndexOutOfBoundsException e) {
					return null;
				}
			}
		}
		return null;
	}


	public String getPartitionName() {
		return partitionName;
	}
	
	protected String getDBMSSpecificPartitionedView(String dbms, String version) {
    if (dbms.equals("oracle")) {
	    return "";
    }
		return "CREATE VIEW " + getName() + " AS SELECT * FROM " + getPartitionName();
	}

	
	@Override
	public String addPrimaryKey(String dbms, String version, String tableNameToCreate) {
		if(dbms.equals("oracle"))
			return "";
		String instanceAddition = "";

		if(!getTableType().equals("ENVIRONMENT")) {
				instanceAddition = getShortcut() + "_PWII_INSTANCE_ID ASC, ";
		}

		// PW_SPVS_AVAIL_STAT_LS_ tables add locale and application-server keys to the key.
		// IGNORE_DUP_KEY = ON makes SQL Server discard duplicate rows with a warning instead of
		// failing the insert.
		if(getName().startsWith("PW_SPVS_AVAIL_STAT_LS_")) {
			return ",CONSTRAINT IW_" + tableNameToCreate + "_PK1_" + getLevelLiteral(getName()) +
			" PRIMARY KEY NONCLUSTERED (" + instanceAddition + 
			getShortcut() + "_RECIEVED_TIMESTAMP ASC, " +
			getShortcut() + "_TIMESTAMP ASC ," +
			getShortcut() + "_LOCALE_KEY ASC, " +
			getShortcut() + "_APPSVR_KEY ASC " +
			" ) WITH (IGNORE_DUP_KEY = ON) ";		
		}
		
		return ",CONSTRAINT IW_" + tableNameToCreate + "_PK1_" + getLevelLiteral(getName()) +
		" PRIMARY KEY NONCLUSTERED (" + instanceAddition + 
		getShortcut() + "_RECIEVED_TIMESTAMP ASC, " +
		getShortcut() + "_TIMESTAMP ASC " +
		" ) WITH (IGNORE_DUP_KEY = ON) ";		
		}
	
	@Override
	public String addIndexForSummary(String dbms, String version, String tableNameToCreate) {
		if(dbms.equals("oracle"))
			return "";
		String instanceAddition = "";
		boolean isEnvColumnExists = false;

		// Non-environment tables lead the index with the instance id. Environment tables use the
		// environment column only if one is defined.
		if(!getTableType().equals("ENVIRONMENT"))
				instanceAddition = getShortcut() + "_PWII_INSTANCE_ID ASC, \n";
		else
		{
			for (int i = 0; i < m_columns.size(); i++) {
				Column c = m_columns.get(i);
				if(c.getName().equals(getEnvColumnName()))
						isEnvColumnExists = true;
			}
			if (isEnvColumnExists)
				instanceAddition = getEnvColumnName() + " ASC, \n";
		}
		if(getName().startsWith("PW_SPVS_AVAIL_STAT_LS_")) {
			// The IF NOT EXISTS guard lets this statement run more than once without error.
			return "IF NOT EXISTS (SELECT name FROM sys.indexes where name =  'IW_" + tableNameToCreate + "_NCI_" + getLevelLiteral(getName()) + "') \n" +
			"CREATE NONCLUSTERED INDEX IW_" + tableNameToCreate + "_NCI_" + getLevelLiteral(getName()) +
			" ON " + tableNameToCreate + "( \n" + instanceAddition + 
			getShortcut() + "_RECIEVED_TIMESTAMP ASC, \n" +
			getShortcut() + "_TIMESTAMP ASC, \n" +
			getShortcut() + "_LOCALE_KEY ASC, \n" +
			getShortcut() + "_APPSVR_KEY ASC )";		
		}
		return "IF NOT EXISTS (SELECT name FROM sys.indexes where name =  'IW_" + tableNameToCreate + "_NCI_" + getLevelLiteral(getName()) + "') \n" +
		"CREATE NONCLUSTERED INDEX IW_" + tableNameToCreate + "_NCI_" + getLevelLiteral(getName()) +
		" ON " + tableNameToCreate + "( \n" + instanceAddition + 
		getShortcut() + "_RECIEVED_TIMESTAMP ASC, \n" +
		getShortcut() + "_TIMESTAMP ASC )";		
	}


	public String dropIndexForSummary(String dbms, String version, String tableNameToCreate){
		return "DROP INDEX "+tableNameToCreate+".IW_"+tableNameToCreate+"_NCI_"+getLevelLiteral(getName());
	}
	public String dropPrimaryKey(String dbms, String version, String tableNameToCreate) {
		if(dbms.equals("oracle"))
			return "";
		StringBuffer dropPrimaryKey = new StringBuffer(addPrimaryKey(dbms, version, tableNameToCreate));
		// turn the constraint clause into a drop statement
		dropPrimaryKey.replace(0, 1, "ALTER TABLE " + tableNameToCreate + " DROP ");
		int start =dropPrimaryKey.indexOf("PRIMARY KEY");
		int end = dropPrimaryKey.length();
		dropPrimaryKey.replace(start, end, "");
		dropPrimaryKey.append("\n");
		return dropPrimaryKey.toString();
	}

	public String createPrimaryKey(String dbms, String version, String tableNameToCreate) {
		if(dbms.equals("oracle"))
			return "";
		StringBuffer createPrimaryKey = new StringBuffer(addPrimaryKey(dbms, version, tableNameToCreate));
		if(createPrimaryKey.length() == 0)
			return "";
		// turn the constraint clause into an add statement
		createPrimaryKey.replace(0, 1, "ALTER TABLE " + tableNameToCreate + " ADD ");
		createPrimaryKey.append("\n");
		return createPrimaryKey.toString();
	}
	
	public String getPartitionSchemeName(){
		return getName()+"_PARTITION_SCHEMA";
	}
	public String getPartitionFunctionName(){
		return getName()+"_PARTITION_FUNC";
	}
	
	/**
	 * Construct partition statement for the sql
	 * statement.
	 *
	 * @return SQL partition statement
	 */
	protected String getSqlPartitionStatement() {

		StringBuffer str = new StringBuffer("");

		str.append(" on ");
		// For example: " on PW_ABCD_REQ_T_PARTITION_SCHEMA (ABCD_TIMESTAMP) ".
		str.append(getPartitionSchemeName());
		str.append(" (");
		str.append(getShortcut());
		str.append("_");
		str.append("TIMESTAMP");
		str.append(") ");

		return str.toString();
	}

	// Summary Table getter
	public StatisticsTable[] getSummaryTables() {
		return summaryLevelTables;
	}
	
	// Hourly summary view setter
	
	protected void setHourlySummaryView(Element inputChild) {
		Element summaryViewElement = new Element("view-definition");
		summaryViewElement.setAttribute("name", inputChild.getAttributeValue("name"));
		
		String view_header ="";
		for (int i=0; i< m_columns.size(); i++) {
			// Every column must be a StatisticableColumn, or the cast throws.
			StatisticableColumn c =   (StatisticableColumn) m_columns.get(i);
			view_header += c.getName()+" ";
		}
	
		summaryViewElement.setAttribute("view-columns", view_header);
		String select_header = "SELECT "; 
		for (int i=0; i< m_columns.size(); i++) {
			if(i>0)
				select_header += ","; 
			StatisticableColumn c =   (StatisticableColumn) m_columns.get(i);
			String type =c.getType();
			String colName = c.getName(); 
			// SUM columns are divided by the minutes count
			if(type.equals("SUM") && 
					!colName.equals(shortcut + "_MINUTES_COUNT_SUM"))
				select_header +=   colName+
				"/"+shortcut + "_MINUTES_COUNT_SUM"+" ";
			else select_header += colName+" ";
		}
		summaryViewElement.setAttribute("as-query", select_header +" FROM " + m_name+" " );

		summaryViewElement.setAttribute("type", "STATISTICS");

		summaryView = new StatisticsView(summaryViewElement);
	}
	
	public String getNextLevelTableName()
	{
		// This returns the lowest configured summary level. The last slot ("M") is never examined,
		// so a table whose only summary is monthly gets null.
		if(getSummaryLevelTables()!= null)
			for (int i = 0; i < getSummaryLevelTables().length-1; i++) 
				if(getSummaryLevelTables()[i]!= null)
					return getSummaryLevelTables()[i].getName();
		return null;
		
	}
	
	public String getNextLevelTableName(String currentTableName)
	{
		if(currentTableName == null)
			return null;
		if(getSummaryLevelTables()!= null)
			for (int i = 0; i < getSummaryLevelTables().length-1; i++) 
				if(getSummaryLevelTables()[i]!= null)
				{
					// When the current name is the base table, the first non-null summary below
					// the monthly slot is returned. The check is reached only if such a slot
					// exists.
					if (getName().equals(currentTableName))
						return getSummaryLevelTables()[i].getName();
					if (getSummaryLevelTables()[i].getName().equals(currentTableName)){
						// The search moves upward past empty slots to the next configured level,
						// and returns null when none is left.
						while(getSummaryLevelTables()[i+1] == null){
							i++;
							if (i == getSummaryLevelTables().length-1)
								return null;
						}
						return getSummaryLevelTables()[i+1].getName();
					}
				}

		return null;
		
	}
	

	/**
	 * getPreviousLevelTableName - returns the previous table name (in the ladder), according to the current level table.
	 * 
	 * @return the previous level table name
	 */
	public String getPreviousLevelTableName(String currentLevelTableName){
		
		if (currentLevelTableName == null || currentLevelTableName.equals(getName()))
			return null;
		
		
		// A monthly name always maps to the daily name. For example, "PW_ABCD_REQ_M" gives
		// "PW_ABCD_REQ_D", whether or not a daily table is configured.
		if (currentLevelTableName.endsWith("_M"))
			return currentLevelTableName.substring(0,currentLevelTableName.lastIndexOf("_"))+"_D";
		
		if (getSummaryLevelTables() != null)
			for (int i = getSummaryLevelTables().length - 1; i > 0; i--) 
				if (getSummaryLevelTables()[i] != null && getSummaryLevelTables()[i].getName().equals(currentLevelTableName)){
					// The search moves downward past empty slots. When slot 0 is reached without
					// finding a table, the base table is the previous level.
					while (getSummaryLevelTables()[i-1] == null){
						i--;
						if (i == 0)
							return getName();
					}
					return getSummaryLevelTables()[i-1].getName();
				}
			
		return null;
	}
	
	/**
	 * @return the summaryLevelTables (array)
	 */
	public Table[] getSummaryLevelTables() {
		return summaryLevelTables;
	}
	public static int getEnumSummaryLevel(String tableName) {
		// Everything after the last underscore is used here. For example, "PW_ABCD_REQ_T5" gives
		// 5, which getSummaryLevel cannot produce.
		String level = tableName.substring(tableName.lastIndexOf("_")+1); 
		return getLevelEnum(level);
	}

	@Override
	protected String getTableTypeElementName() {
		return "stats-fg-name";
	}
	
	/**
	 * Add this to the regular DB Specific table space
	 * method to allow versions checking.
	 * @param dbms
	 * @param version
	 * @param usePartitions
	 * @return Object per table
	 */
	@Override
	public String getDBMSSpecificTablespace(String dbms, String version, boolean usePartitions) {

		// check version
		if(!dbms.equalsIgnoreCase("mssql"))
			return super.getDBMSSpecificTablespace(dbms, version, usePartitions);

		else if(PartitionUtilitySQLServer.isCompositePartition(version, dbms, usePartitions))
			return "";

		
		else return super.getDBMSSpecificTablespace(dbms, version, usePartitions);
	}
	
	@Override
	protected String upgradeChangeName(String iDbms ,String version ,boolean usePartition, String delimiter, 
			String indentation ,boolean inScript, Object object ,boolean externalTable, String installationType) {
		StringBuffer upgradeTableStrBuf = new StringBuffer();

		if(iDbms.equalsIgnoreCase("oracle")) {
			upgradeTableStrBuf.append(super.upgradeChangeName(iDbms, version,
				usePartition, delimiter, indentation, inScript, object, externalTable,
				installationType));
			// Update the correct fields in PS TABLE_RANGE
			upgradeTableStrBuf.append("UPDATE PS_PWPR_PARTITION_RANGE\n" +
					"SET\tPWPR_TABLE_NAME = '"+ getName()+"'\n" +
					"where PWPR_TABLE_NAME like '" + getOldName() + "%'" +	"\n");
			if(inScript)
			{
				upgradeTableStrBuf.append(getDBMSSpecificEndOfStatementIndicator(iDbms,version));
				upgradeTableStrBuf.append(delimiter);
			}

			upgradeTableStrBuf.append("UPDATE PS_PWTR_TABLE_RANGE\n" +
					"SET\tPWTR_TABLE_NAME = '"+ getName()+"'\n" +
					"where PWTR_TABLE_NAME like '" + getOldName() + "%'");
			if(inScript)
			{
				upgradeTableStrBuf.append(getDBMSSpecificEndOfStatementIndicator(iDbms,version));
				upgradeTableStrBuf.append(delimiter);
			}


			upgradeTableStrBuf.append("UPDATE PS_PWSC_SUMMARY_CONTROLLER\n" +
					"SET\tPWSC_TABLE_NAME = '"+ getName()+"'\n" +
					"where PWSC_TABLE_NAME like '" + getOldName() + "%'");
			if(inScript)
			{
				upgradeTableStrBuf.append(getDBMSSpecificEndOfStatementIndicator(iDbms,version));
				upgradeTableStrBuf.append(delimiter);
			}

		}else if (iDbms.equalsIgnoreCase("mssql")){	
			// Partition names are renamed by replacing the old table name inside each
			// PWPR_PARTITION_NAME, so any suffix after the name is kept.
			upgradeTableStrBuf.append(Tables.getAlterPLSQLprefixString("sp_rename ''") + "''' , '''+REPLACE(PWPR_PARTITION_NAME,'" + getOldName() + "','"+ getName() +"')+''' , ''OBJECT''" +Tables.getAlterPLSQLpostfixString(this.getOldName() + getSuffix()));
			if(inScript)
			{
				upgradeTableStrBuf.append(getDBMSSpecificEndOfStatementIndicator(iDbms,version));
				upgradeTableStrBuf.append(delimiter);
			}
			upgradeTableStrBuf.append("sp_rename '"+ getOldName()+"', '" +getName()+"'" + " ,'OBJECT'");
			if(inScript)
			{
				upgradeTableStrBuf.append(delimiter + getDBMSSpecificEndOfStatementIndicator(iDbms,version));
				upgradeTableStrBuf.append(delimiter);
			}
			// REPLACE keeps the suffix of each matching row. For example, old "PW_ABCD_REQ_S" and
			// new "PW_ABCD_RQ2_S" turn "PW_ABCD_REQ_S_X" into "PW_ABCD_RQ2_S_X".
			upgradeTableStrBuf.append("UPDATE PS_PWTR_TABLE_RANGE\n" +
					"SET\tPWTR_TABLE_NAME = REPLACE(PWTR_TABLE_NAME,'"+ getOldName()+"','"+ getName()+"')\n" +
					"where PWTR_TABLE_NAME like '" + getOldName() + "%'" +	"\n");
			if(inScript)
			{
				upgradeTableStrBuf.append(getDBMSSpecificEndOfStatementIndicator(iDbms,version));
				upgradeTableStrBuf.append(delimiter);
			}
			
			upgradeTableStrBuf.append("UPDATE PS_PWSC_SUMMARY_CONTROLLER\n" +
					"SET PWSC_TABLE_NAME = REPLACE(PWSC_TABLE_NAME,'"+ getOldName()+"','"+ getName()+"')\n" +
					"where PWSC_TABLE_NAME like '" + getOldName() + "%'" +	"\n");
			if(inScript)
			{
				upgradeTableStrBuf.append(getDBMSSpecificEndOfStatementIndicator(iDbms,version));
				upgradeTableStrBuf.append(delimiter);
			}
			

		}
		return upgradeTableStrBuf.toString();
		
		
	}
		
	/**
	 * getDBMSSpecificUpgradeDDL - obtain the DDL script needed to preform a table upgrade
	 * @param dbms - database type
	 * @param version - DBMS version
	 * @param usePartition - true if partitions needs to be used in case of MSSQL
	 * @param delimiter - script delimiter
	 * @param indentation - script indentation
	 * @param inScript - true if writing a stand-alone script
	 * @param installationType - the installation type
	 * @param oldTable - representation of the old table
	 * @return the upgrade script of the table
	 */
	@Override
	public String getDBMSSpecificUpgradeDDL(String dbms, String version, boolean usePartition, String delimiter, 
			String indentation ,boolean inScript,
			String installationType, boolean externalTable, Table oldTable, boolean upgradeStatisticsObjects, Vector<Index> indices) {

		if ((m_dbmsTag != null) && !m_dbmsTag.equalsIgnoreCase(dbms)) {
			// The table is specific to DBMS and specified
			// DBMS tag doesn't match
			return "";
		}

		if ((m_installationType != null) && !m_installationType.equalsIgnoreCase(installationType)) {
			// The table is specific to instaltion type and specified
			// installation type tag doesn't match
			return "";
		}

		if (oldTable == null) {
			// This is a new statistics table
			// need to create all its objects in DDL
			return (this.getDBMSSpecificDDL(dbms, version, usePartition, delimiter,
				indentation , inScript, null, externalTable,
				installationType));
		}

		if (oldTable instanceof StatisticsTable == false) {
			// the old table is not a statistics table
			return "";
		}
		StatisticsTable olsStatisticTab = (StatisticsTable) oldTable;
		StringBuffer upgradeTablesStrBuf = new StringBuffer();
	
		upgradeTablesStrBuf.append(super.getDBMSSpecificUpgradeDDL(dbms, version, usePartition,delimiter,
				indentation , inScript, installationType, externalTable, olsStatisticTab, upgradeStatisticsObjects, indices));

		if (externalTable == false) {
			// On MSSQL, summary levels are upgraded only when upgradeStatisticsObjects is set; on
			// other DBMS they are always upgraded.
			if (upgradeStatisticsObjects || dbms.equalsIgnoreCase("mssql") == false) {
				if (summaryLevelTables != null) {
					
					//  Create summary tables
					
					for (int i = 1; i < summaryLevelTables.length; i++) {
						if (summaryLevelTables[i] != null) {
							Table summaryLevelTable = summaryLevelTables[i];

							String tableName;
							// A renamed summary is matched by its old name, so the old definition
							// is found and its data is carried over instead of being dropped.
							if ( (summaryLevelTable.isChangedName ) == true) {
								tableName = summaryLevelTable.getOldName();
							} else {
								tableName = summaryLevelTable.getName();
							}
							Table oldSummaryLevelTable = olsStatisticTab.getSummaryTable(tableName);

							upgradeTablesStrBuf.append(summaryLevelTable.
									getDBMSSpecificUpgradeDDL(dbms, version, usePartition, delimiter,
											indentation, inScript, installationType, externalTable,
											oldSummaryLevelTable, upgradeStatisticsObjects, indices));
							// The keep flag must be cleared before the drop loop below runs; any
							// old summary still flagged after this loop is dropped.
							if (oldSummaryLevelTable != null) {
								// set the old table to not be removed
								// since there is an associated new table
								oldSummaryLevelTable.setOldTableToBeDroppedInUpgrade(false);
							}
						}
					}
					
					// Remove tables which were removed between the two installation packages
						for (int currentTable = 0;
								currentTable < olsStatisticTab.getSummaryLevelTables().length;
								currentTable++) {
							Table oldT =  olsStatisticTab.getSummaryLevelTables()[currentTable];
							if (oldT != null && (oldT.getOldElementToBeDroppedInUpgrade() == true)) {
								upgradeTablesStrBuf.append(oldT.getDBMSSpecificDropDDL(
									dbms, version, delimiter, indentation, inScript, installationType));
							}
						}

				}
			}
			Table oldBaselineTab = olsStatisticTab.getBaselineTable();
			if (m_baselineTable != null) {
				// create baseline table string if defined
				upgradeTablesStrBuf.append(m_baselineTable.getDBMSSpecificUpgradeDDL(dbms, version, usePartition, delimiter,
					indentation , inScript, installationType, externalTable, oldBaselineTab, upgradeStatisticsObjects, indices));
			}
			// A baseline that exists only in the old definition is dropped.
			if (m_baselineTable == null && oldBaselineTab != null) {
				// Remove this table
				upgradeTablesStrBuf.append(oldBaselineTab.getDBMSSpecificDropDDL(dbms, version,
					delimiter, indentation , inScript,
					installationType));
			}
		}
		
		if (summaryView != null) {
			// create view string
			View oldView;
			if (oldTable instanceof StatisticsTable) {
				oldView = ((StatisticsTable) oldTable).summaryView;
			} else {
				oldView = null;
			}
			upgradeTablesStrBuf.append(delimiter);
			upgradeTablesStrBuf.append(summaryView.getDBMSSpecificUpgradeDDL(dbms, version, usePartition, delimiter,
				indentation , inScript, installationType, oldView));
		}
		// The load-level temporary table is dropped only when this upgrade produced some other DDL
		// for the table.
		if ((!upgradeTablesStrBuf.toString().equals(""))
				&&
				(getIsLoadLevelTab())
				&&
				(dbms.equalsIgnoreCase("oracle"))) {
			
			// Drop the temporary table of a load level table since the table was changed.
				upgradeTablesStrBuf.append("DROP TABLE " + getTmpTableName(dbms, false));
				if(inScript)
				{
					upgradeTablesStrBuf.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
				}
		}
		// Recreate the temporary table associated with the source table.
		if ((m_sourceTable != null) && (dbms.equalsIgnoreCase("oracle"))) {
			try {
				String sourceTabName = m_sourceTable.getPrevName();
				if(sourceTabName == null)
					sourceTabName = m_sourceTable.getName();
				// This shares the sourceTables set with table creation, so each source's temporary
				// table is dropped and recreated at most once per run.
				if(!sourceTables.contains(sourceTabName))
				{
					String tmpTableRequest = m_sourceTable.generateTemporaryTableRequest(dbms, version);
					upgradeTablesStrBuf.append("DROP TABLE " + m_sourceTable.getTmpTableName(dbms, false));
					if(inScript)
					{
						upgradeTablesStrBuf.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
					}						
					upgradeTablesStrBuf.append(tmpTableRequest);
					if(inScript)
						upgradeTablesStrBuf.append(getDBMSSpecificEndOfStatementIndicator(dbms,version)+delimiter);
					sourceTables.add(sourceTabName);
				}
			} catch (PssInternalException exp) {
				// Do nothing - the temporary table is not recreated
			}
		}
		return upgradeTablesStrBuf.toString();
		
	}
	
	public Table getSummaryTable(String name) {
		// This assumes setName has initialised summaryLevelTables.
		for(int i = 0; i < summaryLevelTables.length;i++)
		{
			Table t = summaryLevelTables[i];
			if (t != null && t.getName().equals(name))
				return summaryLevelTables[i];
		}
		return null;
	}
	
	/**
	 * getAlterAddLastLiteralpostfixString : return the sql for the alteranive add summary literal like. 
	 * @return String: the SQL clause
	 *motherTableName - the base table (m_name)
	 */
	public static String getAlterAddLastLiteralpostfixString(String motherTableName,String literal)
	{
		// The pattern drops only the last character of the base name. With base "PW_ABCD_REQ_S"
		// and literal "D", the clause is "name like 'PW_ABCD_REQ_T%' or name like 'PW_ABCD_REQ_H%'
		// or name like 'PW_ABCD_REQ_G%' or name like 'PW_ABCD_REQ_D%'". A literal not found from
		// index 2 onward adds every level from T to M before it.
		String motherTablePattern = motherTableName.substring(0,motherTableName.length() -1);
		String str;
		StringBuffer likeClause = new StringBuffer();
		for (int literalIndex = 2; literalIndex < summaryLevelLiterals.length &&
				!summaryLevelLiterals[literalIndex].equals(literal);literalIndex++){
			// if the literal table is found in the list then quit
			likeClause.append(" name like '" 
					+ motherTablePattern 
					+ summaryLevelLiterals[literalIndex]
					+ "%'" + " or\n");
		}
		likeClause.append(" name like '" 
				+ motherTablePattern 
				+ literal
				+ "%'");
		// The text closes a select of alter statements from sys.tables, then opens objects_cs,
		// executes each fetched @l_SQL, and commits. The cursor and variable must be declared by
		// the text placed before it.
		str = " ' as alter_statement\n" +
		      "from sys.tables\n"+
				"where"  + likeClause.toString() +"\n\n" +
	      "open objects_cs\n" +
        "fetch objects_cs into @l_SQL\n" +
        "while (@@FETCH_STATUS = 0) begin\n"+
        "exec (@l_SQL)\n"+
		    "fetch objects_cs into @l_SQL\n"+
	      "end\n"+
      	"close objects_cs\n" + 
        "deallocate objects_cs\n" +
        "commit\n";
		return str;
		
	}
	
}
