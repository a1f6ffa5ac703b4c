package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.util.BooleanUtil;
import com.sydalia.shared.util.InvalidVersionException;
import com.sydalia.shared.util.MultiLevelVersion;
import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.ParametersLoader;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.columns.ColumnsFactory;
import com.sydalia.shared.ddml.exceptions.InvalidColumnTypeException;
import com.sydalia.shared.ddml.indexes.ForeignKey;
import com.sydalia.shared.ddml.indexes.ForeignKeysFactory;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;
import com.sydalia.shared.ddml.statistics.Statistics;
import com.sydalia.shared.ddml.statistics.StatisticsFactory;
import com.sydalia.shared.partition.PartitionUtilitySQLServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Element;

/**
 * This class describes a 'Table' entry in DDML file
 * Relation between the main entry class and it's columns and indices
 * is defined in this class.
 */

public abstract class Table extends DatabaseEntity
{
	private  String m_prevName = null;
	protected String shortcut;						// shortcut is a 4-character abbreviation of the technology name
	protected String short_description;			// short description (2-22 characters)
	protected String m_source;
	protected String m_havingClause;
	protected Table m_sourceTable = null;
	protected String join;
	protected String snapshotRefreshRate;
	protected String fullText;
	protected String groupBy = null;
	protected String whereClause = null;
	protected boolean truncate = false;
	protected boolean temp = false;
	protected String compression;

	protected String onCommit;
	protected String tablespace;					// hold the lowlevel tablespace name
	protected String tbsSize;						// hold the medium/large/small tablespace size
	protected String oracleStorageClause;
	protected String oracleAdditionalClause;
	protected String partitionColumn;
	protected String partitionBy;
	protected String m_summaryRank;
	
	protected String m_rankTreeColumns = null;
	protected String m_rankTreePredicate = null;
	protected String m_rankTreeQuery = null;
	protected int pctfree;
	protected boolean pctfreeSpecified;
	protected int pctused;
	protected boolean pctusedSpecified;
	protected int initrans;
	protected boolean initransSpecified;
	protected int maxtrans;
	protected boolean maxtransSpecified;

	protected boolean  limitedValidation;
	protected Vector<Column> m_columns;
	protected Vector<Index> indices;
	protected Vector<Statistics> statisticsList;
	protected Vector<ForeignKey> foreignKeys;
	protected Vector<DDLStatement> dbmsStatements;
	protected Vector<Element> foreignKeyElements;
	protected boolean analyzeDaily = false;
	protected boolean	isChangedName = false;

	private String m_oldName;
	protected String m_name; 					// The external name
	private String m_insertOrderBy = null;
	private String productCode = null;

	private int	  	m_dataType = 0; 			// Set to one of the DATA_TYPE_... 0 if not assigned

  	private static String eos = null; 			// End of statement indicator.  If null, a dbms-specific default is used instead


	public Vector<Element> indexElements;				// used to hold all of the table's indexes until they are added
	public Vector<Element> statisticsElements;			// used to hold all of the table's statistics until they are added

	public static final String ORACLE = "oracle";
	public static final String UDB = "udb";
	public static final String MSSQL = "mssql";
	public static final String MYSQL = "mysql";
	public static final String HSQL = "hsql";
	public static final String ASA = "asa";


	public static final String TYPE_INTERNAL	= "INTERNAL";
	public static final String TYPE_HISTORY 	= "HISTORY";
	public static final String TYPE_TUNER 		= "TUNER";
	public static final String TYPE_EVENTS 		= "EVENTS";
	public static final String TYPE_PWOTHER 	= "PWOTHER";
	public static final String TYPE_STATISTICS 	= "STATISTICS";
	public static final String TYPE_ENVIRONMENT = "ENVIRONMENT";
	public static final String TYPE_AVAILABILITY = "AVAILABILITY";
	public static final String TYPE_NORMALIZE = "NORMALIZED";
	public static final String TYPE_FREE = "FREE";
	public static final String TYPE_DIMENSION = "DIMENSION";

	public static final String tableS = "table-definition";
	public static final String productS = "product";
	public static final String nameS = "name";
	public static final String typeS = "type";
	public static final String sizeS = "size";
	public static final String tempS = "temp";
	public static final String onCommitS = "on-commit";
	public static final String compressionS = "compression";
	public static final String partitionColumnS = "partition-column";
	public static final String partitionByS = "partition-by";
	public static final String tablespaceS = "tablespace";
	public static final String tbsSizeS = "tablespace-size";
	public static final String insertOrderByS = "insert-order-by";
	public static final String sourceS = "source";
	public static final String havingClauseS = "having-clause";
	public static final String joinedS = "joined-by";
	public static final String oracleStorageClauseS = "oracle-storage-clause";
	public static final String oracleAddtionalClauseS = "oracle-additional-clause";
	public static final String pctfreeS = "pctfree";
	public static final String pctusedS = "pctused";
	public static final String initransS = "initrans";
	public static final String maxtransS = "maxtrans";

	public static final String columnS = "column-definition";
	public static final String indexS = "index-definition";
	public static final String statisticsS = "statistics-definition";
	public static final String foreignKeyS = "foreign-key-definition";

	public static final String ignoreOnLoadS = "ignore-on-load";
	public static final String fullTextSelectS = "full-text-select";
	
	public static final String snapshotRefreshRateS = "snapshot-refresh-rate";
	public static final String groupByS = "group-by";
	public static final String whereClauseS = "where-clause";
	public static final String truncateS = "truncate";
	public static final String normalizedS = "normalized";
	public static final String analyzeDailyS =  "analyze-daily";
	public static final String summaryRankS =  "summary-rank";
	public static final String RANK_TREE_COLUMNS = "rank-tree-columns";
	public static final String RANK_TREE_PREDICATE = "rank-tree-predicate";
	public static final String RANK_TREE_QUERY = "rank-tree-query";
	
	public static final String clearDeletedInstanceDataS = "clear-deleted-instance-data";
	public static final String changeNameS = "change-name";
	public static final String oldNameS = "old-name";

/*legal values */

	public static final String[] refreshRateValues = {"LOAD"};

    public static final String allTableNameRegExpS = "^(MN|P[S|W])_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,22})$";
	/**
	 * This is an instance field so a subclass can narrow the accepted names; allTableNameRegExpS
	 * also allows the PW prefix.
	 */
	public  String tableNameRegExpS = "^(MN|PS)_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,22})$";
	public  String excludeTableNameRegExpS = null;
	public static final String mssqlDBName = "%%databaseName%%";
	public static final String SMALL = "small";
	public static final String MEDIUM = "medium";
	public static final String LARGE = "large";
	public static final String STS = "sts";
	public static final String INFRA = "infra";

	/**
	 * Registry key prefix; the table type element name is appended to form the full key.
	 */
	protected static final String MSSQL_FILE_GROUPS_REGISTRY_PATH =
									"registry/products/pw/ddml/filegroups/";

	private boolean needRebuildIndices = false;
	protected Table m_oldTable = null;
	public static final String TRUE = "TRUE";

	public Table(Element inputTable)
	{
		super(inputTable);
		nameValidity = false;
		onCommit = null;
		tablespace = null;
		tbsSize = null;
		oracleStorageClause = null;
		oracleAdditionalClause = null;

		pctfreeSpecified = false;
		// The defaults below are never written into create DDL, which emits these clauses only
		// when the attribute was given. They matter as the old table's values when an upgrade
		// compares against them.
		pctfree = 0;

		pctusedSpecified = false;
		pctused = 80;

		initransSpecified = false;
		initrans = 5;

		maxtransSpecified = false;
		maxtrans = 7;

  		limitedValidation = false;

		m_columns = new Vector<Column>();
		indices = new Vector<Index>();
		statisticsList = new Vector<Statistics>();
		foreignKeys= new Vector<ForeignKey>();
		dbmsStatements = new Vector<DDLStatement>();
		indexElements = new Vector<Element>();
		statisticsElements = new Vector<Element>();
		foreignKeyElements= new Vector<Element>();
		partitionColumn = null; 				// Default is null.
		partitionBy = null;						// Default is null.

		// validate runs from this constructor, so in a subclass it runs before the subclass's own
		// field initializers and constructor body. Anything a subclass assigns there, such as a
		// different tableNameRegExpS or excludeTableNameRegExpS, is not yet in place when setName
		// reads it, unless the subclass overrides the method that uses it.
		validate(inputTable);
	}

	 public Vector<Column> getColumns(){
	 	return m_columns;
	 }

	 /**
	  * index must be an existing position; this replaces the column there without changing the
	  * count.
	  */
	 protected void setColumn(int index, Column newColumn){
	 	m_columns.setElementAt(newColumn, index);
	 }


	private boolean loadLevelTab = true; // default is load level = true
	 public void setLoadLevelTab(boolean val){
	 	loadLevelTab = val;
	 }

	 public boolean getIsLoadLevelTab(){
	 	return loadLevelTab;
	 }

	/**
	 * Validates the table element read from the DDML file and loads
	 * its attributes, columns, indices, statistics and foreign keys.
	 *
	 * @param table The table-definition element.
	 */
	@Override
	protected void validate( Element table )
									 	{
		String thisTag = table.getName();
		// A wrong tag only marks the table invalid; attributes and children are still read.
		if ( !thisTag.equalsIgnoreCase(tableS) ){
		    DdmlLogger.println("Error: Encountered invalid tag: <" + thisTag + ">. " +
		    			"Expected: <" + tableS + "> tag.");
			valid = false;
		}// end of the invalid thisTag check under the table element

		super.validateEntity( table );
		// The product is set first because setTablespaceSize reads productCode.
		setProduct(table.getAttributeValue(productS));
		setName(table.getAttributeValue(nameS));
		setVersion(table.getAttributeValue("version"),
					table.getAttributeValue("version-greater"),
					table.getAttributeValue("version-less"),
					table.getAttributeValue("version-greater-equal"));
		// setTemp must precede setTablespaceSize, which rejects a size on a temporary table.
		setTemp(table.getAttributeValue(tempS));
		setOnCommit(table.getAttributeValue(onCommitS));
		setCompression(table.getAttributeValue(compressionS));
		setPctfree(table.getAttributeValue(pctfreeS));
		setPctused(table.getAttributeValue(pctusedS));
		setInitrans(table.getAttributeValue(initransS));
		setMaxtrans(table.getAttributeValue(maxtransS));
		setTablespaceSize(table.getAttributeValue(tbsSizeS)); //	Done before setTablespace
		setTablespace();				// dependent on setTablespaceSize
		setOracleStorageClause(table.getAttributeValue(oracleStorageClauseS));
		// setIsChangedName must precede setOldName, which requires old-name when the flag is set.
		setIsChangedName(table.getAttributeValue(changeNameS));
		// setOldName depends on m_name, so setName must have run first.
		setOldName(table.getAttributeValue(oldNameS));
		setOracleAdditionalClause(table.getAttributeValue(oracleAddtionalClauseS));

		// setSource must precede setSnapshotRefreshRate, which defaults the rate only when a
		// source is present.
		setSource(table.getAttributeValue(sourceS));
		setHavingClause(table.getAttributeValue(havingClauseS));
		setInsertOrderBy(table.getAttributeValue(insertOrderByS));

		setSnapshotRefreshRate(table.getAttributeValue(snapshotRefreshRateS));
		setJoin(table.getAttributeValue(joinedS));
		setGroupBy(table.getAttributeValue(groupByS));
		setWhereClause(table.getAttributeValue(whereClauseS));
		setTruncate(table.getAttributeValue(truncateS));
		setFullText(table.getAttributeValue(fullTextSelectS));
		setAnalyzeDaily(table.getAttributeValue(analyzeDailyS));
		setPartitionColumn(table.getAttributeValue(partitionColumnS));
		setPartitionMethod(table.getAttributeValue(partitionByS));
		setClearDeletedInstanceData(table.getAttributeValue( clearDeletedInstanceDataS ));

		setSummaryRank(table.getAttributeValue(summaryRankS));
		setRankTreeColumns(table.getAttributeValue(RANK_TREE_COLUMNS));
		setRankTreePredicate(table.getAttributeValue(RANK_TREE_PREDICATE));
		setRankTreeQuery(table.getAttributeValue(RANK_TREE_QUERY));
 		List<Element> tableChildren = XmlUtility.getChildren(table);

		Iterator<Element> i = tableChildren.iterator() ;
		while( i.hasNext() )
		{
			Element tableChild = i.next();
			handleChild( tableChild, table );
		}

		// creates the indices after all of the columns were read
        if (!(this instanceof BaselineTable)) {
        // For BaselineTable no index objects are built, but the saved elements are still cleared
        // below. A null from the factory is skipped without an error, and an invalid index marks
        // the table invalid.
        for ( int currentIndex=0; currentIndex<indexElements.size(); currentIndex++ )
		{
				Index ind = IndicesFactory.createIndex(indexElements.elementAt( currentIndex ),this) ;
				if (null != ind) {
					indices.add(ind);
					if ( !ind.isValid() ) {
						valid = false;
					}
				}
		}
       }
        indexElements.clear();
        
        // DdmlFileReader.dbms is read at parse time, so whether statistics objects exist depends
        // on the DBMS set when the file was read, not the one DDL is later generated for.
        if ( DdmlFileReader.dbms.equalsIgnoreCase("mssql"))
        {
        	if (!(this instanceof BaselineTable)) {
        	for ( int currentStatistics=0; currentStatistics<statisticsElements.size(); currentStatistics++ )
        	{
        			Statistics stat = StatisticsFactory.createStatistics( statisticsElements.elementAt( currentStatistics ),this );
					if (null != stat){
						statisticsList.add( stat );
						if( !stat.isValid() )
							valid = false;
        			}
				}
        	}
        statisticsElements.clear();
        }


	 // creates foreign keys. as in indices
     for ( int currentForeignKey=0; currentForeignKey<foreignKeyElements.size(); currentForeignKey++ )
		{
			// Unlike indices and statistics, a null foreign key counts as an error.
			ForeignKey fk = ForeignKeysFactory.createForeignKey( foreignKeyElements.elementAt( currentForeignKey ),this);
			if( fk != null){
				foreignKeys.add( fk );
				if( !fk.isValid() )
					valid = false;
			}
			else{
				DdmlLogger.println( "Error: Unable to create foreign key." );
				valid = false;
		}
		}
     foreignKeyElements.clear();
	}

