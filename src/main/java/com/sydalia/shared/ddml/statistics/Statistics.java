package com.sydalia.shared.ddml.statistics;

import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.ParametersLoader;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Attribute;
import org.jdom.Element;

/**
 * One <statistics-definition> element of a table. It produces the CREATE and DROP STATISTICS DDL
 * that query sys.stats.
 */
public class Statistics extends DatabaseEntity
{

	protected	String name;
	protected	Vector<String> columns;
	public static final String statisticsS = "statistics-definition";
	public static final String statisticsColumnsS = "statistics-columns";
	
	public static final String norecomputeS = "norecompute";
	public static final String samplePercentS = "sample-percent";
	
	protected Table		motherTable;
	protected String	motherTableName;	

	protected String 	samplePercent;
	protected String	norecompute;

	public static final String tableNameS = "table-name";
	public static final String nameS = "name";

	/**
	 * Name of the type attribute.
	 */
	protected static final String typeS = "type";
	/**
	 * Set to false in the constructor. When true, the name pattern check is skipped.
	 */
	protected boolean	limitedValidation;

	/**
	 * Accepts one uppercase letter, or an uppercase letter followed by 1 to 128 characters, so
	 * names are 1 to 129 characters long. Inside the brackets '|' is a literal character. Matching
	 * is case-sensitive: "ST_1" matches, "st_1" does not.
	 */
	protected String statisticsNameRegExpS = "^([A-Z]|([A-Z][A-Z|0-9|_]{1,128}))$";
	protected String columnsStringInFile;

	/**
	   Performs validate on the <statistics-definition> tag.
	   @param statistics Element
	**/
	@Override
	protected void validate(Element statistics)
	{
		// A wrong tag is logged, but validation continues so that all errors are reported in one
		// pass.
		if (!statistics.getName().equalsIgnoreCase(statisticsS))
		{
			DdmlLogger.println("Error: Encountered invalid tag: <" + statistics.getName() + ">. " + "Expected: <" + statisticsS+"> tag.");
			valid = false;
		}

		// Calls the parent implementation explicitly, not the override in this class, which only
		// checks attribute names.
		super.validateEntity(statistics);	// validate common DB XML attributes
		setName(statistics.getAttributeValue(nameS));
		setStatisticsNameRegExpSColumns(statistics.getAttributeValue(statisticsColumnsS));

		// validate version attributes
		String	versionAttributes = statistics.getAttributeValue("version");
		String	versionGreaterAttributes = statistics.getAttributeValue("version-greater");
		String	versionLessAttributes = statistics.getAttributeValue("version-less");
		String	versionGreaterEqualAttributes = statistics.getAttributeValue("version-greater-equal");
		setVersion(versionAttributes, versionGreaterAttributes, versionLessAttributes, versionGreaterEqualAttributes);
	}

	/**
	 * Checks if the input Element portion of document is valid XML by accessing
	 * the attributes specific to this Statistics object. If invalid XML specified
	 * an error is logged and the instance variable valid is set to false.
	 * @param databaseEntity Element representing DatabaseEntity XML
	 */
	@Override
	protected void validateEntity(Element databaseEntity)
	{
		// check for valid attribute names
		checkValidAttributeNames(databaseEntity);
	}

	/**
	 * Checks if the input Element portion of document is valid XML by validating
	 * all attributes specified as part of input tag. Errors are logged and the
	 * instance variable valid is set to false, if needed.
	 * @param databaseEntity Element representing DatabaseEntity XML
	 */
	@Override
	protected void checkValidAttributeNames(Element databaseEntity)
	{
		List<String>		validAttributesList = getValidAttributesNames();

		// validate all attribute names
		List<Attribute> listOfAttributes = XmlUtility.getAttributeList(databaseEntity);
		Iterator<Attribute>		itor = listOfAttributes.iterator();
		String			currAttrStr = null;

		// loop over all found attributes and validate them
		while (itor.hasNext())
		{
			currAttrStr = itor.next().getName();

			if (!isValidAttributeName(currAttrStr, validAttributesList))
			{
				DdmlLogger.println("Error: Invalid attribute name \"" + 
												   currAttrStr + "\" found in <" + 
												   databaseEntity.getName() + "> tag.");
				valid = false;
			}
		}
	}