	/**
	 * Get temporary table name
	 * @param dbmsType - dbms type for retrieve
	 * @return - tableName
	 */
	public String getTmpTableName(String dbmsType)
	{
		return getTmpTableName(dbmsType, true);
	}

	/**
	 * Get temporary table name
	 * @param dbmsType - dbms type for retrieve
	 * @param usePrevName - if true return the prevName (if exists) table name
	 * @return - tableName
	 */
	public String getTmpTableName(String dbmsType, boolean usePrevName)
	{
		String tableName = getName();
		if(usePrevName )
		{
			tableName =  getPrevName() ;
			if(tableName == null)
			{
				tableName = getName();
			}
		}

		// Builds "TMP_" plus the name without its first three characters. The last character is
		// kept and the middle is cut, so at most 24 characters follow the prefix. Example:
		// PS_ABCD_XYZ_T (13 chars) copies 9 chars from index 3, "ABCD_XYZ_", then adds "T", giving
		// TMP_ABCD_XYZ_T. A 40-character name keeps 23 chars from index 3 plus its last char, 28
		// characters in all. A name shorter than four characters makes the count negative and
		// throws.
		String tmpTab = "TMP_" + String.valueOf(tableName.toCharArray(), 3, Math.min(24, tableName.length()-3) - 1) + tableName.substring(tableName.length()-1);
		if (dbmsType.equalsIgnoreCase(MSSQL))
		{
			// The '#' prefix makes this a session-local temporary table on SQL Server.
			tmpTab= "#"+tmpTab;
		} //End if
		return tmpTab;
	}


	/**
	 * This function generates the create temporary table request for the specific dbms and version.
	 * Only Oracle and MSSQL are supported.
	 */
	public String generateTemporaryTableRequest(String dbmsType, String dbmsVer) throws PssInternalException
	{

		StringBuffer createTableStrBuf = new StringBuffer();

	   // Issue table name
		String tableName = getTmpTableName(dbmsType);

		// Issue the "CREATE TABLE" string
		if (dbmsType.equalsIgnoreCase(ORACLE))
		{
			// Oracle tables are forced to be temp
			createTableStrBuf.append("CREATE GLOBAL TEMPORARY TABLE " + tableName + " (");
		} //End if
		else if ( dbmsType.equalsIgnoreCase(MSSQL))
		{
			createTableStrBuf.append("CREATE TABLE " + tableName + " (");
		} //End else if
		else
		{
			throw new PssInternalException("Unsupported DBMS found: " + dbmsType);
		} //End else

		// Issue table columns
		for( int currentColumn = 0; currentColumn < getColumnsNumber(); currentColumn++)
		{
			// Break the statement into lines once it gets long
			if ( createTableStrBuf.length() >= 1000)
				createTableStrBuf.append("\n");


			if ( currentColumn > 0 )
				createTableStrBuf.append( "," );

			// "column_name data_type default"
			Column currColumn = getColumn( currentColumn );
			createTableStrBuf.append( currColumn.getName() + " " +
				currColumn.getDBMSSpecificDataType( dbmsType, dbmsVer ) + " " +
				currColumn.getDBMSSpecificDefault( dbmsType, dbmsVer ) );
 		}

		createTableStrBuf.append(")");

		if (dbmsType.equals("oracle"))
		{

		// Issue the end of the part concerning temporary table
		createTableStrBuf.append(	" ON COMMIT DELETE ROWS");

		} //End if

		return createTableStrBuf.toString();
	}

	private void setIsChangedName(String attributeValue) {
		if(attributeValue!=null){
			boolean b = BooleanUtil.convertBooleanStringToBoolean(attributeValue);
			isChangedName = b;
		}

	}

	protected void setClearDeletedInstanceData(String attributeValue){}

	protected void setPartitionColumn(String partCol) {
	}

	public String getPartitionColumn() {
		return partitionColumn;
	}

	public String getPartitionMethod() {
		return partitionBy;
	}

	protected void setPartitionMethod(String partBy) {}

	@Override
	protected List<String> getValidAttributesNames() {
		List<String> addValidAttribute = super.getValidAttributesNames();
		addValidAttribute.add(nameS);
		addValidAttribute.add(typeS);
		addValidAttribute.add(tablespaceS);
		addValidAttribute.add(tbsSizeS);
		addValidAttribute.add(oracleStorageClauseS);
		addValidAttribute.add(pctfreeS);
		addValidAttribute.add(pctusedS);
		addValidAttribute.add(initransS);
		addValidAttribute.add(maxtransS);
		addValidAttribute.add(ignoreOnLoadS);
		addValidAttribute.add(joinedS);
		addValidAttribute.add(sourceS);
		addValidAttribute.add(havingClauseS);
		addValidAttribute.add(insertOrderByS);
		addValidAttribute.add(snapshotRefreshRateS);
		addValidAttribute.add(groupByS);
		addValidAttribute.add(whereClauseS);
		addValidAttribute.add(truncateS);
		addValidAttribute.add(analyzeDailyS);
		addValidAttribute.add("table-data-type");
		addValidAttribute.add("dbms");
		addValidAttribute.add("version");
		addValidAttribute.add(tempS);
		addValidAttribute.add(onCommitS);
		addValidAttribute.add(compressionS);
		addValidAttribute.add(summaryRankS);
		addValidAttribute.add(RANK_TREE_COLUMNS);
		addValidAttribute.add(RANK_TREE_PREDICATE);
		addValidAttribute.add(RANK_TREE_QUERY);
		addValidAttribute.add("version");
		addValidAttribute.add("version-greater");
		addValidAttribute.add("version-less");
		addValidAttribute.add("version-greater-equal");
		addValidAttribute.add(changeNameS);
		addValidAttribute.add(oldNameS);
		addValidAttribute.add(productS);
		return addValidAttribute;
	}
	protected void setName( String inputName )
	{
		if( inputName == null )
		{
			DdmlLogger.println("Error: Missing name attribute in <" + tableS + "> tag.");
			valid = false;
			return ;
		}// end of the invalid table name attribute check under the table element
		RE tableNameRegExp = null;
		RE excludeTableNameRegExp = null;
		// m_name is assigned before the checks, so later setters and error messages see the name
		// even when it is rejected, while nameValidity stays false.
		m_name = inputName;

		if(  ParametersLoader.getInstance().shouldUseRE()  &&
			 !isLimitedValidation())
		{
			try
			{
				//check if table name matches TableNameRegExp
				tableNameRegExp = new RE( tableNameRegExpS );
				// Groups 2 and 3 give the shortcut and description. Example: PS_ABCD_XYZ_T gives
				// shortcut ABCD and short description XYZ_T.
				if( !tableNameRegExp.match( m_name ) )
				{
					DdmlLogger.println( "Error: Table name " + m_name + " is invalid." );
					valid = false;
					tableNameRegExp = null;
					return;
				}// end of the table name RegExp match
          		else
				{
                    shortcut = tableNameRegExp.getParen( 2 );
                    short_description = tableNameRegExp.getParen( 3 );
				}// end of the table name RegExp match if part
			}catch( RESyntaxException e ){e.printStackTrace();} // end of catch block
            
			try
			{
				if(excludeTableNameRegExpS != null)
				{
					excludeTableNameRegExp = new RE(excludeTableNameRegExpS +"\n");
				}
				if( excludeTableNameRegExp != null &&
					excludeTableNameRegExp.match( m_name ) )
				{
					DdmlLogger.println( "Error: Table name " + m_name + " matches a table name of a different type." );
					// A name matching the exclude pattern is rejected even when it matched the
					// main pattern.
					nameValidity = false;
					valid = false;
					excludeTableNameRegExp = null;
					return;
				}// end of the table name RegExp match
			}catch( RESyntaxException e ){e.printStackTrace();} // end of catch block
		}// end of the shouldCheckAll if part under the table element
		else{
            // Without the pattern check the same layout is assumed: characters 3-6 are the
            // shortcut and everything from index 8 is the description. The name needs at least
            // eight characters or this throws.
            shortcut = m_name.substring( 3, 7 );
            short_description = m_name.substring( 8 );
		}

		nameValidity = true;
		tableNameRegExp = null;
		excludeTableNameRegExp = null;
		return;
	}

	   public boolean isLimitedValidation()
	   {
		  return limitedValidation;
	   }


    protected void setTablespace() {
		// tbsSize is null only when setTablespaceSize rejected the input, and then tablespace
		// stays null and no tablespace clause is generated.
		if(tbsSize==null)
			return;
		if(tbsSize.equalsIgnoreCase(LARGE)) {
			tablespace = "%%tab_large_tbs_name%%";
		} else
		if ( tbsSize.equalsIgnoreCase(MEDIUM)) {
			tablespace = "%%tab_medium_tbs_name%%";
		} else
		if ( tbsSize.equalsIgnoreCase(SMALL)) {
			tablespace = "%%tab_small_tbs_name%%";
		} else
		if ( tbsSize.equalsIgnoreCase(STS)) {
			tablespace = "%%tab_sts_tbs_name%%";
		} else
		if ( tbsSize.equalsIgnoreCase(INFRA)) {
			tablespace = "%%tab_infra_tbs_name%%";
		} else {
			// Any unrecognised size maps to the large tablespace token.
			tablespace =  "%%tab_large_tbs_name%%";
		}
	}


	/**
	 * Set tablespace size medium/large/small
	 * @param inputTbsSize
	 */
	protected void setTablespaceSize(String inputTbsSize) {
		// Product IN forces the infra size regardless of the input and of the temp attribute.
		if ("IN".equals(productCode)) {
			tbsSize = "infra";
		} else if((inputTbsSize==null) || (inputTbsSize.equals(""))){
			// A missing or empty size falls back to small.
			tbsSize = "small";
		} else {
			// A size on a temporary table is an error and leaves tbsSize null, so setTablespace
			// assigns no tablespace.
			if(getTemp()) {
				DdmlLogger.println("Error: " + tbsSizeS +
		                " attribute cannot be specified with " + tempS + " attribute.");
		        valid = false;
		        return;
			}
			tbsSize = inputTbsSize;
		}
	}

	protected void setShortDescription(String sd){
		short_description = sd;
	}

	protected String getShortDescription(){
		return short_description;
	}

	/**
	 * This method defines what the oracle storage clause will look like
	 *
	 * @param inputOracleStorageClause
	 */
	protected void setOracleStorageClause( String inputOracleStorageClause )
	{
		if( inputOracleStorageClause == null )
		{
			oracleStorageClause = " FREELISTS 4 ";
		}
		oracleStorageClause = inputOracleStorageClause;
		return;
	}

	/**
	 * This method defines what the oracle Additional clause will look like
	 *
	 * @param inputOracleAddtionalClause
	 */
	protected void setOracleAdditionalClause(String inputOracleAddtionalClause) {
		if(inputOracleAddtionalClause==null){
			return ;
		}
		oracleAdditionalClause = inputOracleAddtionalClause;
		return ;
	}

	private void setOldName(String oldName) {
		if(oldName==null){
			if(isChangedName){
				DdmlLogger.println("Must supply "+oldNameS+" attribute if you change table name");
				valid = false;
			}
			return;
		}
		// The stored old name has its suffix replaced using the level literal derived from the
		// current name.
		String replacedOldName = StringUtil.replaceSuffix(oldName, StatisticsTable.getLevelLiteral(m_name));
		m_oldName = replacedOldName;
	}

	/*
	 * source of the table, as read from the input file
	 */
	protected void setSource (String inputSource)
	{
		if (inputSource != null )
		{

			m_source = inputSource;
		} //End if
		return;
	} //End setSource

	protected void setHavingClause(String inputSource) {
		if (inputSource != null )
		{

			m_havingClause = inputSource;
		} //End if
		return;
	}

	/*
	 * setSourceTable
	 */
	protected void setSourceTable(Table sourceTabName)
	{
		m_sourceTable = sourceTabName;
	} //End setSourceTable

	protected Table getSourceTable() {
		return m_sourceTable;
	}



	/*
	 * snapshot refresh rate
	 *
	 */
	private void setSnapshotRefreshRate(String inputRefresh)
	{
		if(inputRefresh != null )
		{
			// validate the input.
			boolean ok = false;
			for(int i=0;i<refreshRateValues.length;i++)
			{
				// Accepts any value ending in a listed rate, so "XLOAD" passes as well as "LOAD".
				if(inputRefresh.endsWith(refreshRateValues[i]))
					ok = true;
			}
			if(!ok)
			{
				DdmlLogger.println( "Error: Snapshot Table: " +
						m_name + " refresh rate is illegal. only allowed : " + refreshRateValues[0]);
				valid = false;
				return ;
			}//end if illegal refresh rate
			snapshotRefreshRate= inputRefresh;
		}
		else if ( m_source != null)
		{
			// With a source but no explicit rate the table refreshes on LOAD.
			snapshotRefreshRate= "LOAD";
			return ;
		}
		return;
	}// setSnapshotRefreshRate

	/*
	 * full text select
	 *
	 */
	private void setFullText(String inputText)
	{
		if(inputText != null)
		{
			fullText = inputText;
		}
		return;
	}
	/*
	 * join  to use in select statement
	 *
	 */
	private void setJoin(String inputJoin)
	{
		if(inputJoin != null)
		{
			join = inputJoin;
		}
		return;
	}

	/*
	 * group by to use in summary select statement
	 *
	 */
	protected void setGroupBy(String inputGroupby)
	{
		if(inputGroupby != null)
		{
			groupBy = inputGroupby;
		}
		return;
	}
	/*
	 * select where clause
	 *
	 */
	protected void setWhereClause(String inputWhereClause)
	{
		if(inputWhereClause != null)
		{
			whereClause = inputWhereClause;
		}
		return;
	}

	/*
	 * truncate flag
	 */
	private void setTruncate(String inputTruncate)
	{
		if(inputTruncate != null)
		{
			boolean b = BooleanUtil.convertBooleanStringToBoolean(inputTruncate);
			truncate= b;
		}
		return;
	}


	/*
	 * Set temp table
	 */
	protected void setTemp(String inputTemp)
	{
		if(inputTemp != null)
		{
			boolean b = BooleanUtil.convertBooleanStringToBoolean(inputTemp);
			temp = b;
		}
		return;
	}

	protected void setSummaryRank(String summaryRank) {
		m_summaryRank = summaryRank;
	}

	/**
	 * Set rank tree columns
	 * @param columns - columns separated by comma
	 */
	protected void setRankTreeColumns(String columns)
	{
		m_rankTreeColumns = columns;
	}

	/**
	 * Set Rank tree predicate
	 * @param predicate
	 */
	protected void setRankTreePredicate(String predicate)
	{
		m_rankTreePredicate = predicate;
	}

	/**
	 * Set Rank tree query
	 * Query is used instead of Rank tree predicate and columns
	 * @param query
	 */
	protected void setRankTreeQuery(String query)
	{
		m_rankTreeQuery = query;
	}
	/**
	 * Get  rank tree query
	 */
	public String getRankTreeQuery()
	{
		return m_rankTreeQuery;
	}

	/**
	 * Set onCommit attribute
	 * @param inputOnCommit
	 */
  	protected void setOnCommit(String inputOnCommit)
  	{
		if(inputOnCommit != null)
		{
	   		// DELETE, PRESERVE and empty are accepted in any case and stored upper-cased. Any
	   		// other value is logged and stored as an empty string.
	   		if(
						inputOnCommit.equalsIgnoreCase("DELETE") ||
					  (inputOnCommit.equalsIgnoreCase("PRESERVE")) ||
					  (inputOnCommit.equalsIgnoreCase("")))
				onCommit = EnhancedString.upper(inputOnCommit);
		    else
		    {
		        onCommit = "";
		    	DdmlLogger.println("Error: Encountered illegal " + onCommitS +" option value: \"" + inputOnCommit + "\"."  );
		    }
		}
		return;
  	}// end of the setOnCommit function

	/**
	 * Set compression attribute
	 * @param inputCompression
	 */
	protected void setCompression(String inputCompression) {
		if(inputCompression != null) {
			// Upper-casing lets compression="true" match the TRUE constant tested when generating
			// MSSQL page compression.
			compression = EnhancedString.upper(inputCompression);
		} else {
			compression = "";
		}
	}// end of the setCompression function

	/**
	 * Return the compression attribute set into DDML
	 * @return
	 */
	public String getCompression() {
		// Never returns null.
		if(compression == null)
			return "";
		return compression;
	}// end of the getCompression function

	/*
	 * for pctfree
	 */

  	protected void setPctfree(String inputPctfree)
  	{
		if(inputPctfree == null)
			return;
		try {
			// On a parse failure the field keeps its default and the clause is not emitted.
			pctfree = Integer.parseInt(inputPctfree);
	    } catch(NumberFormatException e) {
  			DdmlLogger.println("Error: Encountered non numeric or non integer " + pctfreeS +" value: \"" + inputPctfree + "\"."  );
	  		valid = false;
	  		return;
		}
		// An out-of-range value stays in the field but pctfreeSpecified remains false, so no
		// PCTFREE clause or upgrade statement is produced.
		if (pctfree < 0 || pctfree > 99) {
			DdmlLogger.println("Error: " + pctfreeS +" value must be between 0 and 99.");
			valid = false;
		} else {
	    	pctfreeSpecified = true;
		}
  	}// end of the setPctfree function

	/*
	 * for pctused
	 */

  	protected void setPctused(String inputPctused)
  	{
		if(inputPctused == null)
			return;
		try {
			pctused = Integer.parseInt(inputPctused);
	    } catch(NumberFormatException e) {
  			DdmlLogger.println("Error: Encountered non numeric or non integer " + pctusedS +" value: \"" + inputPctused + "\"."  );
	  		valid = false;
	  		return;
		}
		if (pctused < 0 || pctused > 99) {
			DdmlLogger.println("Error: " + pctusedS +" value must be between 0 and 99.");
			valid = false;
		} else {
	    	pctusedSpecified = true;
		}
  	}// end of the setPctused function

  	/*
  	 * for initrans
  	 */

   	protected void setInitrans(String inputInitrans)
   	{
		if(inputInitrans == null)
			return;
		try {
			initrans = Integer.parseInt(inputInitrans);
	    } catch(NumberFormatException e) {
  			DdmlLogger.println("Error: Encountered non numeric or non integer " + initransS +" value: \"" + inputInitrans + "\"."  );
	  		valid = false;
	  		return;
		}
		// initrans and maxtrans accept 1 to 255; outside that, the Specified flag stays false.
		if (initrans < 1 || initrans > 255) {
			DdmlLogger.println("Error: " + initransS +" value must be between 1 and 255.");
			valid = false;
		} else {
	    	initransSpecified = true;
		}
   	}// end of the setInitrans function

	/*
	 * for maxtrans
	 */

  	protected void setMaxtrans(String inputMaxtrans)
  	{
		if(inputMaxtrans == null)
			return;
		try {
			maxtrans = Integer.parseInt(inputMaxtrans);
	    } catch(NumberFormatException e) {
  			DdmlLogger.println("Error: Encountered non numeric or non integer " + maxtransS +" value: \"" + inputMaxtrans + "\"."  );
	  		valid = false;
	  		return;
		}
		if (maxtrans < 1 || maxtrans > 255) {
			DdmlLogger.println("Error: " + maxtransS +" value must be between 1 and 255.");
			valid = false;
		} else {
	    	maxtransSpecified = true;
		}
  	}// end of the setMaxtrans function

 	/**
 	 * Returns true for a recognised child so that subclasses can call this first and handle the
 	 * rest. Indices, statistics and foreign keys are only saved here and are built in validate
 	 * after every column is in m_columns, wherever they appear among the children.
 	 */
 	protected boolean handleChild(Element inputChild, Element table)
	{
		// Validate <column-definition>
		if( inputChild.getName().equals( columnS ) )
        {
			Column col;
			try {
				col = ColumnsFactory.createColumn(inputChild, this) ;
				if (null != col) {
					// An invalid column is still added, so column positions follow the DDML; only
					// an InvalidColumnTypeException leaves the column out.
					m_columns.add(col);
					if (!col.isValid()) {
						valid=false;
					}
				}
			} catch (InvalidColumnTypeException e) {
				DdmlLogger.println("Error: column is invalid. "+e.getMessage());
				valid=false;
			}

			return true;
		}

		// Save <index-definition>
		else if( inputChild.getName().equals( indexS ) )
		{
			//save the index for later
			indexElements.add( inputChild );
			return true;

		}

		// Save <statistics-definition>
		else if( inputChild.getName().equals( statisticsS ) )
		{
			statisticsElements.add( inputChild );
			return true;
		}
		else if( inputChild.getName().equals( foreignKeyS ) )
		{
			foreignKeyElements.add( inputChild );

			return true;
		}
		return false;
	}

	/**
	 * Get table external name
	 * @return
	 */
	public String getName()
	{
		return m_name;
	}

	public String getPrevName()
	{
		return  m_prevName;
	}

	protected void setPrevName(String prevName)
	{
		m_prevName = prevName;
	}

	   public String getOldName()
	   {
		  return m_oldName;
	   }

	/**
	 * Get suffix of the table
	 * @return Suffix
	 */
	public String getSuffix()
	{
		// Example: PS_ABCD_XYZ_T gives "T"; an empty name throws.
		return m_name.substring( m_name.length()-1, m_name.length() );
	}

	/**
	 * Get the table 4 character shortcut
	 * @return
	 */
	public String getShortcut()
	{
		return shortcut;
	}

	public String getSource() {
		return m_source;
	}

	public String getHavingClause() {
		return m_havingClause;
	}
	/*
	 * setInsertOrderBy
	 * insert order by
	 */
	public void setInsertOrderBy(String orderBy)
	{
		m_insertOrderBy = orderBy;
	} // setInsertOrderBy


	/**
	 * Get insert order by attribute
	 */
	public String getInsertOrderBy()
	{
		return m_insertOrderBy;
	} //getInsertOrderBy


	/**
	 * Whether the table is analyzed daily
	 */
	public boolean isAnalyzeDaily(){
		return analyzeDaily;
	}

	public String getSnapshotRefreshRate() {
		return snapshotRefreshRate;
	}

	public String getSummaryRank() {
		return m_summaryRank;
	}

	/**
	 * Get rank tree columns
	 * @return
	 */
	public String getRankTreeColumns()
	{
		return m_rankTreeColumns;
	}

	/**
	 * Get rank tree predicate
	 * @return
	 */
	public String getRankTreePredicate()
	{
		return m_rankTreePredicate;
	}

	public String getFullText() {
		return fullText;
	}

	public String getJoin() {
		return join;
	}

	public boolean getTruncate() {
		return truncate;
	}

	public boolean getTemp() {
		return temp;
	}

	public String getOnCommit() {
		// An unset value reads as PRESERVE, giving "ON COMMIT PRESERVE ROWS" in the create DDL.
		if( (onCommit==null) || (onCommit.equals("")) ){
			return new String("PRESERVE");
		}
		return onCommit;
	}

	public String getGroupBy() {
		return groupBy;
	}

	public String getWhereClause() {
		return whereClause;
	}

	protected boolean clearDeletedInstanceData()
	{
		return false;
	}


	/**
	 * Get the number of the table columns
	 * @return Columns number
	 */
	public int getColumnsNumber()
	{
		return m_columns.size();
	}// end of the getColumnsNumber function