	/**
	 * Checks if the input attributeName is in list of validAttributeNames 
	 * specified as part of input parameters.
	 * @param attributeName String name to check
	 * @param validAttributeNames List of valid attribute names to check against
	 */
	private boolean isValidAttributeName(String attributeName, List<String> validAttributeNames)
	{
		// The comparison is case-sensitive, while the tag name check in validate ignores case.
		return validAttributeNames.contains(attributeName);
	}

	/**
	 * Returns a List of Strings representing all valid attribute names accepted
	 * by this Statistics entity.
	 * @return List of all valid statistics attribute names
	 */
	@Override
	protected List<String> getValidAttributesNames()
	{
		List<String> 		validAttributeNames = new ArrayList<>();
		
		validAttributeNames.add(norecomputeS);
		validAttributeNames.add(samplePercentS);
		validAttributeNames.add(statisticsColumnsS);
		validAttributeNames.add(nameS);
		
		return validAttributeNames;
	}
	
	/**
	   Statistics Constructor
	 **/
	public Statistics(Element inputStatistics, Table inputMotherTable)
	{
		super(inputStatistics);
		
		name	= null;
		nameValidity = false;
		limitedValidation = false;
		columns = new Vector<>();
		motherTable = inputMotherTable;
		samplePercent = inputStatistics.getAttributeValue(samplePercentS);
		norecompute = inputStatistics.getAttributeValue(norecomputeS);
	
		// Runs after every field is set. setName reads limitedValidation and the column parser
		// fills columns, so both must be assigned before this call.
		validate(inputStatistics);
	}

	protected void setName(String inputName)
	{
		if (inputName == null)
		{
			DdmlLogger.println("Error: Missing name attribute in <statistics-definition> tag.");
			valid = false;
			return;
		}
		
		name = inputName;
		
		RE viewNameRegExp = null;
			
		// validate statistics name against the naming pattern
		if (ParametersLoader.getInstance().shouldUseRE() && !isLimitedValidation())
		{
			try
			{
				viewNameRegExp = new RE(statisticsNameRegExpS);
				if (!viewNameRegExp.match(name))
				{
					DdmlLogger.println("Error: statisticsNameRegExpS name " + name + " is invalid.");
					valid = false;
					statisticsNameRegExpS = null;
					return;
				}		
			}
			catch (RESyntaxException e)
			{
				// A pattern syntax error does not mark the entity invalid. Control falls through
				// and the name is accepted.
				e.printStackTrace();
			}
		}

		// The pattern is cleared on both exit paths once the name has been checked, so the check
		// runs once per instance.
		statisticsNameRegExpS = null;
		nameValidity = true;
	}
	
	public boolean isLimitedValidation()
	{
		return limitedValidation;
	}

	protected void setStatisticsNameRegExpSColumns(String inputStatisticsColumns)
	{
		if (inputStatisticsColumns == null)
		{
			DdmlLogger.println("Error: Missing statistics-columns attribute in <statistics-definition> tag.");
			valid = false;
			return;
		}
		
		columnsStringInFile = inputStatisticsColumns;
		
		// Columns are whitespace-separated. Example: "COL_A  COL_B" yields two columns, and
		// duplicates are kept.
		StringTokenizer st = new StringTokenizer(inputStatisticsColumns);
		
		// get each column as token and each token is separated by whitespace.
		while (st.hasMoreTokens())
		{
			String columnName = st.nextToken();
			
			columns.add(columnName);
		}
	}
	