	/**
	 * Returns one particular column
	 * @param index The column index which is requested.
	 * @return The requested column
	 */
	public Column getColumn( int index )
	{
		return m_columns.elementAt( index );
	}// end of the getColumn function

	/**
	 * Returns one particular column by his name
     * @param columnName - column name we need the object for
	 */
	public Column getColumn(String columnName) {
        // The match is exact and case-sensitive, the first match wins, and null is returned when
        // there is none.
        for (int currentColumn = 0; currentColumn < getColumnsNumber(); currentColumn++) {
            if (getColumn(currentColumn).getName().equals(columnName)) {
                return getColumn(currentColumn);
            }
        }
        return null;
	}// end of getColumn for column name

	/**
	 * Adds a DBMS-specific DDL statement
	 *
	 * @param statementStr The SQL statement to invoke
	 * @param dbms The DBMS name that this statement belongs to
	 * @param minVersion The minimum DBMS version that this statement can be executed on
	 * @param maxVersion The maximum DBMS version that this statement can be executed on
	 * @param installationType the installationType using this statement
	 */
	public void addDBMSStatement( String statementStr, String dbms, String minVersion,
		String maxVersion ,String installationType)
	{
		// Statements are stored unfiltered; getDBMSSpecificDDL selects them by DBMS, installation
		// type and version.
		try {
			dbmsStatements.add( new DDLStatement( statementStr, dbms, minVersion, maxVersion , installationType));
		} catch (IllegalArgumentException e) {
			// An unparsable version, already printed, makes the table invalid.
			valid = false;
		}
	}// end of the addDDLStatement function


	/**
	 * Patches the DBMS-specific end-of-statement indicator.  All statements will be
	 * terminated with this indicator from now on instead of using the default DBMS-specific
	 * indicator.
	 *
	 * @param inputEos The string to use for the end of statement indicator.  If null, the
	 * 	default DBMS-specific value will be used instead.
	 */
	public static void patchEndOfStatementIndicator( String inputEos )
	{
		// eos is static, so the override applies to every table and every DBMS until reset; null
		// restores the defaults.
		eos = inputEos;
		return ;
	}// end of the patchEndOfStatementIndicator function


	/**
	 * Returns the end-of-statement indicator that is needed in scripts to separate different DB statements.
	 * This is a DBMS-specific value and depends on the DBMS and version being used.
	 *
	 * @param dbms The name of the DBMS.
	 * @param version The version of the DBMS.
	 *
	 * @return The DBMS-specific text of the end-of-statement indicator
	 */
	public static String getDBMSSpecificEndOfStatementIndicator( String dbms, String version )
	{
		if( eos != null )
		{
			return eos;
		}// end of the eos null if part under the table element

		if( dbms.equalsIgnoreCase( ORACLE ) )
		{
			// The slash on its own line ends a block in Oracle scripts.
			return "\n/\n";
		}// end of the dbms equalsIgnoreCase oracle if part under the table element

		if( dbms.equalsIgnoreCase( UDB ) )
		{
			return ";\n";
		}// end of the dbms equalsIgnoreCase udb if part under the table element

		if( dbms.equalsIgnoreCase( MSSQL ) )
		{
			// "go" is the SQL Server batch separator and must stand on its own line.
			return "\ngo\n";
		}// end of the dbms equalsIgnoreCase mssql if part under the table element

		// No eos for other DBMS's at this moment
		return "";
	}// end of the getDBMSSpecificEndOfStatementIndicator function


	/**
	 * Pctfree clause
	 */
	public String getDBMSSpecificPctfree(String dbms, String version)
	{
		if( dbms.equalsIgnoreCase( ORACLE ) && pctfreeSpecified) {
		    return " PCTFREE " + pctfree;
		}// end of the dbms equalsIgnoreCase oracle and if part under the table element
		return "";
	}// end of the getDBMSSpecificPctfree function


	/**
	 * pctused clause
	 */
	public String getDBMSSpecificPctused(String dbms, String version)
	{
		if( dbms.equalsIgnoreCase( ORACLE ) && pctusedSpecified) {
		    return " PCTUSED " + pctused;
		}// end of the dbms equalsIgnoreCase oracle and if part under the table element
		return "";
	}// end of the getDBMSSpecificPctused function

	/**
	 * Analyze daily table  clause
	 */
	protected void setAnalyzeDaily(String source) {
		if(source != null ){
			analyzeDaily = BooleanUtil.convertBooleanStringToBoolean(source);
		}
	}// end of the setAnalyzeDaily function



	/**
	 * initrans clause
	 */
	public String getDBMSSpecificInitrans(String dbms, String version)
	{
		if( dbms.equalsIgnoreCase( ORACLE ) && initransSpecified) {
		    return " INITRANS " + initrans;
		}// end of the dbms equalsIgnoreCase oracle and if part under the table element
		return "";
	}// end of the getDBMSSpecificInitrans function


	/**
	 * maxtrans clause
	 */
	public String getDBMSSpecificMaxtrans(String dbms, String version)
	{
		if( dbms.equalsIgnoreCase( ORACLE ) && maxtransSpecified) {
		    return " MAXTRANS " + maxtrans;
		}// end of the dbms equalsIgnoreCase oracle and if part under the table element
		return "";
	}// end of the getDBMSSpecificMaxtrans function


	/**
	 * Generates the "table in" clause in the create table statement.
	 * This is DBMS-specific
	 *
	 * @param dbms The DBMS for which the create statement is generated.
	 * @param version the version of the specific DBMS
	 * @param usePartitioning boolean indicate if use can use Partition
	 */
	public String getDBMSSpecificTablespace( String dbms, String version, boolean usePartitioning )
	{
		// No tablespace was assigned, so no clause is produced for any DBMS, including the MSSQL
		// filegroup.
		if(tablespace==null)
			return "";
		if( dbms.equalsIgnoreCase( ORACLE ) )
		{
			return " TABLESPACE " + tablespace;
		}// end of the dbms equalsIgnoreCase oracle if part under the table element;
		if(dbms.equalsIgnoreCase( UDB ))
		{
			return " IN " + tablespace;
		}
		if(dbms.equalsIgnoreCase( MSSQL ))
		{
			return getSpecificFileGroupClause(usePartitioning);
		}
		return "";
	}// end of the getDBMSSpecificTablespace function

	/**
	 * Getting file group name from the suitable registry
	 * @return file group name if exists or empty if default
	 */
	protected String getSpecificFileGroupClause(boolean usePartitioning)
	{
			/*
			  The file group is taken from the DDML file reader data or,
			  if missing there, from the registry (and then cached in the reader).
			 */
			String fileGroupName = null;

			// The reader's cached value wins; the registry is consulted only on a cache miss.
			fileGroupName =  DdmlFilesReader.
					getFileGroupName(MSSQL_FILE_GROUPS_REGISTRY_PATH +
							getTableTypeElementName());

			// In this class getTableTypeElementName returns "", so the key is the bare registry
			// path.
			if(fileGroupName == null)
			{
				try {
					fileGroupName = QuickRegistry.getValue(MSSQL_FILE_GROUPS_REGISTRY_PATH +
									getTableTypeElementName());

					if(fileGroupName == null)
					{
						// A missing registry value is cached as an empty string, so the registry
						// is read once per key. An exception leaves nothing cached and the lookup
						// repeats on the next call.
						fileGroupName = "";
					}
					DdmlFilesReader.setFileGroupName(MSSQL_FILE_GROUPS_REGISTRY_PATH
							+
							getTableTypeElementName(), fileGroupName);
				}catch(PssInternalException e)
				{
					//Do nothing - no file group is defined, so the default is used
				}
			}

		// DEFAULT or empty means no clause; otherwise, for example " ON [FG1]".
		if(fileGroupName == null || fileGroupName.equals("DEFAULT") || fileGroupName.equals(""))
			return "";
		return " ON ["+fileGroupName+"]";
	}

	/**
	 * Return the table type defines in ddml as element
	 * @return
	 */
	protected String getTableTypeElementName() {
		return "";
	}

	/**
	 * Generates the compression clause in create table statement
	 *
	 * @param dbms The DBMS for which the DDL is generated
	 * @param version The version of the DBMS specified above
	 * @param usePartition - Use partition
	 */
	public String getDBMSSpecificCompression(String dbms, String version, boolean usePartition) {
		return "";
	}

	/**
	 * Generates the "storage clause" in the create table statement.
	 * This is DBMS-specific
	 *
	 * @param dbms The DBMS for which the create statement is generated.
	 * @param version the version of the specific DBMS.
	 */
	public String getDBMSSpecificOracleStorageClause( String dbms, String version )
	{
		if(oracleStorageClause==null){
			return "";
		}
		if( dbms.equalsIgnoreCase( ORACLE ) )
		{
			// Example: "INITIAL 1M" becomes " STORAGE (INITIAL 1M maxextents unlimited)"; a clause
			// already naming maxextents in any case is kept as is.
			if ((EnhancedString.lower(oracleStorageClause)).indexOf("maxextents") > -1){
				return " STORAGE (" + oracleStorageClause +")" ;
			} else {
				return " STORAGE (" + oracleStorageClause + " maxextents unlimited)" ;
			}
		}// end of the dbms equalsIgnoreCase oracle if part under the table element;
		return "";
	}// end of the getDBMSSpecificOracleStorageClause function

	/**
	 * Generates the additional clause in the create table statement.
	 * This is DBMS-specific
	 *
	 * @param dbms The DBMS for which the create statement is generated.
	 * @param version the version of the specific DBMS.
	 */
	public String getDBMSSpecificOracleAdditional( String dbms, String version )
	{
		if(oracleAdditionalClause==null){
			return "";
		}
		if( dbms.equalsIgnoreCase( ORACLE ) )
		{
			return " " + oracleAdditionalClause;

		}
		return "";
	}// end of the getDBMSSpecificOracleAdditional function


	/**
	* Generates the "PARTITION BY" clause in the create table statement.
	* This is DBMS-specific
	*
	* @param dbms The DBMS for which the create statement is generated.
	* @param version the version of the specific DBMS.
	* @param usePartition boolean indicate if use can
	*/
	public String getDBMSSpecificPartitioning( String dbms, String version, boolean usePartition )
	{
		return "";
	}// end of the getDBMSSpecificPartitioning function