	public String getDBMSSpecificDropDDL(String dbms, String version2Check, String delimiter, String indentation, boolean inScript, String installationType, String tableName)
	{
		StringBuffer	dropStatStrBuf = new StringBuffer();
		
		// if this Statistics is defined for different DBMS vendor than the one in controller file, then do nothing
		if ((m_dbmsTag != null) && (!dbms.equalsIgnoreCase(m_dbmsTag)))
			return "";

		// if the table creation script is spawned with parameter -installationType and this <statistics-definition> element had
		// 'installationtype' attribute specified and its value doesn't match input parameter do nothing, just return.
		if ((m_installationType != null) && (!m_installationType.equalsIgnoreCase(installationType)))
			return "";
		
		// The filters run in order (DBMS, installation type, version), and any mismatch yields an
		// empty string rather than DDL.
		if(!checkVersion(version2Check))
			return "";
                
		// The mother table name is read again on every call. A non-null tableName overrides it.
		motherTableName = motherTable.getName(); 
		String tName = tableName;
		if(tableName == null) {
			tName = motherTableName;
		}
		
		String summaryLevel = "";		
		String tableExpr = "'" + tName + "'";
		String objectFilter = "object_id = object_id('" + tName + "')";
		// Example: "ORDERS_D" becomes "ORDERS_D%_D". A name shorter than two characters makes
		// substring throw.
		if(tName.endsWith("_S") == false) {
			// match all tables sharing the name prefix and the two-character summary suffix
			summaryLevel = tName.substring(tName.length()-2);
			tName = tName + "%" + summaryLevel;
			tableExpr = "object_name(object_id)";
			objectFilter = "object_name(object_id) like '" + tName + "'";
		}


		// The cursor runs one DROP per matching sys.stats row. With no match nothing is executed,
		// so dropping is repeatable.
		String dropStatementSql = 
			"begin tran\n"
			+ "declare @l_SQL VarChar(1000)\n"
			+ "declare objects_cs cursor for\n"
			+ "select distinct 'DROP STATISTICS ' + " + tableExpr + " + '.' + name as alter_statement\n"
			+ "from sys.stats where \n"
			+ "name = '" + getName() + "' and " + objectFilter + "\n"
			+ "\n"
			+ "open objects_cs\n"
			+ "fetch objects_cs into @l_SQL\n"
			+ "while (@@FETCH_STATUS = 0) begin\n"
            + "exec (@l_SQL)\n"
            + "fetch objects_cs into @l_SQL\n"
			+ "end\n"
			+ "close objects_cs\n"
            + "deallocate objects_cs\n"
            + "commit\n";
		
		dropStatStrBuf.append(dropStatementSql);
		
		// The end-of-statement indicator is added only inside scripts, but the delimiter is always
		// appended.
		if ( inScript  )	
			dropStatStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version2Check));
			
		dropStatStrBuf.append(delimiter);

		return dropStatStrBuf.toString();
	}


	public String getDBMSSpecificDDL(String dbms, String version2Check, String delimiter, String indentation, boolean inScript, String installationType, String tableName)
	{
		StringBuffer createStatStrBuf = new StringBuffer();

		// if this Statistics is defined for different DBMS vendor than the one in controller file, then do nothing
		if ((m_dbmsTag != null) && (!dbms.equalsIgnoreCase(m_dbmsTag)))
			return "";

		// if the table creation script is spawned with parameter -installationType and this <statistics-definition> element had
		// 'installationtype' attribute specified and its value doesn't match input parameter do nothing, just return.
		if ((m_installationType != null) && (!m_installationType.equalsIgnoreCase(installationType)))
			return "";
		
		if(!checkVersion(version2Check))
			return "";
			
		motherTableName = motherTable.getName();
		String tName = tableName;
		if(tableName == null) {
			tName = motherTableName;
		} 
		
		// IF NOT EXISTS lets the script be rerun without failing on statistics that already exist.
		createStatStrBuf.append("IF NOT EXISTS (SELECT name FROM sys.stats WHERE name = '" + getName() + "' and object_id = object_id('" + tName + "')) CREATE ");
		
		createStatStrBuf.append("STATISTICS " + getName() + " ON " + tName);
		
		// Size check
		if(columns.size() > 0 ) {
			createStatStrBuf.append(" (");
			for(int currentColumn = 0; currentColumn < columns.size(); currentColumn++) {
				if ( currentColumn > 0 ) {
					createStatStrBuf.append(",");
				}
				createStatStrBuf.append(columns.elementAt(currentColumn));
			}
			createStatStrBuf.append(")");
		}
		
		// Between columns and 'WITH' there is a space
		if (samplePercent != null) {
			createStatStrBuf.append(" WITH SAMPLE " + samplePercent + " PERCENT ");
		}
		
		// Only the exact lowercase value "true" adds NORECOMPUTE. "TRUE" or "yes" leave it out.
		if ("true".equals(norecompute)) {
			createStatStrBuf.append(samplePercent != null ? " ,NORECOMPUTE " : " WITH NORECOMPUTE ");
		}
		
		
		if ( inScript )	
			createStatStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version2Check));
			
		createStatStrBuf.append(delimiter);

		return createStatStrBuf.toString();
	}
	
	public String getName()
	{
		return name;
	}
}