	/**
	 * Returns the DDL create table statement equivalent to the DBMS-specific DDL found
	 * in the input DDML statement
	 *
	 * @param iDbms The DBMS for which the DDL is generated
	 * @param version The version of the DBMS specified above
	 * @param usePartition - indicate if use can Partitioning
	 * @param delimiter The delimiter string to isolate the statements by.  It is a \n (line feed)
	 * 	by default but the user may set a different value for this.
	 * @param indentation The indentation that preceeds a statement.  It is empty by default, but
	 * 	the user may set a different value for this, such as a tab, 2 spaces etc.
	 * @param inScript A flag indicating whether or not the indentation and delimiter should be included
	 * 	within the script itself
	 * @param tableName The name of the table to be created in the DDL statement. If this parameter is
	 * 	set to null, the table's standard name is used.
	 * @param externalTable a flag indicating if the table to generate Ddl for is a core external or not
	 *
	 * @return The StringBuffer with all of the statements
	 */
	public String getDBMSSpecificDDL( String iDbms, String version, boolean usePartition, String delimiter, String indentation, boolean inScript, String tableName, boolean externalTable, String installationType )
	{
		StringBuffer createTableStrBuf = new StringBuffer();
		// Returns nothing when the table is tagged for another DBMS or installation type, or when
		// the version check fails.
		if( m_dbmsTag != null && !m_dbmsTag.equalsIgnoreCase( iDbms )){
			return "";
		}// end of the dbmsTag equalsIgnoreCase iDbms if part under the table element
		if( m_installationType != null && !m_installationType.equalsIgnoreCase( installationType )){
			return "";
		}// end of the installationType equalsIgnoreCase installationType if part under the table element
		if( !checkVersion( version ) ){
			return "";
		}// end of the !checkVersion( version ) if part under the table element

		// Option for specifying a different name for the table to be created
		String tableNameToCreate = null;

		if( tableName != null )
		{
			tableNameToCreate = tableName;
		}// end of the tableName null if part under the table element
		else
		{
			tableNameToCreate = getName();
		}// end of the tableName null if part otherwise under the table element

		if( getTemp() )
		{
			// Oracle and UDB use a global temporary table; MSSQL puts '#' before the name for a
			// session-local one.
			if( iDbms.equalsIgnoreCase( ORACLE ) || iDbms.equalsIgnoreCase( UDB ))
			{
				createTableStrBuf.append( "CREATE GLOBAL TEMPORARY TABLE " );
			}// end of the iDbms equalsIgnoreCase oracle  or if part under the table element
			else if ( iDbms.equalsIgnoreCase ( MSSQL) )
			{
				createTableStrBuf.append( "CREATE TABLE #" );
			}// end of the iDbms == mssql if part under the table element
			else
			{
				createTableStrBuf.append( "CREATE TABLE " );
			}// end of the iDbms equalsIgnoreCase oracle  or if part otherwise under the table element
		}// end of the getTemp if part under the table element
		else
		{
			if ( iDbms.equalsIgnoreCase(MSSQL)){
				// For non-temporary MSSQL tables the guard lets the script be rerun without
				// failing on an existing table.
				String temps = "IF OBJECT_ID('" + tableNameToCreate + "') IS NULL\n" + "   CREATE TABLE ";
				createTableStrBuf.append(temps);
			}// end of the iDbms == mssql if part under the table element
			else{
				createTableStrBuf.append( "CREATE TABLE ");
			}// end of the iDbms == mssql if part otherwise under the table element
		}// end of the getTemp if part otherwise under the table element
		createTableStrBuf.append( tableNameToCreate + " (" + delimiter );
		for( int currentColumn = 0; currentColumn<m_columns.size(); currentColumn++ )
		{
			createTableStrBuf.append( indentation );
			String columnStr = m_columns.elementAt( currentColumn ).getDBMSSpecificDDL( iDbms, version, installationType);
			createTableStrBuf.append(columnStr);
			// A comma follows a column only when its DDL is non-empty and it is not the last one,
			// so columns that produce nothing for this DBMS add no separator.
			if( currentColumn != m_columns.size() - 1  && !columnStr.equalsIgnoreCase("")){
				createTableStrBuf.append( "," );
				createTableStrBuf.append( delimiter );
		}// end of the currentColumn not equals m_columns.size if part under the table element

        }// end loop body
		if (iDbms.equalsIgnoreCase( ORACLE )) {
			// The primary key text goes inside the closing parenthesis, so it becomes part of the
			// column list.
			createTableStrBuf.append(addPrimaryKey(iDbms, version,tableNameToCreate));
		}
		createTableStrBuf.append( ")" );

		if( getTemp() && ( iDbms.equalsIgnoreCase( ORACLE ) || iDbms.equalsIgnoreCase( UDB )  ))
		{
			// Issue the end of the part concerning temporary table
			createTableStrBuf.append(" ON COMMIT ");
			// Example: with on-commit="delete" this yields " ON COMMIT DELETE ROWS".
			createTableStrBuf.append( getOnCommit() );
			createTableStrBuf.append( " ROWS" );
		}// end of the getTemp andgetTemp if part under the table element
		createTableStrBuf.append(addOrganizationIndex(iDbms, version));
		createTableStrBuf.append(getDBMSSpecificPctfree(iDbms, version));
		createTableStrBuf.append(getDBMSSpecificPctused(iDbms, version));
		createTableStrBuf.append(getDBMSSpecificInitrans(iDbms, version));
		createTableStrBuf.append(getDBMSSpecificMaxtrans(iDbms, version));
		createTableStrBuf.append( getDBMSSpecificTablespace( iDbms, version, usePartition) );
		createTableStrBuf.append( getDBMSSpecificOracleAdditional( iDbms, version ));

		createTableStrBuf.append( getDBMSSpecificOracleStorageClause( iDbms, version ) );
		createTableStrBuf.append( getDBMSSpecificCompression( iDbms, version, usePartition ) );

		//do not add partition information for external ddl
		if(!externalTable){
			createTableStrBuf.append( getDBMSSpecificPartitioning( iDbms, version, usePartition ) );

		}

		if (inScript)
		{
			createTableStrBuf.append( getDBMSSpecificEndOfStatementIndicator( iDbms, version ) );
		} //End if

		if (iDbms.equalsIgnoreCase( MSSQL ))
		{
			String addIndex =addIndexForSummary(iDbms,version,tableNameToCreate);
			createTableStrBuf.append(addIndex);

			if(inScript && !addIndex.isEmpty())
			{
				createTableStrBuf.append( getDBMSSpecificEndOfStatementIndicator( iDbms, version ) );
			}
			// Matches any version string starting with "10", for example "10.50".
			if(version.startsWith("10")) {
				createTableStrBuf.append("ALTER TABLE "+tableNameToCreate+" SET (LOCK_ESCALATION = AUTO) ");
				if (inScript)
				{
					createTableStrBuf.append( getDBMSSpecificEndOfStatementIndicator( iDbms, version )	);
				} //End if
				// compression holds "TRUE" only when the DDML value was true in any case, because
				// setCompression upper-cases it.
				if (compression != null && compression.equals(TRUE)) {
					createTableStrBuf.append("ALTER TABLE " + tableNameToCreate +
							" REBUILD WITH (DATA_COMPRESSION = PAGE )");
					if (inScript)
					{
						createTableStrBuf.append( getDBMSSpecificEndOfStatementIndicator( iDbms, version )	);
					} //End if
				}
			}
		}

		for( int currentIndex=0; currentIndex<indices.size(); currentIndex++ )
		{
			// Each index, foreign key and statistics block is preceded by the delimiter.
			createTableStrBuf.append( delimiter );
			createTableStrBuf.append( indices.elementAt( currentIndex ).getDBMSSpecificDDL( iDbms, version, delimiter, indentation, inScript, tableName, externalTable, installationType, tbsSize, true ) );
		}// end of the currentIndex less than indices.size loop body

		// The following code generates the foreign keys
		for( int currentForeignKey=0; currentForeignKey<foreignKeys.size(); currentForeignKey++ )
		{
			createTableStrBuf.append( delimiter );
			createTableStrBuf.append( foreignKeys.elementAt( currentForeignKey ).getDBMSSpecificDDL( iDbms, version, delimiter, indentation, inScript, tableName,externalTable,installationType ) );
		}

		if (iDbms.equalsIgnoreCase( MSSQL ))
		{
			for( int currentStatistics=0; currentStatistics<statisticsList.size(); currentStatistics++ )
			{
					createTableStrBuf.append( delimiter );
					createTableStrBuf.append(
							statisticsList.elementAt( currentStatistics ).getDBMSSpecificDDL( iDbms, version, delimiter, indentation, inScript, installationType, tableName ) );
			}// end of the currentStatistics less than statisticsList.size loop body
		}

           if(!externalTable){
				for( int currentDBMSStatement=0; currentDBMSStatement<dbmsStatements.size(); currentDBMSStatement++ )
				{
					DDLStatement statement = dbmsStatements.elementAt( currentDBMSStatement );

					// The DBMS name is matched case-sensitively here. A null installationType
					// accepts statements of every installation type.
					if( iDbms.equals( statement.getDBMS() ) && (installationType == null || installationType.equals(statement.getInstallationType()))){
						if( version == null ) {
							createTableStrBuf.append( delimiter );
							createTableStrBuf.append( statement.getStatement() );
						}// end of the version == null if part under the table element
						else
						{
							try
							{
								// A version string that MultiLevelVersion rejects drops the
								// statement without any message.
								MultiLevelVersion dbmsVer = new MultiLevelVersion( version );
								if( dbmsVer.isBetween( statement.getMinVersion(), statement.getMaxVersion() ) ) {
									createTableStrBuf.append( delimiter );
									createTableStrBuf.append( statement.getStatement() );
		}// end of the dbmsVer isBetween statement getMinVersion statement getMaxVersion if part under the table element
			}// end of the try block
			catch( InvalidVersionException exp ){}// end of the catch block

		}// end of the version == null if part otherwise under the table element
		}// end of the iDbms equals statement getDBMS and if part under the table element

	}// end of the currentDBMSStatement less than  loop body
		}

		// Issue one post DDL delimiter to separate the script from subsequent dependency calls
		// (DDL or any other script invocation)
		createTableStrBuf.append( delimiter );

		return createTableStrBuf.toString();
	}// end of the getDBMSSpecificDDL function

	// Add organization index statement to the create table string. Empty by default.
	protected String addOrganizationIndex(String dbms, String version)
	{
		return "";
	}

	/**
	 * Returns appropriate drop statement dependent on the dbms
	 *
	 * @param dbms The DBMS for which we are generating SQL statement
	 * @param delimiter Any DDL statement should end with the string specified here.
	 * @param indentation Any DDL statement should start with this indentation.
	 * @param inScript a flag indicating that the DDL is going to appear in a script
	 * @return String containing full drop DDL.
	 */
	public String getDBMSSpecificDropDDL( String dbms, String version, String delimiter,
			                              String indentation, boolean inScript, String installationType)
	{
		// Ignore tags that do not apply to the current dbms.
		if( m_dbmsTag != null && !m_dbmsTag.equalsIgnoreCase( dbms )){
			return "";
		}
		// Ignore tags that do not apply to the current installationType.
		if( m_installationType != null && !m_installationType.equalsIgnoreCase( installationType )){
			return "";
		}
		if( !checkVersion( version ) ){
			return "";
	    }
		// Order matters: column-level drops such as defaults come first, then foreign keys from
		// other tables that reference this table, then the table itself.
		StringBuffer dropTable = new StringBuffer();
		// Call each column to perform any specific DDL associated with the column
		// for example, defaults.
		for( int currentColumn = 0; currentColumn < getColumnsNumber(); currentColumn++ ) {
			dropTable.append( getColumn( currentColumn ).getDBMSSpecificDropDDL (dbms, version, delimiter, indentation, inScript,
																			    installationType) );
		} // end loop
		if( dbms.equalsIgnoreCase( MSSQL )){
			dropTable.append(checkForConstraintsFromOtherTables( m_name,dbms ));
			if( inScript ) {
				dropTable.append( getDBMSSpecificEndOfStatementIndicator( dbms, version ) + delimiter );
			}
			dropTable.append( " IF OBJECT_ID('" + m_name + "') IS NOT NULL DROP TABLE " + m_name );
		}
		else if( dbms.equalsIgnoreCase( ORACLE ) ) {
			dropTable.append(checkForConstraintsFromOtherTables( m_name, dbms ));
			if( inScript ) {
				dropTable.append( getDBMSSpecificEndOfStatementIndicator( dbms, version ) + delimiter );
			}
			// CASCADE CONSTRAINTS removes the constraints that reference the table from within the
			// table.
			dropTable.append( "DROP TABLE " + m_name + " CASCADE CONSTRAINTS" );
		}
		if( inScript ) {
			dropTable.append( getDBMSSpecificEndOfStatementIndicator( dbms, version ) + delimiter );
		}
		// Also drop the _STAGING table and the partition function and scheme of the table
		if( dbms.equalsIgnoreCase( MSSQL ) ) {
			// On MSSQL the matching _STAGING table is dropped too, guarded so that a missing one
			// is no error.
			String stagingTable = m_name + "_STAGING";
			// drop table using _STAGING
			dropTable.append(" IF OBJECT_ID('" + stagingTable + "') IS NOT NULL " +
						     " DROP TABLE " + stagingTable );

			// drop partitioning elements if needed, each a statement of its own
			String partitionDrops = PartitionUtilitySQLServer.getPSDropStmt(dbms, version, m_name, delimiter, indentation, inScript)
					+ PartitionUtilitySQLServer.getPFDropStmt(dbms, version, m_name, delimiter, indentation, inScript);
			if( partitionDrops.length() > 0 ) {
				dropTable.append( ( inScript ? getDBMSSpecificEndOfStatementIndicator( dbms, version ) : "" ) + delimiter + partitionDrops );
			}

		}
		if( inScript ) {
			dropTable.append( getDBMSSpecificEndOfStatementIndicator( dbms, version ) + delimiter );
		}
		return dropTable.toString();
	} //Get Drop DDL

	/**
	 * Returns appropriate drop statement dependent on the dbms
	 *
	 * @param dbms The DBMS for which we are generating SQL statement
	 * @param delimiter Any DDL statement should end with the string specified here.
	 * @param indentation Any DDL statement should start with this indentation.
	 * @param inScript a flag indicating that the DDL is going to appear in a script
	 * @return String containing full drop DDL.
	 */
	public String getDBMSSpecificDropDDLUpgrade( String dbms, String version, String delimiter,
			                              String indentation, boolean inScript, String installationType)
	{
		// Ignore tags that do not apply to the current dbms.
		if( m_dbmsTag != null && !m_dbmsTag.equalsIgnoreCase( dbms )){
			return "";
		}
		// Ignore tags that do not apply to the current installationType.
		if( m_installationType != null && !m_installationType.equalsIgnoreCase( installationType )){
			return "";
		}
		if( !checkVersion( version ) ){
			return "";
	    }
		// This produces the same statements as getDBMSSpecificDropDDL; keep the two in step when
		// changing either.
		StringBuffer dropTable = new StringBuffer();
		// Call each column to perform any specific DDL associated with the column
		// for example, defaults.
		for( int currentColumn = 0; currentColumn < getColumnsNumber(); currentColumn++ ) {
			dropTable.append( getColumn( currentColumn ).getDBMSSpecificDropDDL (dbms, version, delimiter, indentation, inScript,
																			    installationType) );
		} // end loop
		if( dbms.equalsIgnoreCase( MSSQL )){
			dropTable.append(checkForConstraintsFromOtherTables( m_name,dbms ));
			if( inScript ) {
				dropTable.append( getDBMSSpecificEndOfStatementIndicator( dbms, version ) + delimiter );
			}
			dropTable.append( " IF OBJECT_ID('" + m_name + "') IS NOT NULL DROP TABLE " + m_name );
		}
		else if( dbms.equalsIgnoreCase( ORACLE ) ) {
			dropTable.append(checkForConstraintsFromOtherTables( m_name, dbms ));
			if( inScript ) {
				dropTable.append( getDBMSSpecificEndOfStatementIndicator( dbms, version ) + delimiter );
			}
			dropTable.append( "DROP TABLE " + m_name + " CASCADE CONSTRAINTS" );
		}
		if( inScript ) {
			dropTable.append( getDBMSSpecificEndOfStatementIndicator( dbms, version ) + delimiter );
		}
		// Also drop the _STAGING table and the partition function and scheme of the table
		if( dbms.equalsIgnoreCase( MSSQL ) ) {
			String stagingTable = m_name + "_STAGING";
			// drop table using _STAGING
			dropTable.append(" IF OBJECT_ID('" + stagingTable + "') IS NOT NULL " +
						     " DROP TABLE " + stagingTable );

			// drop partitioning elements if needed, each a statement of its own
			String partitionDrops = PartitionUtilitySQLServer.getPSDropStmt(dbms, version, m_name, delimiter, indentation, inScript)
					+ PartitionUtilitySQLServer.getPFDropStmt(dbms, version, m_name, delimiter, indentation, inScript);
			if( partitionDrops.length() > 0 ) {
				dropTable.append( ( inScript ? getDBMSSpecificEndOfStatementIndicator( dbms, version ) : "" ) + delimiter + partitionDrops );
			}

		}
		if( inScript ) {
			dropTable.append( getDBMSSpecificEndOfStatementIndicator( dbms, version ) + delimiter );
		}
		return dropTable.toString();
	} //Get Drop DDL


	/**
	 * Generates the statements that drop the foreign keys of other tables
	 * referencing this table, so that the table can be dropped.
	 * @param name
	 * @param dbms
	 * @return
	 */
	protected String checkForConstraintsFromOtherTables(String name, String dbms)
	{
		String constraintDropStr;

		if (dbms.equalsIgnoreCase( MSSQL ))
		{

			// A cursor over sys.foreign_keys collects every constraint referencing this table and
			// drops each with dynamic SQL inside one transaction.
			constraintDropStr = "begin tran\n" +
						"declare @l_SQL VarChar(1000)\n" +
						"declare objects_cs cursor for\n" +
						"select 'alter table ' + OBJECT_NAME(parent_object_id)  + ' drop constraint ' + OBJECT_NAME(object_id)  from sys.foreign_keys  where referenced_object_id = OBJECT_ID('" + name + "')"+ " \n" +
						"open objects_cs\n" +
						"fetch objects_cs into @l_SQL\n" +
						"while (@@FETCH_STATUS = 0) begin\n" +
						"exec (@l_SQL)\n" +
						"fetch objects_cs into @l_SQL\n" +
						"end\n" +
						"close objects_cs\n"+
						"deallocate objects_cs\n" +
						"commit\n";
		}
		else // = ora
		{
			// This finds referential ('R') constraints in other tables pointing at a primary or
			// unique key of this table and drops each with dynamic SQL. References from the table
			// to itself are excluded. Names are compared exactly as stored in the dictionary.
			constraintDropStr = " BEGIN \n FOR t IN \n (select table_name, constraint_name \n from all_constraints \n where constraint_type='R' \n and table_name != '" + name + "'\n" +
						" and r_constraint_name in (select constraint_name from all_constraints \n" +
						" where constraint_type in ('P','U') " +
						"and table_name = '" + m_name + "')) \n LOOP \n" +
						" execute immediate 'alter table ' ||" +
						" t.table_name || ' drop constraint '||t.constraint_name; \n" +
						" END LOOP; \n END; \n";
		}

		return constraintDropStr;
	}

	public void setProduct(String product) {
		productCode = product;
	}// end of the setProduct function


	public String getProduct()
	{
		return productCode;
	}

	public abstract String getTableType();

	/**
	 * the data Type of this table.
	 * @returns one of the DATA_TYPE_... or 0 if the data type has not been assigned.
	 */
	public int getDataType()
	{
		return m_dataType;
	}

	/**
	 * Sets the data type.
	 */
	public void setDataType (int dataType)
	{
		m_dataType = dataType;
	}

	/** Returns the columns of each unique index, leaving out unique integer columns.
	 * Indices made only of unique integer columns are not returned.
	 */
	public List<ArrayList<String>> getColumnsOfUniqueIndices(){
	    List<ArrayList<String>> al = new ArrayList<ArrayList<String>>();
	    Vector<String> columns = null;
	    for ( int counter = 0; counter < indices.size(); counter++){
	        if(indices.get (counter).isUnique()){
	            columns = indices.get (counter).getColumns();
	            ArrayList<String> currColumns = new ArrayList<String>(columns.size());
	            // Check if any of the current unique index is only on unique integer columns, and in this case, don't add it to the list
	            for ( int colCount = 0; colCount < columns.size(); colCount++){
                    // Every index column must exist in this table, otherwise getColumn returns
                    // null here and this throws. Example: unique (ID as UNIQUE INTEGER, NAME)
                    // gives [NAME], and unique (ID) alone is left out.
                    if(!getColumn(columns.get(colCount)).getDataType().equals("UNIQUE INTEGER"))
                    {
                        currColumns.add (columns.get(colCount));
                    }
	            }
	            if(currColumns.size () > 0){
	                al.add(currColumns);
	            }
	        }
	    }
	    return al;
	}

	public List<String> getColumnsOfUniqueIndicesOld(){
	    ArrayList<String> al = new ArrayList<String>();
	    Vector<String> columns = null;
	    for ( int counter = 0; counter < indices.size(); counter++){
	        if(indices.get (counter).isUnique()){
	            columns = indices.get (counter).getColumns();
	            for ( int colCount = 0; colCount < columns.size (); colCount++){
	                // All unique-index columns go into one flat list, and duplicates are kept.
	                al.add (columns.get(colCount));
	            }
	        }
	    }
	    return al;
	}
	public String addPrimaryKey(String dbms, String version, String tableNameToCreate ) {
		return "";
	}
	public String addIndexForSummary(String dbms, String version, String tableNameToCreate ) {
		return "";
	}

	/**
	 * Returns the technology of the table - characters 4 and 5 of the table name.
	 * @return technology
	 */
    public String getTechnology(){
        // Example: PS_ABCD_XYZ_T gives "AB". The name needs at least five characters.
        return m_name.substring(3, 5);
    }


	/**
	 * Get table indexes
	 * @return
	 */
	public Vector<Index>  getTableIndexes()
	{
		return indices;
	}

	/**
	 * @return the tbsSize
	 */
	public String getTablespaceSize() {
		return tbsSize;
	}

	/**
	 * Generates the Upgrade statements for ddl
	 * @param iDbms
	 * @param version
	 * @param usePartition
	 * @param delimiter
	 * @param indentation
	 * @param inScript
	 * @param installationType
	 * @param externalTable
	 * @param oldTab
	 * @param upgradeStatisticsObjects
	 * @param indices
	 * @return
	 */
	public String getDBMSSpecificUpgradeDDL(String iDbms, String version, boolean usePartition,
											String delimiter, String indentation, boolean inScript,
											String installationType,
											boolean externalTable, Table oldTab,
											boolean upgradeStatisticsObjects, Vector<Index> indices)
	{
		// The MSSQL upgrade is split into two passes by upgradeStatisticsObjects. StatisticsTable
		// instances other than StsTable are emitted only in the pass with the flag set, and all
		// other tables only in the pass without it, so each table is produced once.
		if (iDbms.equals(MSSQL))
		{
			if (!upgradeStatisticsObjects)
			{
				//If we are not upgrading the statistics objects and this is a statistics table, don't create it.
				if ((this instanceof StatisticsTable) &&
					 !(this instanceof StsTable))
				{
					return "";
				}
			}
			else
			{
				//If we are upgrading the statistics objects and this is not a statistics table, don't create it.
				if ((!(this instanceof StatisticsTable)) ||
					(this instanceof StsTable))
				{
					return "";
				}
			}
		}
		// m_oldTable is assigned before any filter can return, so it holds the last table passed
		// in even when no DDL is produced.
		m_oldTable = oldTab;
		if( !shouldBeAutomaticallyUpgraded() ) {
			return "";
		}
		StringBuffer upgradeTableStrBuf = new StringBuffer();
		if( m_dbmsTag != null && !m_dbmsTag.equalsIgnoreCase( iDbms )){
			return "";
		}// end of the dbmsTag equalsIgnoreCase iDbms if part under the table element
		if( m_installationType != null && !m_installationType.equalsIgnoreCase( installationType )){
			return "";
		}// end of the installationType equalsIgnoreCase installationType if part under the table element
		if( !checkVersion( version ) ){
			return "";
		}// end of the !checkVersion( version ) if part under the table element

		// When there is no old table the table is new, and the full create DDL is returned instead
		// of ALTER statements.
		if( m_oldTable == null ) {
			// add handle new Table - return the createDDL instead
			return getDBMSSpecificDDL(iDbms,version,usePartition,delimiter,indentation,inScript, null,externalTable,installationType);
		}
		// need to handle change the table name ...
		if(isChangedName){
			// The rename is emitted first because every later ALTER in this method, and in the
			// column and index helpers, addresses the table by its new name from getName() or
			// m_name.
			upgradeTableStrBuf.append(upgradeChangeName(iDbms, version, usePartition,
				delimiter, indentation, inScript, null, externalTable,installationType));

		}
		upgradeTableStrBuf.append(upgradeColumns(iDbms, version, usePartition,delimiter,indentation,inScript,installationType));

		upgradeTableStrBuf.append(getDBMSSpecificPctfreeUpgrade(iDbms, version, inScript, delimiter));
		upgradeTableStrBuf.append(getDBMSSpecificPctusedUpgrade(iDbms, version, inScript, delimiter));
		upgradeTableStrBuf.append(getDBMSSpecificInitransUpgrade(iDbms, version, inScript, delimiter));
		upgradeTableStrBuf.append(getDBMSSpecificMaxtransUpgrade(iDbms, version, inScript, delimiter));
		// This must run before upgradeIndices. On Oracle a changed tablespace sets
		// needRebuildIndices, which upgradeIndices then passes to every index. Moving a table with
		// ALTER TABLE ... MOVE leaves its indexes unusable, which is why they must be rebuilt.
		upgradeTableStrBuf.append(getDBMSSpecificTablespaceUpgrade(iDbms, version, inScript, delimiter));
		upgradeTableStrBuf.append(getDBMSSpecificOracleAdditionalUpgrade(iDbms, version));
		upgradeTableStrBuf.append(getDBMSSpecificOracleStorageClauseUpgrade(iDbms, version));
		if(!externalTable) {
			upgradeTableStrBuf.append(getDBMSSpecificPartitioningUpgrade(iDbms, version, usePartition));
		}
        if (!(this instanceof com.sydalia.shared.ddml.tables.BaselineTable))
        {
		// upgradeIndices runs after upgradeColumns. Old indices that upgradeColumns already
		// dropped are marked upgraded, and the drop sweep in upgradeIndices skips them.
		upgradeTableStrBuf.append(upgradeIndices(iDbms,version,usePartition,delimiter,indentation,inScript,installationType,externalTable));
        }
		return upgradeTableStrBuf.toString();
	}

	/**
	 * Generates the rename statement for a table whose name was changed
	 * (Oracle and MSSQL only)
	 * @param iDbms
	 * @param version
	 * @param usePartition
	 * @param delimiter
	 * @param indentation
	 * @param inScript
	 * @param object
	 * @param externalTable
	 * @param installationType
	 * @return
	 */
	protected String upgradeChangeName(
		String iDbms, String version, boolean usePartition,
		String delimiter, String indentation, boolean inScript,
		Object object, boolean externalTable, String installationType)
	{
			StringBuffer upgradeTableStrBuf = new StringBuffer();

			if (iDbms.equalsIgnoreCase(ORACLE))
			{
				upgradeTableStrBuf.append("alter table " +
					getOldName() + " rename to " + getName());
				if(inScript) {
					upgradeTableStrBuf.append( getDBMSSpecificEndOfStatementIndicator( iDbms, version ) );
					upgradeTableStrBuf.append( delimiter );
				}
			}
			else  if (iDbms.equalsIgnoreCase(MSSQL))
			{
				// sp_rename with 'OBJECT' renames the table; other DBMSs get no rename statement.
				upgradeTableStrBuf.append( "sp_rename '"	+ getOldName() + "', '" + getName() + "' ,'OBJECT'");

				if(inScript) {
					upgradeTableStrBuf.append( getDBMSSpecificEndOfStatementIndicator( iDbms, version ) );
					upgradeTableStrBuf.append( delimiter );
				}
			}
			return upgradeTableStrBuf.toString();
	}

	/**
	 * upgrade all the necessary indices by the difference between the ddml.xml and the old table
	 * @param iDbms
	 * @param version
	 * @param usePartition
	 * @param delimiter
	 * @param indentation
	 * @param inScript
	 * @param installationType
	 * @param externalTable
	 * @return
	 */
	private String upgradeIndices(String iDbms,String version,boolean usePartition,String delimiter,
			String indentation,boolean inScript,String installationType,boolean externalTable) {
			// Matching works by mark and sweep on the old table's objects. The flags set here are
			// never reset in this class, so a second upgrade against the same old Table instance
			// starts from the flags left by the first.
			StringBuffer upgradeIndicesStrBuf = new StringBuffer();
			for(int currentIndex=0;currentIndex<indices.size();currentIndex++){
				Index thisIndex = indices.elementAt(currentIndex);
				Index oldIndex = null;
				String indexName = null;
				// A renamed index is looked up under its old name, restricted to the new index's
				// dbms.
				if(thisIndex.isChangedName()){
					indexName = thisIndex.getOldName();
				}else{
					indexName = thisIndex.getName();
				}
		    	oldIndex = m_oldTable.getIndex(indexName, thisIndex.getDbms());
				upgradeIndicesStrBuf.append(thisIndex.getDBMSSpecificUpgradeDDL(
						iDbms,	version,	usePartition,	delimiter,	indentation,	inScript,	installationType,oldIndex, externalTable, tbsSize,needRebuildIndices));
				if(oldIndex != null){
		    		// The matched old index is unflagged so the sweep below keeps it.
		    		oldIndex.setOldTableToBeDroppedInUpgrade(false);
		    	}
			}
			//Drop the indices that is to be drop
			for(int currentIndex=0;currentIndex<m_oldTable.indices.size();currentIndex++){
				Index oldIndex = m_oldTable.indices.elementAt(currentIndex);
		    		// Old indices still flagged have no counterpart in the new definition. Those
		    		// marked upgraded were already dropped by upgradeColumns.
		    		if(oldIndex.getOldElementToBeDroppedInUpgrade() && !oldIndex.isUpgraded()){
		    			upgradeIndicesStrBuf.append(oldIndex.getDBMSSpecificDropDDL(iDbms, version, delimiter, indentation,inScript,installationType,m_name));
		    		}
			}

		return upgradeIndicesStrBuf.toString();
	}

	/**
	 * we first run over all the columns and recreate any index
	 * that is affected by the column:
	 * 1. idx that contain changed column (changed type, data type name, priority)
	 * 2. then recreate any statistics that is affected by the changed columns
	 * 3. drop the column
	 * 4. then run again on the new columns and chagned columns and re-create the index
	 * 5. and re-create the statistics
	 * 6. do the rest
	 * @param dbms
	 * @param version
	 * @param usePartition
	 * @param delimiter
	 * @param indentation
	 * @param inScript
	 * @param installationType
	 */
	private String upgradeColumns(String dbms, String version,
			boolean usePartition, String delimiter, String indentation,
			boolean inScript, String installationType)
	{
		StringBuffer upgradeColumnsStrBuf = new StringBuffer();

		HashMap<String, Column> changedColumns = null;
		HashMap<String, Index> indicesToBeRecreate = null;
		HashMap<String, Index> indicesToBeDropped = null;
		HashMap<String, Column> droppedColumns = null;
		HashMap<String, Index> indicesToBeDroppedForDroppedColumns = null;

		if (!(this instanceof BaselineTable))
		{
			// firstColumnsLoop must run before secondColumnsLoop. It clears the drop flag on every
			// old column that has a counterpart, so the columns secondColumnsLoop still finds
			// flagged are exactly those missing from the new definition.
			changedColumns = firstColumnsLoop(dbms, installationType, version);

			if (dbms.equalsIgnoreCase( MSSQL ) && (this instanceof StatisticsTable))
			{
				upgradeColumnsStrBuf.append(dropStatisticsInUpgrade(changedColumns, dbms, version, delimiter, indentation, inScript, installationType));
			}
			// Indices of the new definition that use a changed column are dropped before the
			// columns are altered and are recreated after them. They are keyed by index name.
			indicesToBeRecreate = getIndicesToBeRecreateOnchangedColumn(
					changedColumns, dbms);
			// Old indices that touch a changed column but have no same-named entry in the recreate
			// map are only dropped. They are marked upgraded so upgradeIndices does not drop them
			// a second time.
			indicesToBeDropped = getIndicesToDropForChangedColumn(changedColumns,
					indicesToBeRecreate, dbms);
			droppedColumns = secondColumnsLoop();
			if (dbms.equalsIgnoreCase( MSSQL ) && (this instanceof StatisticsTable))
			{
				upgradeColumnsStrBuf.append(dropStatisticsInUpgrade(droppedColumns, dbms, version, delimiter, indentation, inScript, installationType));
			}

			indicesToBeDroppedForDroppedColumns = getIndicesToDropForChangedColumn(droppedColumns,
					indicesToBeRecreate, dbms);

			upgradeColumnsStrBuf.append(dropIndicesInUpgrade(indicesToBeRecreate, dbms,
					version, usePartition, delimiter, indentation, inScript,
					installationType));

			upgradeColumnsStrBuf.append(dropIndicesInUpgrade(indicesToBeDropped, dbms,
					version, usePartition, delimiter, indentation, inScript,
					installationType));

			upgradeColumnsStrBuf.append(dropIndicesInUpgrade(
					indicesToBeDroppedForDroppedColumns, dbms,
					version, usePartition, delimiter, indentation, inScript,
					installationType));
		}

		if (dbms.equalsIgnoreCase(MSSQL) &&
			(this instanceof StatisticsTable) &&
			!(this instanceof StsTable))
		{
			// Drop the primary key constraint of MSSQL statistics tables (except STS tables)
			upgradeColumnsStrBuf.append(Tables.getAlterPLSQLprefixForPKString(
					"ALTER TABLE ' + s.name + ' DROP CONSTRAINT ' + o.name") + Tables.getAlterPLSQLpostfixForPKString(m_name));

			if(inScript) {
				upgradeColumnsStrBuf.append( getDBMSSpecificEndOfStatementIndicator( dbms, version ) );
				upgradeColumnsStrBuf.append( delimiter );
			}
		}

		for (int currentColumn = 0; currentColumn < m_columns.size(); currentColumn++)
		{
			Column newColumn = m_columns.elementAt(currentColumn);
			String columnName;

			if(newColumn.getIsChangedName())
			{
				columnName = newColumn.getOldName();
			}
			else
			{
				columnName = newColumn.getName();
			}
			// A renamed column is looked up under its old name, so it is upgraded as a change to
			// the same column instead of being dropped and added again.
			Column oldColumn = m_oldTable.getColumn(columnName);
			upgradeColumnsStrBuf.append(newColumn.getDBMSSpecificUpgradeDDL(dbms, version,
							 usePartition, delimiter, indentation,
							 inScript, installationType, false, oldColumn));
			if (oldColumn != null)
			{
				// Clearing the flag here also covers BaselineTable, where firstColumnsLoop is
				// skipped. Without it, the loop below would drop every old column of such a table.
				oldColumn.setOldTableToBeDroppedInUpgrade(false);
			}
		}

		String columnName = null;
		boolean hadRowidColumn = false;
		for (int currentColumn = 0; currentColumn < m_oldTable.m_columns.size(); currentColumn++)
		{
			Column oldColumn = m_oldTable.m_columns.elementAt(currentColumn);
			columnName = oldColumn.getName();

			// Only old columns with no counterpart in the new definition are still flagged at this
			// point.
			if (oldColumn.getOldElementToBeDroppedInUpgrade())
			{
				upgradeColumnsStrBuf.append(oldColumn.getDBMSSpecificDropDDLForUpgrade(dbms,
							 	version, delimiter, indentation, inScript, installationType,m_name));
			}
			if(columnName.endsWith("_ROWID")){
				hadRowidColumn = true;
			}
		}

		if (dbms.equalsIgnoreCase(MSSQL) &&
			(this instanceof StatisticsTable) &&
			!hadRowidColumn){
			upgradeColumnsStrBuf.append(Tables.getAlterPLSQLprefixString("ALTER TABLE ") +
						"' DROP COLUMN " + getShortcut() + "_ROWID " +
						Tables.getAlterPLSQLpostfixStringNoPattern(m_name));

			if(inScript) {
				upgradeColumnsStrBuf.append( getDBMSSpecificEndOfStatementIndicator( dbms, version ) );
				upgradeColumnsStrBuf.append( delimiter );
			}
		}

		if(dbms.equalsIgnoreCase( MSSQL ) &&  (this instanceof StatisticsTable))
		{
			addIndexForSummary(dbms, version, m_name );
		}



		if (!(this instanceof com.sydalia.shared.ddml.tables.BaselineTable)){
		 upgradeColumnsStrBuf.append(createIndicesInUpgrade(indicesToBeRecreate, dbms, version,
				usePartition, delimiter, indentation, inScript, installationType));
		}

		if (dbms.equalsIgnoreCase( MSSQL ) && (this instanceof StatisticsTable))
		{
			upgradeColumnsStrBuf.append(createStatisticsInUpgrade(changedColumns, dbms, version, delimiter, indentation, inScript, installationType));
		}


		return upgradeColumnsStrBuf.toString();
	}

	protected Column getRowidColumnForUpgrade(String dbms) {
		return null;
	}

	/**
	 * Generates the create statements of the indices to be recreated during upgrade
	 *
	 * @param indicesToBeRecreate
	 * @param dbms type
	 * @param version
	 * @param usePartition
	 * @param delimiter
	 * @param indentation
	 * @param inScript
	 * @param installationType
	 * @return createDDL DB-specific for the recreated indices
	 */
	private Object createIndicesInUpgrade( HashMap<String, Index> indicesToBeRecreate, String dbms, String version,
			boolean usePartition, String delimiter,
			String indentation, boolean inScript, String installationType) {
		StringBuffer createIndicesDDL = new StringBuffer();
		// HashMap iteration order is unspecified, so recreated indices come out in hash order
		// rather than in DDML order.
		Iterator<Index> indIter = indicesToBeRecreate.values().iterator();
		while(indIter.hasNext())
		{
			Index ind = indIter.next();
			createIndicesDDL.append(ind.getDBMSSpecificDDL(dbms, version,
					delimiter, indentation,
					inScript, null, false,
					installationType,
					tbsSize, "UPGRADE", false));

		}
		return createIndicesDDL.toString();
	}

	private HashMap<String, Index> getIndicesToDropForChangedColumn(HashMap<String, Column> changedColumns, HashMap<String, Index> indicesToBeRecreate, String dbms)
	{
		HashMap<String, Index> indicesToBeDropped = new HashMap<String, Index>();
		// Only old-table indices are considered. upgradeIndices has not run yet, so old indices
		// that match a new one have not had their drop flag cleared.
		for (Index currentIndex: m_oldTable.getIndices())
		{
			Vector<String> columns = currentIndex.getColumns();
			if (dbms.equalsIgnoreCase( MSSQL ))
			{
				// For MSSQL the index's additional columns also count when deciding whether a
				// changed column affects it.
				columns.addAll(currentIndex.getAdditionalColumns());
			}

			for (String colName: columns)
			{
				if ((changedColumns.get(colName) != null) &&
					currentIndex.getOldElementToBeDroppedInUpgrade())
				{
					if (!indicesToBeRecreate.containsKey(currentIndex.getName()))
					{
						indicesToBeDropped.put(currentIndex.getName(), currentIndex);
						currentIndex.setIsUpgraded(true);
					}
					break;
				}
			}
		}

		return indicesToBeDropped;
	}

	private Vector<Index> getIndices(){
		return indices;
	}
	 /**
	 * Generates the Create statements for the Statistics Objects of the changed columns
	 * @param changedColumns
	 * @param dbms
	 * @param version
	 * @param delimiter
	 * @param indentation
	 * @param inScript
	 * @param installationType
	 * @return
	 */
	private String createStatisticsInUpgrade( HashMap<String, Column> changedColumns, String dbms, String version,
			String delimiter, String indentation, boolean inScript, String installationType)
	{
		// With no statistics or no changed columns nothing is generated.
		if (statisticsList.isEmpty() || changedColumns.isEmpty())
		{
			return "";
		}

		StringBuffer createStatisticsDDL = new StringBuffer();
		Iterator<Statistics> statIter = statisticsList.iterator();
		while(statIter.hasNext())
		{
			Statistics stat = statIter.next();
			// The column name is taken from character 5 of the statistics name onward. A
			// statistics name shorter than five characters throws here.
			String columnName =  stat.getName().substring(5);

			if (changedColumns.containsKey(columnName))
			{
				createStatisticsDDL.append(stat.getDBMSSpecificDDL(dbms, version, delimiter, indentation, inScript, installationType, m_name));
			}
		}

		return createStatisticsDDL.toString();
	}

	 /**
	 * Generates the Drop statements for the Statistics Objects of the changed columns
	 * @param changedColumns
	 * @param dbms
	 * @param version
	 * @param delimiter
	 * @param indentation
	 * @param inScript
	 * @param installationType
	 */
	private String dropStatisticsInUpgrade(HashMap<String, Column> changedColumns, String dbms, String version,
			String delimiter, String indentation, boolean inScript, String installationType)
	{
		if (statisticsList.isEmpty() || changedColumns.isEmpty())
		{
			return "";
		}

		StringBuffer dropStatisticsDDL = new StringBuffer();
		Iterator<Statistics> statIter = statisticsList.iterator();
		while(statIter.hasNext())
		{
			Statistics stat = statIter.next();
			String columnName =  stat.getName().substring(5);

			if (changedColumns.containsKey(columnName))
			{
				dropStatisticsDDL.append(stat.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, installationType, m_name));
			}
		}

		return dropStatisticsDDL.toString();
	}

	private String dropIndicesInUpgrade(HashMap<String, Index> indicesToBeDropped, String dbms, String version,
			boolean usePartition, String delimiter,
			String indentation, boolean inScript, String installationType) {

		StringBuffer dropIndicesDDL = new StringBuffer();
		Iterator<Index> indIter = indicesToBeDropped.values().iterator();

		while(indIter.hasNext())
		{
			Index ind = indIter.next();
			dropIndicesDDL.append(ind.getDBMSSpecificDropDDL(dbms, version, delimiter,
					indentation, inScript, installationType, m_name));
		}
		return dropIndicesDDL.toString();


	}

	private HashMap<String, Index> getIndicesToBeRecreateOnchangedColumn(HashMap<String, Column> changedColumns, String dbms)
	{
		HashMap<String, Index> indicesToBeDropped = new HashMap<String, Index>();
		for (Index currentIndex: indices)
		{
			Vector<String> columns = currentIndex.getColumns();
			if (dbms.equalsIgnoreCase(MSSQL))
			{
				columns.addAll(currentIndex.getAdditionalColumns());
			}

			for (String colName: columns)
			{
				if (changedColumns.get(colName) != null)
				{
					// The new index is marked upgraded as well as being queued for recreation.
					indicesToBeDropped.put(currentIndex.getName(), currentIndex);
					currentIndex.setIsUpgraded(true);
					break;
				}
			}
		}

		return indicesToBeDropped;
	}
	private HashMap<String, Column> firstColumnsLoop(String dbms, String insallationType, String version)
	{
		HashMap<String, Column> changedColumns = new HashMap<String, Column>();

		for (int currentColumn = 0; currentColumn < m_columns.size(); currentColumn++)
		{
			Column newColumn = m_columns.elementAt(currentColumn);
			String columnName;
			if(newColumn.getIsChangedName()){
				columnName = newColumn.getOldName();
			}else{
				columnName = newColumn.getName();
			}

			Column oldColumn = m_oldTable.getColumn(columnName);

			if(newColumn.checkIfColumnChanged(oldColumn, m_dbmsTag, dbms, insallationType, version)){
				// Renamed columns are keyed by their old name. The statistics matching below
				// compares against these keys.
				changedColumns.put(columnName ,newColumn);
			}
			if(oldColumn != null){
				oldColumn.setOldTableToBeDroppedInUpgrade(false);
			}

		}
		return changedColumns;
	}
	private HashMap<String, Column> secondColumnsLoop()
	{
		HashMap<String, Column> droppedColumns = new HashMap<String, Column>();
		for (int currentColumn = 0; currentColumn < m_oldTable.m_columns.size(); currentColumn++)
		{
			Column oldColumn = m_oldTable.m_columns.elementAt(currentColumn);

			if(oldColumn.getOldElementToBeDroppedInUpgrade())
			{
				// Keyed by the old column's name.
				droppedColumns.put(oldColumn.getName(), oldColumn);
			}
		}
		return droppedColumns;
	}

    private Object getDBMSSpecificPartitioningUpgrade(String dbms, String version,
                                                        boolean usePartition) {
        return "";
    }

    private Object getDBMSSpecificOracleStorageClauseUpgrade(String dbms, String version) {
		return "";
	}

	private Object getDBMSSpecificOracleAdditionalUpgrade(String dbms, String version) {
		return "";
	}

	/*generate the upgrade table statements*/
	private  Object getDBMSSpecificTablespaceUpgrade(String  dbms,String version,boolean inScript,String delimiter ){
		StringBuffer alterS = new StringBuffer("");
		if(tablespace==null)
			return "";
		// An old tablespace that is null compares as different and also produces a MOVE. Example:
		// old %%tab_small_tbs_name%%, new size "large" gives ALTER TABLE name MOVE TABLESPACE
		// %%tab_large_tbs_name%%.
		if( dbms.equalsIgnoreCase( ORACLE ) && !tablespace.equals(m_oldTable.tablespace) )
		{
			// Once set, the flag stays true on this object and applies to every index passed
			// through upgradeIndices.
			needRebuildIndices = true;
			alterS.append("ALTER TABLE " + getName() + " MOVE TABLESPACE " + tablespace);
			if(inScript) {
				alterS.append( getDBMSSpecificEndOfStatementIndicator( dbms, version ) + delimiter);
			}// end of the inScript if part under the table element
		}// end of the dbms equals oracle and  loop body
		return alterS.toString();
	}// end of the getDBMSSpecificTablespaceUpgrade function

	private  Object getDBMSSpecificMaxtransUpgrade(String  dbms,String version,boolean inScript,String delimiter ){
		StringBuffer alterS = new StringBuffer("");
		if( dbms.equalsIgnoreCase( ORACLE ) && this.maxtransSpecified && this.maxtrans!=m_oldTable.maxtrans){
            alterS.append("alter table " + getName() + " MAXTRANS " + maxtrans);
            if(inScript) {
  				alterS.append( getDBMSSpecificEndOfStatementIndicator( dbms, version ) + delimiter);
  			}// end of the inScript if part under the table element
		}// end of the dbms equals oracle and  loop body
        return alterS.toString();
	}// end of the getDBMSSpecificMaxtransUpgrade function

	private  Object getDBMSSpecificInitransUpgrade(String  dbms,String version,boolean inScript,String delimiter ){
		StringBuffer alterS = new StringBuffer("");
		if( dbms.equalsIgnoreCase( ORACLE ) && this.initransSpecified && this.initrans!=m_oldTable.initrans){
            alterS.append("alter table " + getName() + " INITRANS " + initrans);
			if(inScript) {
				alterS.append( getDBMSSpecificEndOfStatementIndicator( dbms, version ) + delimiter);
			}// end of the inScript if part under the table element
		}// end of the dbms equals oracle and  loop body
        return alterS.toString();
	}// end of the getDBMSSpecificInitransUpgrade function


	private String getDBMSSpecificPctusedUpgrade(String  dbms,String version,boolean inScript,String delimiter ){
		StringBuffer alterS = new StringBuffer("");
		if( dbms.equalsIgnoreCase( ORACLE ) && this.pctusedSpecified && this.pctused!=m_oldTable.pctused){
            alterS.append("alter table " + getName() + " PCTUSED " + pctused);
			if(inScript) {
  				alterS.append( getDBMSSpecificEndOfStatementIndicator( dbms, version ) + delimiter);
  			}// end of the inScript if part under the table element
		}// end of the dbms equals oracle and  loop body
        return alterS.toString();
	}// end of the getDBMSSpecificPctusedUpgrade function


	private String getDBMSSpecificPctfreeUpgrade(String  dbms,String version,boolean inScript,String delimiter ){
		StringBuffer alterS = new StringBuffer("");
		// A statement is emitted only when the new definition gives the attribute and its value
		// differs from the old table's, including the old default. Example: old pctfree unset (0)
		// and new pctfree="10" give "alter table name PCTFREE 10"; new pctfree="0" gives nothing.
		if( dbms.equalsIgnoreCase( ORACLE ) && this.pctfreeSpecified && this.pctfree!=m_oldTable.pctfree){
            alterS.append("alter table " + getName() + " PCTFREE " + pctfree);
			if(inScript) {
  				alterS.append( getDBMSSpecificEndOfStatementIndicator( dbms, version ) + delimiter);
  			}// end of the inScript if part under the table element
		}// end of the dbms equals oracle and  loop body
        return alterS.toString();
	}// end of the getDBMSSpecificPctfreeUpgrade function


	/**
	 *	get index that has the same name
	 */
	public Index getIndex(String indexName, String dbms){
		Iterator<Index> i = indices.iterator();
        while(i.hasNext()){
        	Index index = i.next();
            String indexDbms = index.getDbms();
        	// An index with no dbms matches any DBMS; the comparison ignores case.
        	if(index.getName().equals(indexName) &&
        		((indexDbms !=null && indexDbms.equalsIgnoreCase(dbms)) ||(indexDbms == null))) {
        		return index;
        	}
        }
        return null;
	}
	/**
	 *	true if the table has an index with the same name or any clustered index
	 */
	public boolean isClusteredTable(String indexName, String dbms){
		Iterator<Index> i = indices.iterator();
		while(i.hasNext()){
			Index index = i.next();
			String indexDbms = index.getDbms();
			if(index.getName().equals(indexName) &&
					((indexDbms !=null && indexDbms.equalsIgnoreCase(dbms)) ||(indexDbms == null))) {
				return true;
			}
			// Any clustered index makes this true, whatever its name or DBMS.
			if(index.isClustered())
				return true;
		}
		return false;
	}

	/**
     *	get fk that has the same name
     */
    public ForeignKey getfk(String fkName, String dbms){
        Iterator<ForeignKey> i = foreignKeys.iterator();
        while(i.hasNext()){
            ForeignKey fk = i.next();
            if(fk.getName().equals(fkName) &&
                (fk.getDbms()!=null && fk.getDbms().equals(dbms) || fk.getDbms()==null)) {
                return fk;
            }
        }
        return null;
    }

    /**
     * Drop all the table foreign keys
     * @param dbms
     * @param version
     * @param delimiter
     * @param indentation
     * @param inScript
     * @param installationType
     * @return
     */
    public String getDBMSSpecificDropForeignKeys(String dbms, String version, String delimiter,
            String indentation, boolean inScript, String installationType) {
        StringBuffer dropForeignKeysDDL = new StringBuffer();
        for(ForeignKey fk : foreignKeys){
        
                dropForeignKeysDDL.append(fk.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, installationType, m_name));
            
        }
        return dropForeignKeysDDL.toString();
    }
    
    /**
	 * Create all the table foreign keys
     * @param dbms
     * @param version
     * @param delimiter
     * @param indentation
     * @param inScript
     * @param installationType
     * @return
     */
    public Object getDBMSSpecificCreateForeignKeys(String dbms, String version, String delimiter, 
    				String indentation, boolean inScript, String installationType) {
    	StringBuffer createForeignKeysDDL = new StringBuffer();
    	for(ForeignKey fk : foreignKeys){
    		createForeignKeysDDL.append(fk.getDBMSSpecificDDL(dbms, version, delimiter, indentation, inScript, m_name, false, installationType));
    	
    	}
    	return createForeignKeysDDL.toString();
    }

}// end of the Table class
