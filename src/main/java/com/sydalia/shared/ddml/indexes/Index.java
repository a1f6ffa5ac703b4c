package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.util.BooleanUtil;
import com.sydalia.shared.util.InvalidVersionException;
import com.sydalia.shared.util.MultiLevelVersion;
import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.ParametersLoader;
import com.sydalia.shared.ddml.tables.EnvironmentTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.StsEnvironmentTable;
import com.sydalia.shared.ddml.tables.StsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Element;

/**
 * This abstract class represents an index.
 * An index is defined by an <index-definition> XML element whose properties
 * are all given as attributes (the element has no children).
 */
public abstract class Index extends DatabaseEntity
{
	/** The name of the index. */
	protected String name;
	/** The table to which the index belongs. */
	protected Table motherTable;
	/** The name of the mother table or of the parent entity, if Index is a StandAloneIndex */
	protected String motherTableName;
	/** Is the index unique? */
	protected boolean unique;
	/** Is the index primary? */
	protected boolean primary;
	/** Is the index clustered? */
	protected boolean clustered;
	
	//-- Parameters specific to Oracle -------------------------------------------------------------
	/** Is the index local? */
	protected boolean isLocal;
	/** pctfree. */
	protected boolean pctfreeSpecified;
	/**
	 * Defaults of pctfree, pctused, initrans and maxtrans are never printed; only the *Specified
	 * flags cause output. They are still compared during upgrade.
	 */
	protected int pctfree;

	/** pctused. */
	protected boolean pctusedSpecified;
	protected int pctused;

	/** The max version of the index. */
	protected String maxVersion;
	/** initrans. */
	protected boolean initransSpecified;
	protected int initrans;

	/** maxtrans. */
	protected boolean maxtransSpecified;
	protected int maxtrans;

	/** compress. */
	protected int compress;

	/** the tablespace. */
	protected String m_tablespace;

	/** the tablespace size class type. */
	protected String m_tbsSize;

	/**
	 * This is true only once a tablespace-size attribute is read or set. It decides whether
	 * m_tablespace overrides the caller's size class.
	 */
	protected boolean tbsAttribute = false;
	
	/** Oracle storage clause. */
	protected String oracleStorageClause;
	
	//-- Parameters specific to MS SQL Server ------------------------------------------------------
	/** mssql additional clause. */
	protected String mssqlAdditionalClause;
	protected String mssqlFillFactor;
	
	/** true iff mssql addtional clause spevified. */
	protected boolean mssqlAddtionalClasusSpecified;
	
	/** true iff mssql fill factor spevified. */
	protected boolean mssqlFillFactorSpecified;
	
	/** The key columns of the index together with their order. */
	protected Vector<IndexColumn> columns;

	/**
	 * Non-key column list of this covering index.
	 */
	protected Vector<String> additionalColumns;

	//-- Specific to this class --------------------------------------------------------------------
	public static final String lastLevelS = "last-level";
	
	protected String productCode = null;

	/** The XML tag of an index. */
	public static final String indexS = "index-definition";

	/*------------------------*
	 * INDEX XML ATTRIBUTES *
	 *------------------------*/

	/** The name of an index. */
	protected static final String nameS = "name";
	
	/** Specifies whether the index is local. */
	protected static final String localAttribS = "local";

	/** Is index enabled for creation on STS? */
	public static final String stsEnabledS = "sts-enabled";
	
	/** Is the index unique? */
	public static final String uniqueS = "unique";

	/** Is the index primary? */
	public static final String primaryS = "primary";

	/** Is the index clustered (MS SQL)? */
	public static final String clusteredS = "clustered";

	/** The percentage of space reserved in an index block for future updates/used in index. */
	protected static final String pctfreeS = "pctfree";

	/** The percentage of space reserved in an index block for future updates/used in index. */
	protected static final String pctusedS = "pctused";

	/** Initial number of transactions. */
	protected static final String initransS = "initrans";

	/** Maximum number of transactions. */
	protected static final String maxtransS = "maxtrans";

	/** Specifies whether to compress an index. */
	protected static final String compressS = "compress";

	/** The Max DDML version for an index. */
	protected static final String maxVersionS = "max-version";

	/** Specifies the tablespace type for index. */
	protected static final String tablespaceS = "tablespace";

	/** Specifies the tablespace size class for index. */
	protected static final String tbsSizeS = "tablespace-size";

	/** Oracle storage clause */
	protected static final String oracleStorageClauseS = "oracle-storage-clause";
	
	/** MS SQL additional clause */
	public static final String mssqlAddtionalClauseS = "mssql-additional-clause";
	
	/** MS SQL fill factor */
	protected static final String mssqlFillFactorS = "mssql-fillfactor";
	
	/** The columns of the index and their order. */
	public static final String columnsS = "columns-order";
	
	/** Ascending order. */
	public static final String ascendingS = "ASC";
	
	/** Descending order. */
	protected static final String descendingS = "DESC";

	/** Local order. */
	protected static final String localS = "LOCAL";

	/** Auto compress - default value. */
	protected static final String autoCompressS = "AUTO";

	/** Additional Columns (Covering Index - Microsoft feature). */
	protected static final String additionalColumnsS = "additional-columns";

	/** Valid index name pattern; group 1 is the table shortcut. */
	protected String indexNameRegExpS = "^IS_([A-Z|0-9]{4})_([A-Z|0-9|_]{1,10})$";
	
	/** Is the name of the index changed? */
	public static final String changeNameS = "change-name";
	/** The old name of the index if it is changed */
	public static final String oldNameS = "old-name";
	
	/** Specifies if index should be created only on Summary level or only on STS level or on both */
	public static final String stsOnlyIndex = "sts-only-index";
	
	/** Table name */
	public static final String tableNameS = "table-name";
	
	// Used internally in order to denote no compression
	protected static final int NO_COMPRESS = -1;

	// To support the "compress auto" feature
	// That is setting the XML with compress auto to create an index which is compressed by default
	protected static final int AUTO_COMPRESS = 0;
	
	/** the registry path of the mapping from logical to physical file group name */
	protected final static String MSSQL_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/index-fg-name";
	
	private boolean isChangedName = false;

	protected String oldName;
	
	private static final String SUMMARY_ONLY_INDEX = "SUMMARY_ONLY";
	
	private static final String STS_ONLY_INDEX = "STS_ONLY";
	
	private static final String BOTH_INDEX = "BOTH";
	
	/** whether this Index should be built only on Summary level or only an STS table or on both **/
	private String indexScope = SUMMARY_ONLY_INDEX;
	
	private boolean isUpgraded = false;
	
	public String getMotherTableName() {
		return motherTableName;
	}

	// -- Members
	// --------------------------------------------------------------------------------------------

	/**
	 * Construct an index entity.
	 * 
	 * @param inputIndex
	 *          An <index-definition> XML element.
	 * @param inputMotherTable
	 *          The entity's table (i.e. the table object to which this index
	 *          belongs).
	 */
	public Index(Element inputIndex, Table inputMotherTable)
	{
		// validate runs inside this constructor. Any subclass override of it, or of the protected
		// setters, therefore runs before the subclass's own field initializers.
		super(inputIndex);
		// motherTableName stays null on this path, and upgrade and change detection rely on that.
		motherTable = inputMotherTable;
		
		nameValidity = false;
		unique = false;
		primary = false;
		pctfreeSpecified = false;
		pctfree = 10;
		pctusedSpecified = false;
		pctused = 40;
		initransSpecified = false;
		initrans = 40;
		maxtransSpecified = false;
		isLocal = false;
		maxtrans = 40;
		compress = NO_COMPRESS;
		m_tablespace = null;
		// The table-bound default size is "medium". The standalone constructor uses "large".
		m_tbsSize = "medium";
		oracleStorageClause = null;
		mssqlAdditionalClause = null;
		mssqlAddtionalClasusSpecified = false;
		columns = new Vector<IndexColumn>();
		additionalColumns = new Vector<String>();

		// Validate the XML data
		validate(inputIndex);
	}
	/**
	 * Construct a standalone (without any table) index entity.
	 * 
	 * @param inputIndex
	 *          An <index-definition> XML element.
	 * @param inputMotherTableName 
	 * 			Table name of index        
	 */
	public Index(Element inputIndex, String inputMotherTableName) {
		super(inputIndex);

		// motherTable stays null here, which is why the table lookups below are bypassed for
		// StandaloneIndex.
		motherTableName = inputMotherTableName;
		nameValidity = false;
		unique = false;
		primary = false;
		pctfreeSpecified = false;
		pctfree = 10;
		pctusedSpecified = false;
		pctused = 40;
		initransSpecified = false;
		initrans = 40;
		maxtransSpecified = false;
		maxtrans = 40;
		compress = NO_COMPRESS;
		m_tablespace = null;
		m_tbsSize = "large";
		oracleStorageClause = null;
		mssqlAdditionalClause = null;
		mssqlAddtionalClasusSpecified = false;
		columns = new Vector<IndexColumn>();
		additionalColumns = new Vector<String>();

		// Validate the XML data
		validate(inputIndex);
	}


	//----------------------------------------------------------------------------------------------
	// Validate
	//----------------------------------------------------------------------------------------------

	protected void validate(Element index)
	{

		// Validate that the XML data is of type <index-definition>.
		if(!index.getName().equalsIgnoreCase(indexS))
		{
			DdmlLogger.println("Error: Encountered invalid tag: <" + index.getName() + ">. Expected: <" +
					indexS + "> tag.");
			valid = false;
		}

		// Validate the general DatabaseEntity attributes.
		super.validateEntity(index);
		
		String product = index.getAttributeValue("product");
		setProduct(product);

		// Get all index attributes
		// Validate if name is not null or not well formatted
		setName(index.getAttributeValue(nameS));

		// Uniqueness must be set before primary, because setPrimary rejects a primary index that
		// is not unique.
		setUniqueness(index.getAttributeValue(uniqueS));
		setPrimary(index.getAttributeValue(primaryS));
		setClustered(index.getAttributeValue(clusteredS));

		setPctfree(index.getAttributeValue(pctfreeS));
		setPctused(index.getAttributeValue(pctusedS));
		setInitrans(index.getAttributeValue(initransS));
		setMaxtrans(index.getAttributeValue(maxtransS));

		setCompress(index.getAttributeValue(compressS));
		// The size must be stored before setTablespace maps it to a placeholder.
		setTablespaceSize(index.getAttributeValue(tbsSizeS));
		setTablespace();
		setOracleStorageClause(index.getAttributeValue(oracleStorageClauseS));
		setMssqlAdditionalClause(index.getAttributeValue(mssqlAddtionalClauseS));
		setMssqlFillFactor(index.getAttributeValue(mssqlFillFactorS));
		// Key columns must be parsed before additional columns, which are checked against them.
		// Both are checked after setName so their messages can include the index name.
		setColumns(index.getAttributeValue(columnsS));
		setAdditionalColumns(index.getAttributeValue(additionalColumnsS));
		setVersion(index.getAttributeValue("version"));
		setMaxVersion(index.getAttributeValue(maxVersionS));
		setIsLocal(index.getAttributeValue(localAttribS));
		// change-name must be read before old-name, which is required only when change-name is
		// true.
		setIsChangedName(index.getAttributeValue(changeNameS));
		setOldName(index.getAttributeValue(oldNameS));
		setStsOnlyIndex(index.getAttributeValue(stsOnlyIndex));
		// Validate that <index-definition> has no children and issue a message if otherwise.
		if(index.getChildren().size() > 0)
		{
			DdmlLogger.println("Error: <" + indexS + "> tag should not have children.");
			valid = false;
		}
	}
	
	/**
	 * No attribute leaves the scope at SUMMARY_ONLY. "true" selects STS_ONLY, and any value that
	 * converts to false selects BOTH.
	 */
	private void setStsOnlyIndex(String attributeValue) {
		if(attributeValue != null){
			boolean stsLocalOnlyIndex = BooleanUtil.convertBooleanStringToBoolean(attributeValue);
			if(stsLocalOnlyIndex){
				indexScope = STS_ONLY_INDEX;
			}else{
				indexScope = BOTH_INDEX;
			}
		}else{
			indexScope = SUMMARY_ONLY_INDEX;
		}
		
	}

	protected List<String> getValidAttributesNames()
	{
		// Every attribute read in validate appears here. Keep the two in step when adding an
		// attribute.
		List<String> addValidAttribute = super.getValidAttributesNames();
		addValidAttribute.add(indexS);
		addValidAttribute.add(nameS);
		addValidAttribute.add(localAttribS);
		addValidAttribute.add(stsEnabledS);
		addValidAttribute.add(uniqueS);
		addValidAttribute.add(primaryS);
		addValidAttribute.add(clusteredS);
		addValidAttribute.add(pctfreeS);
		addValidAttribute.add(pctusedS);
		addValidAttribute.add(initransS);
		addValidAttribute.add(maxtransS);
		addValidAttribute.add(compressS);
		addValidAttribute.add("version");
		addValidAttribute.add(maxVersionS);
		addValidAttribute.add(tablespaceS);
		addValidAttribute.add(oracleStorageClauseS);
		addValidAttribute.add(mssqlAddtionalClauseS);
		addValidAttribute.add(mssqlFillFactorS);
		addValidAttribute.add(columnsS);
		addValidAttribute.add(additionalColumnsS);
		addValidAttribute.add(tbsSizeS);
		addValidAttribute.add(lastLevelS);
		addValidAttribute.add(changeNameS);
		addValidAttribute.add(oldNameS);
		addValidAttribute.add(stsOnlyIndex);
		addValidAttribute.add("product");

		return addValidAttribute;
	}

	//----------------------------------------------------------------------------------------------
	// Setters
	//----------------------------------------------------------------------------------------------

	protected void setName(String inputName)
	{
		if(inputName == null)
		{
			DdmlLogger.println("Error: Missing " + nameS + " attribute in <" + indexS + "> tag.");
			valid = false;
		}
		else
		{
			RE indexNameRegExp = null;
			name = inputName;
			// The name pattern is enforced only when regex checking is on and the table is not
			// under limited validation. A standalone index with no mother table is always checked.
			if (ParametersLoader.getInstance().shouldUseRE() && (motherTable == null || (motherTable != null && !motherTable.isLimitedValidation())))
			{
				try
				{
					indexNameRegExp = new RE(indexNameRegExpS);
					if (!indexNameRegExp.match(name))
					{
						DdmlLogger.println("Error: Index name " + name + " is invalid.");
						valid = false;
						indexNameRegExp = null;
						return;
					}
					// Group 1 holds the four characters after "IS_". For example, "IS_AB12_MY_IDX"
					// must belong to a table whose shortcut is "AB12". Standalone indexes skip
					// this comparison.
					if ((this instanceof StandaloneIndex) == false && motherTable.getShortcut() != null 
							&& !motherTable.getShortcut().equals(indexNameRegExp.getParen(1)))
					{
						DdmlLogger.println("Error: Index shortcut \"" + indexNameRegExp.getParen(1) +
								"\" is different from table shortcut \"" + motherTable.getShortcut() + "\".");
						valid = false;
						indexNameRegExp = null;
						return;
					}
				}
				catch (RESyntaxException e)
				{
					e.printStackTrace();
				}
			}
			
			indexNameRegExp = null;
			// This is reached when the regex check is off or passed.
			nameValidity = true;
		}
	}

	private void setUniqueness(String inputUnique)
	{
		if(inputUnique == null)
		{
			DdmlLogger.println("Error: Missing " + uniqueS + " attribute in <" + indexS + "> tag.");
			valid = false;
		}
		else
		{
			try
			{
				unique = BooleanUtil.convertBooleanStringToBoolean(inputUnique);
			}
			catch(IllegalArgumentException e)
			{
				DdmlLogger.println("Error: Encountered invalid " + uniqueS + " value: " + inputUnique + ". Expected: " +
						"TRUE or FALSE.");
				valid = false;
			}
		}
	}

	private void setPrimary(String inputPrimary)
	{
		if(inputPrimary == null)
		{
			DdmlLogger.println("Error: Missing " + primaryS + " attribute in <" + indexS + "> tag.");
			valid = false;
		}
		else
		{
			try
			{
				primary = BooleanUtil.convertBooleanStringToBoolean(inputPrimary);
			}
			catch(IllegalArgumentException e)
			{
				DdmlLogger.println("Error: Encountered invalid " + primaryS + " value: " + inputPrimary + ". Expected: " +
						"TRUE or FALSE.");
				valid = false;
			}

			// A primary index must be unique. Issue an error if it is not and primary is TRUE.
			if(primary && !unique)
			{
				DdmlLogger.println("Error: Primary index \"" + getName() + "\" must be unique.");
				valid = false;
			}
		}

	}

	private void setClustered(String inputClustered)
	{
		if(inputClustered == null)
			clustered = false;
		else
		{
			try
			{
				clustered = BooleanUtil.convertBooleanStringToBoolean(inputClustered);
			}
			catch(IllegalArgumentException e)
			{
				DdmlLogger.println("Error: Encountered invalid " + clusteredS + " value: " + inputClustered + ". Expected: " +
						"TRUE or FALSE.");
				valid = false;
			}
		}
	}

	/**
	 * Check if the index is clustered.
	 * @return true iff the index is clustered.
	 */
	public boolean isClustered()
	{
		return clustered;
	}

	protected void setPctfree(String inputPctfree)
	{
		// If pctfree is not specified then we use its default value
		// therefore we will not print its value.
		if(inputPctfree == null)
			return;

		try
		{
			pctfree = Integer.parseInt(inputPctfree);
		}
		catch(NumberFormatException e)
		{
			DdmlLogger.println("Error: Encountered non numeric or non integer " + pctfreeS + " value: \"" + inputPctfree + "\".");
			valid = false;
			return;
		}

		// The value of pctfree must be between 0 and 99.
		if(pctfree < 0 || pctfree > 99)
		{
			// An out-of-range value stays in pctfree, but pctfreeSpecified stays false, so it is
			// never written into DDL.
			DdmlLogger.println("Error: " + pctfreeS + " value must be between 0 and 99.");
			valid = false;
		}
		else
			pctfreeSpecified = true;
	}

	protected void setPctused(String inputPctused)
	{
		// If pctused is not specified then we use its default value
		// therefore we will not print its value.
		if(inputPctused == null)
			return;

		try
		{
			pctused = Integer.parseInt(inputPctused);
		}
		catch(NumberFormatException e)
		{
			DdmlLogger.println("Error: Encountered non numeric or non integer " + pctusedS + " value: \"" + inputPctused + "\".");
			valid = false;
			return;
		}

		// The value of pctused must be between 0 and 99.
		if(pctused < 0 || pctused > 99)
		{
			DdmlLogger.println("Error: " + pctusedS + " value must be between 0 and 99.");
			valid = false;
		}
		else
			pctusedSpecified = true;
	}

	protected void setInitrans(String inputInitrans)
	{
		// If initrans is not specified then we use its default value
		// therefore we will not print its value.
		if(inputInitrans == null)
			return;

		try
		{
			initrans = Integer.parseInt(inputInitrans);
		}
		catch(NumberFormatException e)
		{
			DdmlLogger.println("Error: Encountered non numeric or non integer " + initransS + " value: \"" + inputInitrans + "\".");
			valid = false;
			return;
		}

		// The value of initrans must be between 1 and 255.
		if(initrans < 1 || initrans > 255)
		{
			DdmlLogger.println("Error: " + initransS + " value must be between 1 and 255.");
			valid = false;
		}
		else
			initransSpecified = true;
	}

	protected void setMaxtrans(String inputMaxtrans)
	{
		// If maxtrans is not specified then we use its default value
		// therefore we will not print its value.
		if(inputMaxtrans == null)
			return;

		try
		{
			maxtrans = Integer.parseInt(inputMaxtrans);
		}
		catch(NumberFormatException e)
		{
			DdmlLogger.println("Error: Encountered non numeric or non integer " + maxtransS + " value: \"" + inputMaxtrans + "\".");
			valid = false;
			return;
		}

		// The value of maxtrans must be between 1 and 255.
		if(maxtrans < 1 || maxtrans > 255)
		{
			DdmlLogger.println("Error: " + maxtransS + " value must be between 1 and 255.");
			valid = false;
		}
		else
			maxtransSpecified = true;
	}

	/**
	 * Values map as follows: absent gives -1 (none), "AUTO" in any case gives 0, "0" gives -1, and
	 * n > 0 gives n. A negative number is rejected.
	 */
	protected void setCompress(String inputCompress)
	{
		// If compress value is not going to be set in the xml then
		// we use the default value of -1 (no compress).
		if(inputCompress == null)
		{
			compress = NO_COMPRESS;
			return;
		}
		
		// To support the "compress auto" feature:
		// - Setting the XML with compress auto means creeting an index which is compressed by default
		if(inputCompress.equalsIgnoreCase(autoCompressS))
		{
			compress = AUTO_COMPRESS;
			return;
		}

		try
		{
			// A valid numeric value for the compress property.
			compress = Integer.parseInt(inputCompress);
		}
		catch(NumberFormatException e)
		{
			DdmlLogger.println("Error: Encountered non numeric or non integer " + compressS + " value: \"" + inputCompress + 
					"\". Valid values are the string \"" + autoCompressS + "\" or a non-negative integer.");
			valid = false;
			return;
		}

		// An explicit numeric 0 means no compression.
		if(compress == AUTO_COMPRESS)
		{
			// This keeps an explicit 0 from being confused with AUTO, which shares the value 0.
			compress = NO_COMPRESS;
			return;
		}
		
		if(compress < 0)
		{
			DdmlLogger.println("Error: negative " + compressS + " value is not allowed.");
			valid = false;
			return;
		}
	}

	protected void setTablespace()
	{	
		if(m_tbsSize == null) 
		{
			return;
		}
		
		// Defines the tablespace type that the table will use in the creation script.
		if (m_tbsSize.equalsIgnoreCase("large"))
		{
			m_tablespace = "%%ind_large_tbs_name%%";
		}
		else
		{
			if (m_tbsSize.equalsIgnoreCase("medium"))
			{
				m_tablespace = "%%ind_medium_tbs_name%%";
			}
			else
			{
				if (m_tbsSize.equalsIgnoreCase("small"))
				{
					m_tablespace = "%%ind_small_tbs_name%%";
				}
				else
				{
					if (m_tbsSize.equalsIgnoreCase("sts"))
					{
						m_tablespace = "%%tab_sts_tbs_name%%";
					}
					else
					{
		
						if (m_tbsSize.equalsIgnoreCase("infra"))
						{
							m_tablespace = "%%tab_infra_tbs_name%%";
						}
						else
						{
							// An unrecognised size class falls back to the large index tablespace,
							// with no error.
							m_tablespace = "%%ind_large_tbs_name%%";
						}
					}
				}
			}
		}

	}// end setTablespace

	 /**
	   * Returns the tablespace placeholder for the given tablespace size class.
	   *
	   * @param tbsSize the tablespace size class
	   * @return the tablespace placeholder, or an empty string if tbsSize is null
	   */
	protected String getTablespace(String tbsSize)
	{
		// Same mapping as setTablespace, except that a null size yields "", not the large
		// placeholder.
		String tablespace = "";
		
		if(tbsSize == null) 
		{
			return tablespace;
		}
		
		// Defines the tablespace type that the table will use in the creation script.
		if (tbsSize.equalsIgnoreCase("large"))
		{
			tablespace = "%%ind_large_tbs_name%%";
		}
		else
		{
			if (tbsSize.equalsIgnoreCase("medium"))
			{
				tablespace = "%%ind_medium_tbs_name%%";
			}
			else
			{
				if (tbsSize.equalsIgnoreCase("small"))
				{
					tablespace = "%%ind_small_tbs_name%%";
				}
				else
				{
					if (tbsSize.equalsIgnoreCase("sts"))
					{
						tablespace = "%%tab_sts_tbs_name%%";
					}
					else
					{
						if (tbsSize.equalsIgnoreCase("infra"))
						{
							tablespace = "%%tab_infra_tbs_name%%";
						}
						else
						{
							tablespace = "%%ind_large_tbs_name%%";
						}
					}
				}
			}
		}



		return tablespace;
	}// end getTablespace

	/**
	 * If there is an initial tablespace size in the XM file we will set the size value.
	 *
	 * @param inputTbsSize
	 */
	public void setTablespaceSize(String inputTbsSize)
	{
		if (inputTbsSize != null)
		{
			m_tbsSize = inputTbsSize;		
			tbsAttribute = true;
		}
	}// end setTablespaceSize

	  /**
	   * Returns the index tbs size.
	   *
	   * @return
	   */
	  public String getTbsSize()
	  {
	    return m_tbsSize;
	  }

	  protected void setMaxVersion(String inputVersion)
	  {
		  maxVersion = inputVersion;
		  // An unparsable max version marks the index invalid, as an unparsable version does.
		  if (inputVersion != null)
		  {
			  try
			  {
				  new MultiLevelVersion(inputVersion);
			  }
			  catch (InvalidVersionException e)
			  {
				  DdmlLogger.println("Error: Invalid " + maxVersionS + " \"" + inputVersion + "\": " + e.getMessage());
				  valid = false;
			  }
		  }
	  }
	  

	protected void setIsLocal(String localString)
	{
		if (localString == null)
		{
			isLocal = false;
		}
		else
		{
			// Only "true", in any case, makes the index local; any other value quietly means
			// false.
			if (localString.equalsIgnoreCase("true"))
			{
				isLocal = true;
			}
			else
			{
				// if we reach here something not valid is input to the <local> attribute,
				// I didn't think I should raise an error but rather set it to false by default.
				isLocal = false;
			}
		}
	}
	
	protected void setOracleStorageClause(String inputOracleStorageClause)
	{
		if(inputOracleStorageClause == null)
		{
			return;
		}
		else
		{
			oracleStorageClause = inputOracleStorageClause;
		}
	}
	
	protected void setMssqlAdditionalClause(String inputMssqlAdditionalClause)
	{
		if(inputMssqlAdditionalClause == null)
		{
			return;
		}
		else
		{
			// The flag, not the text, decides whether MSSQL clauses are emitted.
			mssqlAddtionalClasusSpecified = true;
			mssqlAdditionalClause = inputMssqlAdditionalClause;
		}
	}
	
	protected void setMssqlFillFactor(String inputMssqlFillFactor)
	{
		if(inputMssqlFillFactor == null)
		{
			return;
		}
		else
		{
			mssqlFillFactorSpecified = true;
			mssqlFillFactor = inputMssqlFillFactor;
		}
	}

	private void setColumns(String inputColumns)
	{
		if(inputColumns == null)
		{
			DdmlLogger.println("Error: Missing " + columnsS + " attribute in <" + indexS + "> tag.");
			valid = false;
		}
		else
		{
			// Tokens alternate name and order, separated by whitespace. For example, "COL_A ASC
			// COL_B DESC" gives two columns. An empty value yields no columns and no error.
			StringTokenizer st = new StringTokenizer(inputColumns);
			String columnName;
			String columnOrder;

			// Decompose the order of columns which is given in the attribute.
			while(st.hasMoreTokens())
			{
				// The column name comes first.
				columnName = st.nextToken();

				// Issue an error message if the column does not exist in the table.
				// An exception is made for the case of a stand alone index 
				//  - where the motherTable does not exist.
				if((this instanceof StandaloneIndex) == false && columnExists(columnName) == false)
				{
					DdmlLogger.println("Error: The column " + columnName + " of index " + name +
							" does not exist in the table.");
					valid = false;
					// Parsing stops at the first error, and columns already added are kept.
					return;
				}

				// Next, make sure that there are still tokens left. If not then issue an error message
				// because we expect a token to be there (the orderField).
				if(!st.hasMoreTokens())
				{
					DdmlLogger.println("Error: Reached the end of the " + columnsS + " attribute value while expecting: " +
							ascendingS + " or " + descendingS + ".");
					valid = false;
					return;
				}

				// Get the next token which is supposed to be the order of the index for columnName.
				columnOrder = st.nextToken();

				// Make sure that we got a valid ordering. If not then issue an error message.
				if(!columnOrder.equalsIgnoreCase(ascendingS) && !columnOrder.equalsIgnoreCase(descendingS))
				{
					DdmlLogger.println("Error: Encountered an invalid column order: " + columnOrder + ". Expected: " +
							ascendingS + " or " + descendingS + ".");
					valid = false;
					return;
				}

				// Add the column Name and order to the vector that contain this data.
				columns.add(new IndexColumn(columnName, columnOrder));
			}
		}
	}

	/**
	 * Responsible to parse and validate the additional column list of this covering index.
	 * @param inputAdditionalColumns Non-key column list of covering index.
	 */
	private void setAdditionalColumns(String inputAdditionalColumns)
	{
		if(inputAdditionalColumns != null)
		{	
			StringTokenizer st = new StringTokenizer(inputAdditionalColumns);
			String columnName;

			Vector<String> indexColumns = getColumns();
			
			// Decompose additional column list.
			while(st.hasMoreTokens())
			{
				columnName = st.nextToken();

				// Validate column name
				if((this instanceof StandaloneIndex) == false && columnExists(columnName) == false)
				{
					DdmlLogger.println("Error: The additional column " + columnName + " of index " + name +
							" does not exist in the table.");
					valid = false;
					return;
				}
				else if(indexColumns.contains(columnName)) {
					// A column may not be both a key column and an included column. The comparison
					// is case-sensitive.
					DdmlLogger.println("Error: The additional column " + columnName + " of index " + name
							+ " cannot be used simultaneously as both key and non-key column.");
					valid = false;
					return;
				}

				additionalColumns.add(columnName);
			}
		}
	}

	private boolean columnExists(String inputColumnName)
	{
		// The match is exact and case-sensitive.
		for(int currentColumn = 0; currentColumn < motherTable.getColumnsNumber(); currentColumn++)
		{
			if(motherTable.getColumn(currentColumn).getName().equals(inputColumnName))
				return true;
		}

		return false;
	}

	//----------------------------------------------------------------------------------------------
	// Getters and other useful methods
	//----------------------------------------------------------------------------------------------

	/**
	 * Get the name of the index.
	 * @return The name of the index.
	 */
	public String getName()
	{
		return name;
	}

	public String getMaxVersion()
	{
		return maxVersion;
	}
	
	public void setProduct(String product)
	{
		productCode = product;
	}
	
	public String getProduct()
	{
		return productCode;
	}
	
	/**
	 * Get all the columns of this index.
	 * @return All columns of this index.
	 */
	public Vector<String> getColumns() {
		// This returns a new list of names, so changes to it do not affect the index.
		Vector<String> result = new Vector<String>();
		String s;
		for (int counter = 0; counter < columns.size(); counter++)
		{
			s = (columns.get(counter)).getName();
			result.add(s);
		}	
		return result;
	}
	
	public Vector<String> getAdditionalColumns() {
		// This returns the field itself; changes made through it alter the index and its INCLUDE
		// clause.
		return additionalColumns;
	}

	/**
	 * Is the index unique?
	 * @return true if the index is unique, false otherwise.
	 */
	public boolean isUnique()
	{
		return unique;
	}

	protected String getDBMSSpecificUniqueness(String dbms, String pVersion)
	{
		if(unique) {
		  return " UNIQUE";
		}else{
			return "";
		}
	}

	protected String getDBMSSpecificFirstClustered(String dbms, String pVersion)
	{
		// MSSQL always states the clustering explicitly, even when it is non-clustered.
		if (dbms.equalsIgnoreCase("mssql"))
		{
			if(clustered) {
				return " CLUSTERED";
			}
			else {
				return " NONCLUSTERED";
			}
		}
		return "";
	}

	protected String getDBMSSpecificSecondClustered(String dbms, String pVersion)
	{
		// In UDB the "CLUSTER" keyword is used and not "CLUSTERED".
		if(clustered && dbms.equalsIgnoreCase("udb")) {
		  // On UDB the keyword follows the column list, not CREATE.
		  return " CLUSTER";
		}
		
		return "";
	}

	/**
	 * Construct and return the ALTER TABLE statement that makes the index primary using a constraint.
	 * 
	 * For Oracle versions before 9 the index attributes (pctfree, pctused, initrans, maxtrans,
	 * tablespace, compress and storage clause) are written after "USING INDEX"; for later
	 * versions the constraint refers to the index by name with "USING INDEX <index name>".
	 * For MSSQL the tablespace clause is appended.
	 */
	protected String getDBMSSpecificPrimary(String dbms, String pVersion, String tableName, String indexName)
	{
		// We produce a constraint only if an index is defined as primary.
		if(primary == false) {
			return "";
		}

		String tableNameToCreate = null;
		
		// A null tableName also arrives from getDBMSSpecificDDL when no CREATE INDEX was written,
		// so the table is resolved here instead. On MSSQL a StatisticsTableIndex that is not an
		// StsTableIndex gets the constraint on the partition name, not the mother table name.
		if(tableName == null)
		{
			if(this instanceof StandaloneIndex) {
				tableNameToCreate = motherTableName;
			}
			else {
				tableNameToCreate = motherTable.getName();
			}
			
			if(dbms.equalsIgnoreCase("mssql") && (!(this instanceof StsTableIndex))
					 && (this instanceof StatisticsTableIndex))
			{
				tableNameToCreate = ((StatisticsTable)motherTable).getPartitionName();
			}
		}
		else
		{
			tableNameToCreate = tableName;
		}
		
		StringBuffer alterTableStrBuf = new StringBuffer();
		
		// Create the alter table statement (=constraint creation).
		alterTableStrBuf.append("ALTER TABLE " + tableNameToCreate + " ADD CONSTRAINT " + indexName + " PRIMARY KEY" + 
				getDBMSSpecificFirstClustered(dbms, m_version) + " (");

		for(int currentColumn = 0; currentColumn < columns.size(); currentColumn++)
		{
			if (currentColumn > 0)
				alterTableStrBuf.append(",");

			alterTableStrBuf.append(columns.elementAt(currentColumn).getName());
		}

		// Close the ALTER TABLE statement writing a ")" token. At this stage
		// the sql alter table statement should be ready to be executed.
		alterTableStrBuf.append(")");

		if(dbms.equalsIgnoreCase("oracle"))
		{
			MultiLevelVersion version9 = null;
			MultiLevelVersion currentVersion = null;
			try
			{
				version9 = new MultiLevelVersion("9");
				if(m_version != null)
				{
					currentVersion = new MultiLevelVersion(m_version);
				}
			}
			catch (InvalidVersionException e)
			{
				e.printStackTrace();
				// Returns null on an unparsable version, not "", so callers can tell a failure
				// apart from "nothing to generate".
				return null;
			}
			
			// Before Oracle 9 no CREATE INDEX was written for a primary index, so its storage
			// attributes go here. Tablespace is passed a null size class, so only infra indexes or
			// an explicit tablespace-size attribute yield a TABLESPACE clause.
			if(m_version != null && currentVersion != null && currentVersion.compareTo(version9) < 0)
			{
				// Append the " USING INDEX" statement to the generated ALTER TABLE statement.
				alterTableStrBuf.append(" USING INDEX");

				alterTableStrBuf.append(getDBMSSpecificPctfree(dbms, m_version));
				alterTableStrBuf.append(getDBMSSpecificPctused(dbms, m_version));
				alterTableStrBuf.append(getDBMSSpecificInitrans(dbms, m_version));
				alterTableStrBuf.append(getDBMSSpecificMaxtrans(dbms, m_version));
				alterTableStrBuf.append(getDBMSSpecificTablespace(dbms, m_version, null));
				alterTableStrBuf.append(getDBMSSpecificCompress(dbms, m_version));
				alterTableStrBuf.append(getDBMSSpecificOracleStorageClause(dbms, m_version));
			}
			// Oracle 9 and up
			else
			{
				// Append the " USING INDEX <index name> to the generated ALTER TABLE statement.
				alterTableStrBuf.append(" USING INDEX " + indexName);
			}
		}
		if(dbms.equalsIgnoreCase("mssql"))
		{
			alterTableStrBuf.append(getDBMSSpecificTablespace(dbms, m_version, null));
		}
		
		return alterTableStrBuf.toString();
		
	}

	/**
	 * On MSSQL pctfree is written as the fill factor. For example, pctfree 10 gives " FILLFACTOR =
	 * 10".
	 */
	public String getDBMSSpecificPctfree(String dbms, String pVersion)
	{
		// Currently we print the pctfree for udb and oracle only if
		// pctfree was requested for the index.
		if((dbms.equalsIgnoreCase("oracle") || dbms.equalsIgnoreCase("udb")) && pctfreeSpecified)
			return " PCTFREE " + pctfree;
		else if(dbms.equalsIgnoreCase("mssql") && pctfreeSpecified)
			return " FILLFACTOR = " + pctfree;
		else
			return "";
	}

	public String getDBMSSpecificPctused(String dbms, String pVersion)
	{
		// NOTE: Currently pctused clause is not support by udb.
		//
		// We print for oracle only if pctused was requested for the index.
		if(dbms.equalsIgnoreCase("oracle") && pctusedSpecified)
			return " PCTUSED " + pctused;
		else
			return "";
	}

	public String getDBMSSpecificInitrans(String dbms, String pVersion)
	{
		// NOTE: Currently initrans clause is not support by udb.
		//
		// We print for oracle only if initrans was requested for the index.
		if(dbms.equalsIgnoreCase("oracle") && initransSpecified)
			return " INITRANS " + initrans;
		else
			return "";
	}

	public String getDBMSSpecificMaxtrans(String dbms, String pVersion)
	{
		// NOTE: Currently maxtrans clause is not support by udb.
		//
		// We print for oracle only if maxtrans was requested for the index.
		if(dbms.equalsIgnoreCase("oracle") && maxtransSpecified)
			return " MAXTRANS " + maxtrans;
		else
			return "";
	}

	/**
	 * Generates the compress clause part in the index creation statement.
	 * A positive compress value produces "COMPRESS n", "compress auto" produces a plain "COMPRESS".
	 * 
	 * @param dbms the dbms
	 * @param pVersion the dbms version
	 * @return  the compress clause part in the index creation statement.
	 */
	public String getDBMSSpecificCompress(String dbms, String pVersion)
	{
		// NOTE: Currently compress clause is not support by udb.
		//
		// We print for oracle only if compress was requested for the index.
		if(dbms.equalsIgnoreCase("oracle") && compress > AUTO_COMPRESS) {
			// For example, compress 3 gives " COMPRESS 3", AUTO gives " COMPRESS", and -1 gives
			// nothing.
			return " COMPRESS " + compress;
		}
		else if (dbms.equalsIgnoreCase("oracle") && compress == AUTO_COMPRESS) {
		  return " COMPRESS";
		}
		else {
			return "";
		}
	}
	
	/**
	 * Generates the tablespace clause in the index creation ststement (Oracle only).
	 * Indexes of the infra product ("IN") always use the infra tablespace; otherwise the
	 * tablespace is taken from the tablespace-size attribute if given, or from tbsSize.
	 * @param dbms the dbms
	 * @param pVersion the dbms version
	 * @param tbsSize optional parameter containing the index target tablespace size class
	 * @return the tablespace clause in the index creation ststement.
	 */
	public String getDBMSSpecificTablespace(String dbms, String pVersion, String tbsSize)
	{
		if(dbms.equalsIgnoreCase("oracle"))
		{
	        // Infra product indexes, identified by their own product code or their mother table's,
	        // ignore the caller's size class.
	        if (productCode != null && productCode.equals("IN") || motherTable != null && motherTable.getProduct().equals("IN"))
			{
        	    tbsSize = "infra";
			}
			else
			{
				// If the caller passes no size class and the index is not infra, the clause is
				// left out, even when the XML gave a tablespace-size.
				if(tbsSize == null)
				{
					return "";
				}
			}
			
			// An explicit tablespace-size attribute wins over both the argument and the infra
			// override.
			if(!tbsAttribute)
			{
				return " TABLESPACE " + getTablespace(tbsSize);
			}
			
			else
			{
				return " TABLESPACE " + m_tablespace;
			}
        }
		else
		{
			return "";
		}
	}
	
	public String getDBMSSpecificOracleStorageClause(String dbms, String pVersion)
	{
		if(oracleStorageClause == null)
		{
			return "";
		}
		else
		{
			if(dbms.equalsIgnoreCase("oracle"))
			{
				return " STORAGE (" + oracleStorageClause + ")";
			}
			else
			{
				return "";
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------
	// Create Entity
	//----------------------------------------------------------------------------------------------

	  /**
	   * Return a string that corresponds to the SQL Create statement of the current index. The SQL must
	   * be dbms specific meaning that the returned string must be according to the dbms type passed in
	   * as an argument.
	   *
	   * @param dbms	The dbms type: Oracle, UDB...
	   * @param pVersion	The dbms (Oracle, UDB...) version.
	   * @param delimiter
	   * @param indentation
	   * @param inScript
	   * @param tableName The name of the table to which this index belongs (usually the table that it
	   * 		is defined in, but not always - for example when it is an STS index). If the tableName
	   * 		argument is null then the name of the mother table is used.
	   * @param externalTable true if this index is built over an external table, false otherwise
	   * @param checkIfExists whether on MSSQL the index is created only if it does not exist yet
	   * @return	In the form of a string the Create statement of the current index.
	   */
	public String getDBMSSpecificDDL(String dbms, String pVersion, String delimiter,
							String indentation, boolean inScript, 
							String tableName, boolean externalTable, String installationType, String tbsSize,
							boolean checkIfExists)
	{
		return getDBMSSpecificDDL(dbms, pVersion, delimiter, indentation, inScript, 
				tableName, externalTable, installationType, tbsSize, null, checkIfExists);
	}
	
		  /**
		   * Return a string that corresponds to the SQL Create statement of the current index. The SQL must
		   * be dbms specific meaning that the returned string must be according to the dbms type passed in
		   * as an argument.
		   *
		   * @param dbms	The dbms type: Oracle, UDB...
		   * @param pVersion	The dbms (Oracle, UDB...) version.
		   * @param delimiter
		   * @param indentation
		   * @param inScript
		   * @param tableName The name of the table to which this index belongs (usually the table that it
		   * 		is defined in, but not always - for example when it is an STS index). If the tableName
		   * 		argument is null then the name of the mother table is used.
		   * @param externalTable true if this index is built over an external table, false otherwise
		   * @param event
		   * @param checkIfExists whether on MSSQL the index is created only if it does not exist yet
		   * @return	In the form of a string the Create statement of the current index.
		   */
		public String getDBMSSpecificDDL(String dbms, String pVersion, String delimiter,
								String indentation, boolean inScript, 
								String tableName, boolean externalTable, String installationType, String tbsSize,
								String event, boolean checkIfExists)
		{
			// Skip indexes that do not belong to this table scope, dbms or installation type.
			if (!checkIndexScope()){
				return "";
			}
			// Indexes restricted to another dbms or installation type produce an empty string, not
			// null.
			if (m_dbmsTag != null && !m_dbmsTag.equalsIgnoreCase(dbms) )
			{
				return "";
			}			
			if (m_installationType != null && !m_installationType.equalsIgnoreCase(installationType))
			{
				return "";
			}
			
			StringBuffer createIndexStrBuf = new StringBuffer();
			
			String tableNameToCreate = null;
			String indexName = null;
			boolean createIndexRequired = true;

			// If the index version's range does not contain the current version,
			// no DDL is printed for it.
			MultiLevelVersion currentVersion = null;
			MultiLevelVersion version9 = null;
			// With m_version null no range check is done and the index is always generated. With a
			// min version only, versions below it are skipped. With both min and max, the current
			// version must pass isBetween.
			try
			{
				version9 = new MultiLevelVersion("9");
				if (m_version != null)
				{
					currentVersion = new MultiLevelVersion(m_version);
					if(this.getVersion() != null)
					{
						MultiLevelVersion minDdlVersion = new MultiLevelVersion(this.getVersion());
						if(this.getMaxVersion() != null)
						{
							MultiLevelVersion maxDdlVersion = new MultiLevelVersion(this.getMaxVersion());
							boolean res = currentVersion.isBetween(minDdlVersion, maxDdlVersion);
							if(res == false)
							{
								return "";
							}
						}
						else
						{
							if(currentVersion.compareTo(minDdlVersion) < 0)
							{
								return "";
							}
						}
					}
					
				}
			}
			catch (InvalidVersionException e)
			{
				e.printStackTrace();
				// Returns null on an unparsable version; callers must not append it blindly.
				return null;
			}
			
			// On MSSQL, and on Oracle before version 9, a primary index is created
			// only through its primary key constraint.
			if(primary == true && (dbms.equalsIgnoreCase("mssql") ||
					(dbms.equalsIgnoreCase("oracle") && m_version != null && currentVersion != null && currentVersion.compareTo(version9) < 0)))
			{
				// Keep this condition the same as the pre-9 test in getDBMSSpecificPrimary. When
				// no CREATE INDEX is written here, that method puts the index attributes after
				// USING INDEX. Otherwise it refers to the index created here by name. When
				// m_version is null, Oracle takes the 9-and-up path in both places.
				createIndexRequired = false;
			}

			if(createIndexRequired)
			{
				// In this case an index will be actually created.
				if(tableName == null)
				{
					if(this instanceof StandaloneIndex) {
						tableNameToCreate = motherTableName;
					} else {
						tableNameToCreate = motherTable.getName();
					}

					// Both halves need MSSQL and a StatisticsTableIndex. Together they hold
					// whenever event is anything but "UPGRADE", and then the plain mother table
					// name is used.
					if((event == null && (dbms.equalsIgnoreCase("mssql") && (this instanceof StatisticsTableIndex)))
							|| (event != null && event.equals("UPGRADE") == false && (dbms.equalsIgnoreCase("mssql") && (this instanceof StatisticsTableIndex))))
					{
						tableNameToCreate = motherTable.getName();
					}
					
					indexName = this.getName();
				}
				else
				{
					// When tableName isn't null we assume that index is a sts index.
					tableNameToCreate = tableName;

					// In order to reduce the length of sts index name we calculate its hashcode.
					if (dbms.equalsIgnoreCase("oracle"))
					{
						// Oracle STS index names are built from hashes to keep them short. The
						// result is "T", the absolute hash of the table name, "_", and the
						// absolute hash of the index name. For example, hashes of -1234 and 5678
						// give "T1234_5678". Each number has at most ten digits. The name depends
						// on both the target table and the index, so the same definition used on
						// several STS tables gets a different name on each.
						indexName = "T" + (Math.abs(tableNameToCreate.hashCode())) + "_" + (Math.abs(this.getName().hashCode()));
					}
					else
					{
						indexName = this.getName();
					}
				}

				// During an MSSQL upgrade of a StatisticsTable index, the CREATE text is wrapped
				// in the Tables prefix. It is closed by getAlterIndexPLSQLpostfixString further
				// down. Keep the two branches' conditions identical, or the generated batch is
				// left open.
				if(event != null && event.equals("UPGRADE") && dbms.equalsIgnoreCase("mssql") && motherTable instanceof StatisticsTable)
				{
					String prefix = "CREATE" +  getDBMSSpecificUniqueness(dbms, m_version) +
							getDBMSSpecificFirstClustered(dbms, m_version) + " INDEX " + indexName + " ON ";
					
					createIndexStrBuf.append(Tables.getAlterPLSQLprefixString(prefix) + "' (" + delimiter);
				}
				else if((dbms.equalsIgnoreCase("mssql") && checkIfExists)) {
				  // This guard matches on both the index name and the table name, so an index of
				  // the same name on another table does not suppress creation.
				  createIndexStrBuf.append("IF NOT EXISTS(SELECT * FROM sys.indexes i join sys.tables t\n" +
		  			" \t\tON i.object_id = t.object_id\n" +
		  			"\t\tWHERE i.name = '" + indexName + "'\n and t.name = '" + tableNameToCreate + "')\n");
		  		  createIndexStrBuf.append(" CREATE"
		  													+  getDBMSSpecificUniqueness(dbms, m_version) +
		  													getDBMSSpecificFirstClustered(dbms, m_version) + " INDEX " + indexName +
		  													" ON " + tableNameToCreate +
		  													" (" + delimiter);
				}
				else if((dbms.equalsIgnoreCase("mssql") && !checkIfExists))
				{
					createIndexStrBuf.append("CREATE" +  getDBMSSpecificUniqueness(dbms, m_version) +
							getDBMSSpecificFirstClustered(dbms, m_version) + " INDEX " + indexName +
							" ON " + tableNameToCreate + " (" + delimiter);
				}
				else {
				  createIndexStrBuf.append("CREATE" +  getDBMSSpecificUniqueness(dbms, m_version) +
					  													getDBMSSpecificFirstClustered(dbms, m_version) + " INDEX " + indexName +
					  													" ON " + tableNameToCreate + " (" + delimiter);
				}


				for(int currentColumn = 0; currentColumn < columns.size(); currentColumn++)
				{
					if (currentColumn > 0)
					{
						createIndexStrBuf.append(",");
						createIndexStrBuf.append(delimiter);
					}
					createIndexStrBuf.append(indentation);

					createIndexStrBuf.append(columns.elementAt(currentColumn).getDBMSSpecificDDL(dbms,
							m_version));
				}

				// Close the index creation statement writing a ")" token.
				createIndexStrBuf.append(")");

				createIndexStrBuf.append(appendAdditionalColumns2CreateIndexCmd(dbms, m_version, delimiter, indentation));
				
				// Clustred and non clustered must appear at the end of the create index command for udb.
				createIndexStrBuf.append(getDBMSSpecificSecondClustered(dbms, m_version));

				//MS SQL
				if((pctfreeSpecified == true || mssqlAddtionalClasusSpecified == true) && dbms.equals("mssql"))
				{
					createIndexStrBuf.append(" WITH ");
				}
				
				//Oracle, UDB and MSSQL
				createIndexStrBuf.append(getDBMSSpecificPctfree(dbms, m_version));
				
				//MS SQL additional clause
				if(dbms.equals("mssql") && mssqlAddtionalClasusSpecified == true)
				{
					if(pctfreeSpecified == true)
					{
						createIndexStrBuf.append(" , ");
					}
					createIndexStrBuf.append(mssqlAdditionalClause + " ");
				}
				//Oracle
				createIndexStrBuf.append(getDBMSSpecificPctused(dbms, m_version));
				createIndexStrBuf.append(getDBMSSpecificInitrans(dbms, m_version));
				createIndexStrBuf.append(getDBMSSpecificMaxtrans(dbms, m_version));
				createIndexStrBuf.append(getDBMSSpecificTablespace(dbms, m_version, tbsSize));
				createIndexStrBuf.append(getDBMSSpecificCompress(dbms, m_version));
				createIndexStrBuf.append(getDBMSSpecificOracleStorageClause(dbms, m_version));
	
				// A partitioned Oracle statistics index is always LOCAL, whatever its local
				// attribute says. Any other index is LOCAL only if local="true". Neither case
				// applies to external tables or when partitioning is disabled.
				if(dbms.equalsIgnoreCase("oracle") && this instanceof StatisticsTableIndex) {
				  if(DdmlFileReader.partitionEnabled && !externalTable) {
				    createIndexStrBuf.append(" LOCAL");
				  }
				}
				else{
				  if(isLocal && DdmlFileReader.partitionEnabled && !externalTable) {
					  createIndexStrBuf.append(" LOCAL");
				  }
				}
	
				// At the end of the create index statement we must also put the end of statement indicator.
				if (inScript)
				{
					// This check is the negation of the upgrade-wrapper condition. In the wrapped
					// case the terminator is written after the postfix instead, so it is not
					// duplicated inside the wrapper.
					if(event == null || !event.equals("UPGRADE") || !dbms.equalsIgnoreCase("mssql") || (!(motherTable instanceof StatisticsTable)))
					{
						createIndexStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, m_version));
					}
				}
			}

			// Add the primary key constraint.
			if(primary)
			{
				// Separate the constraint from the preceding CREATE INDEX statement.
				if(createIndexRequired)
				{
					createIndexStrBuf.append(delimiter);
				}

				// Append the constraint definition.
				String primaryDDL = getDBMSSpecificPrimary(dbms, m_version, tableNameToCreate, this.getName());
				// On Oracle 9 and up the constraint must use the index created above, whose name
				// may be hashed.
				if(primaryDDL != null && createIndexRequired && dbms.equalsIgnoreCase("oracle") && !this.getName().equals(indexName))
				{
					primaryDDL = primaryDDL.substring(0, primaryDDL.length() - this.getName().length()) + indexName;
				}
				createIndexStrBuf.append(primaryDDL);
				
				// In the constraint form each comma-separated item of the additional clause is an
				// option name, and " = ON" is appended to it. For example, fill factor "80" with
				// clause "PAD_INDEX,ALLOW_ROW_LOCKS" gives " WITH (FILLFACTOR = 80  , PAD_INDEX =
				// ON , ALLOW_ROW_LOCKS = ON ) ". The CREATE INDEX form above writes the same
				// clause verbatim.
				if(dbms.equals("mssql"))
				{
					if(mssqlFillFactorSpecified)
					{
						createIndexStrBuf.append(" WITH (FILLFACTOR = ");
						createIndexStrBuf.append(mssqlFillFactor + " ");
						if(mssqlAddtionalClasusSpecified)
						{
							createIndexStrBuf.append(" , ");
							if(mssqlAdditionalClause.indexOf(",") == -1)
							{
								createIndexStrBuf.append(mssqlAdditionalClause + " = ON )");
							}
							else
							{
								String [] result = mssqlAdditionalClause.split(",");
							
								for (int i=0; i<result.length; i++)
								{
							
									if(i == result.length - 1)
									{
										createIndexStrBuf.append(result[i] + " = ON ) ");
									}
									else
									{
										createIndexStrBuf.append(result[i] + " = ON , ");
									}
								}
							}
						}
						else
						{
							createIndexStrBuf.append(") ");
						}
						
					}
					else if(mssqlAddtionalClasusSpecified)
					{
						createIndexStrBuf.append(" WITH ( ");
						if(mssqlAdditionalClause.indexOf(",") == -1)
						{
							createIndexStrBuf.append(mssqlAdditionalClause + " = ON )");
						}
						else
						{
							String [] result = mssqlAdditionalClause.split(",");
						
							for (int i=0; i<result.length; i++)
							{
						
								if(i == result.length - 1)
								{
									createIndexStrBuf.append(result[i] + " = ON ) ");
								}
								else
								{
									createIndexStrBuf.append(result[i] + " = ON , ");
								}
							}
						}
						
					}
				}

				// The constraint is a separate statement and needs its own end of statement indicator.
				if(inScript)
					createIndexStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, m_version));
			}
			
			if(createIndexRequired && event != null && event.equals("UPGRADE") && dbms.equalsIgnoreCase("mssql") && motherTable instanceof StatisticsTable)
			{
				// This closes the wrapper opened when the CREATE text was built. It runs only
				// when that CREATE text was built.
				createIndexStrBuf.append(getAlterIndexPLSQLpostfixString(tableNameToCreate, indexName));
				// Add the end of statement indicator if needed
				if(inScript) {
					createIndexStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, m_version) + delimiter);
				}
			}

			return createIndexStrBuf.toString();

		}// end getDBMSSpecificDDL


	/**
	 * Builds the tail of an MSSQL batch. It first closes a quoted literal, so it must follow text
	 * that opened one after Tables.getAlterPLSQLprefixString. For every table whose name matches
	 * the pattern and that does not yet have an index of this name, the batch runs the generated
	 * statement through the objects_cs cursor and then commits.
	 */
	public static String getAlterIndexPLSQLpostfixString(String motherTableName, String indexName)
	{
		String summaryLevel = "";
		
		// Names ending in "_S" or "_B" match with a plain "<name>%" pattern. Any other name also
		// has its last two characters repeated after the wildcard. For example, "TAB_XY" gives
		// "TAB_XY%XY". The name must have at least two characters, or substring throws.
		if(!motherTableName.endsWith("_S") && !motherTableName.endsWith("_B"))
		{
			summaryLevel = motherTableName.substring(motherTableName.length() - 2);
		}
		
		String str = " ' as alter_statement\n" +
				"from sys.tables tab\n" +
				"where name like '" + motherTableName + "%"+ summaryLevel +"'\n" +
				"and not exists (select 1 from sys.indexes ind , sys.objects obj\n" +
				"where ind.object_id = obj.object_id and ind.name = '" + indexName + "' and obj.name like tab.name)" +
				"\n\n" +
				"open objects_cs\n" +
				"fetch objects_cs into @l_SQL\n" +
				"while (@@FETCH_STATUS = 0) begin\n" +
				"exec (@l_SQL)\n" +
				"fetch objects_cs into @l_SQL\n" +
				"end\n" +
				"close objects_cs\n" +
				"deallocate objects_cs\n" +
				"commit\n";		
		return str;
	}

	/**
	 * Indexes on STS tables are generated only for scope STS_ONLY or BOTH. Indexes on statistics
	 * or environment tables are generated only for SUMMARY_ONLY or BOTH. Any other mother table,
	 * including null, always passes. The STS classes are tested first.
	 */
	protected boolean checkIndexScope() {
		if((motherTable instanceof StsTable) ||
			(motherTable instanceof StsEnvironmentTable)){
			if(indexScope.equals(STS_ONLY_INDEX)
					|| indexScope.equals(BOTH_INDEX)){
				return true;
			}else{
				return false;
			}
		}
		else if((motherTable instanceof StatisticsTable) ||
				(motherTable instanceof EnvironmentTable)){
			if(indexScope.equals(SUMMARY_ONLY_INDEX)
					|| indexScope.equals(BOTH_INDEX)){
				return true;
			}else{
				return false;
			}
			
		}
		return true;
	}
	
	/**
	 * Builds the INCLUDE clause of a covering index (UDB unique indexes and MSSQL non-clustered indexes).
	 * 
	 * @param dbms 
	 * @param pVersion
	 * @param delimiter
	 * @param indentation
	 * @return Additional columns create statement
	 */
	private String appendAdditionalColumns2CreateIndexCmd(String dbms, String pVersion, String delimiter,
			String indentation) {
		StringBuffer additionalColumnsCmd = new StringBuffer();

		if (dbms.equalsIgnoreCase("oracle")) 
			return "";

		if ((dbms.equalsIgnoreCase("udb") && unique && additionalColumns.size() > 0)
				||
				// Must!!!! be non-clustered index on MS-SQL
				(dbms.equalsIgnoreCase("mssql") && additionalColumns.size() > 0 && clustered == false))
		{
			// INCLUDE is written only for unique UDB indexes and non-clustered MSSQL indexes;
			// otherwise the extra columns are silently left out. For example, columns A and B with
			// delimiter "\n" and indentation "  " give "\nINCLUDE (\n  A,\n  B)".
			additionalColumnsCmd.append(delimiter);
			additionalColumnsCmd.append("INCLUDE (");
			additionalColumnsCmd.append(delimiter);

			for(int currentColumn = 0; currentColumn < additionalColumns.size(); currentColumn++)
			{
				if (currentColumn > 0)
				{
					additionalColumnsCmd.append(",");
					additionalColumnsCmd.append(delimiter);
				}
				additionalColumnsCmd.append(indentation);
				additionalColumnsCmd.append(additionalColumns.elementAt(currentColumn));
			}

			additionalColumnsCmd.append(")");
		}

		return additionalColumnsCmd.toString();
	}

	/**
	 * Return a string that corresponds to the SQL Drop statement of the current index.
	 * The SQL must be dbms specific meaning that the returned string must be according to
	 * the dbms type passed in as an argument.
	 *
	 * @param dbms	The dbms type: Oracle, UDB, MSSQL...
	 * @param pVersion	The dbms (Oracle, UDB, MSSQL...) version.
	 * @param delimiter
	 * @param indentation
	 * @param inScript
	 * @param installationType
	 * @param tableName 
	 */
	public String getDBMSSpecificDropDDL(String dbms, String pVersion, String delimiter,
									String indentation, boolean inScript,
									String installationType,
									String tableName)
	{
		if (m_dbmsTag != null && !m_dbmsTag.equalsIgnoreCase(dbms) )
		{
			return "";
		}
		
		if (m_installationType != null && !m_installationType.equalsIgnoreCase(installationType))
		{
			return "";
		}

		// The range check here uses the pVersion argument, while creation uses m_version.
		MultiLevelVersion currentVersion = null;
		try
		{
			if(pVersion != null)
			{
				currentVersion = new MultiLevelVersion(pVersion);
				if(this.getVersion() != null)
				{
					MultiLevelVersion minDdlVersion = new MultiLevelVersion(this.getVersion());
					if(this.getMaxVersion() != null)
					{
						MultiLevelVersion maxDdlVersion = new MultiLevelVersion(this.getMaxVersion());
						boolean res = currentVersion.isBetween(minDdlVersion, maxDdlVersion);
						if(res == false)
						{
							return "";
						}
					}
					else
					{
						if(currentVersion.compareTo(minDdlVersion) < 0)
						{
							return "";
						}
					}
				}
			}
		}
		catch (InvalidVersionException e)
		{
			e.printStackTrace();
			return null;
		}
		
		StringBuffer dropIndex = new StringBuffer();
			
		if(dbms.equalsIgnoreCase("mssql"))
		{
			String onTableName = null;
			if(tableName != null)
			{
				onTableName = tableName;
			}
			else
			{
				onTableName = motherTable.getName();
			}
			// Statistics tables on MSSQL are dropped through the Tables prefix and postfix
			// helpers, so the statement reaches every matching table.
			if(motherTable instanceof StatisticsTable)
			{
				if(primary)
				{
					String postFix = 	Tables.getAlterPLSQLpostfixStringNoPattern(onTableName);
					
					dropIndex.append(Tables.getAlterPLSQLprefixString("ALTER TABLE ") + "' DROP CONSTRAINT " + this.getName() + postFix);
				}
				else
				{
					dropIndex.append(Tables.getAlterPLSQLprefixString("DROP INDEX ") + "'." + this.getName() + Tables.getAlterPLSQLpostfixStringNoPattern(onTableName));
				}
				if (inScript)
				{
					dropIndex.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, pVersion));
					dropIndex.append(delimiter);
				}
			}
			else if(!(motherTable instanceof StatisticsTable))
			{
				if(primary == true)
				{
						dropIndex.append("ALTER TABLE "  + onTableName + " DROP CONSTRAINT " + this.getName());
				}
				else
				{
					dropIndex.append("DROP INDEX "  + onTableName + "." + this.getName());
				}
				
				if (inScript)
				{
					dropIndex.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, pVersion) + delimiter);
				}
			}
		}
		
		else if(dbms.equalsIgnoreCase("oracle"))
		{
			// If an index is declared as primary then when we drop that index
			// we need to also drop out of the corresponding table the constraint
			// that was defined for the index.
			if(primary)
			{
				String onTableName;
				if(tableName != null)
				{
					onTableName = tableName;
				}
				else
				{
					onTableName = motherTable.getName();
				}

				// The constraint is dropped first because it refers to the index by name. The
				// index itself is dropped in both cases.
				dropIndex.append("ALTER TABLE " + onTableName + " DROP CONSTRAINT ");
				dropIndex.append(this.getName());

				// If inScript then we need to finish the sql drop constraint statement
				if(inScript) {
					dropIndex.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, pVersion) + delimiter);
				}
			}

			dropIndex.append("DROP INDEX ");
			dropIndex.append(this.getName());
		
			if(inScript) {
				dropIndex.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, pVersion) + delimiter);
			}
		}

		// Construct and return the string.
		return dropIndex.toString();

	}// end getDBMSSpecificDropDDL
  
	private void setIsChangedName(String attributeValue) {
		if(attributeValue != null){
			// Unlike the other boolean setters, this one does not catch a conversion failure.
			isChangedName = BooleanUtil.convertBooleanStringToBoolean(attributeValue);
		}
	}

	private void setOldName(String pOldName) {
		if(pOldName == null){
			if(isChangedName){
				DdmlLogger.println("Must supply old-name attribute if you change index name");
				valid = false;
			}
		}else{
			oldName = pOldName;
		}
	}
	public boolean isChangedName() {
		return isChangedName;
	}

	public String getOldName() {
		return oldName;
	}
	
	/**
	   * Return a string that corresponds to the SQL upgrade statements of the current index.
	   *
	   * If there is no old index the index is simply created; otherwise, if the index was modified
	   * (or a rebuild is requested), the old index is dropped and this index is created.
	   *
	   * @param dbms	The dbms type: Oracle, UDB...
	   * @param pVersion	The dbms (Oracle, UDB...) version.
	   * @param usePartition	Whether or not to use the "partition by" clause.
	   * @param delimiter
	   * @param indentation
	   * @param inScript
	   * @param installationType
	   * @param oldIndex       Index entity of old version
	   * @param externalTable whether or not the index is for an external table
	   * @param tbsSize the tablespace size class of the index
	   * @param needRebuildIndices whether the index must be rebuilt even if unchanged
	   * @return	In the form of a string the upgrade statements of the current index.
	   */
	  public String getDBMSSpecificUpgradeDDL(String dbms, String pVersion, boolean usePartition,
												String delimiter,
												String indentation, boolean inScript, String installationType,
												Index oldIndex, boolean externalTable, String tbsSize, boolean needRebuildIndices)
	  {
		  if(!shouldBeAutomaticallyUpgraded())
		  {
			  return "";
		  }
		  
		  StringBuffer upgradeIndex = new StringBuffer("");
		  // A new index that was not upgraded yet is simply created.
		  if(oldIndex == null && isUpgraded() == false)
		  {
			  // A new index is created with event "UPGRADE", which switches the MSSQL
			  // statistics-table output to the wrapped form. When oldIndex is null but this index
			  // is already marked upgraded, nothing is returned.
			  return getDBMSSpecificDDL(dbms, pVersion, delimiter, indentation, inScript, null, false, installationType, tbsSize, "UPGRADE", false);
		  }
		  
		  // An existing index is recreated if it changed or a rebuild is requested.
		  if(oldIndex != null && (needRebuildIndices || isChangedInUpgrade(oldIndex, dbms)))
		  {
			  // Before we create the index we need first to drop it.
			  if(!oldIndex.isUpgraded())
			  {
				  // The drop is skipped when the old definition was already handled. For an index
				  // built by the table constructor, motherTableName is null, so the drop falls
				  // back to the old index's mother table.
				  upgradeIndex.append(oldIndex.getDBMSSpecificDropDDL(dbms, pVersion, delimiter, indentation, inScript, installationType, this.motherTableName));
			  }
			  
			  upgradeIndex.append(getDBMSSpecificDDL(dbms, pVersion, delimiter, indentation, inScript, null, false, installationType, tbsSize, "UPGRADE", false));
		  }

		  return upgradeIndex.toString();
	  }
	  
	  /**
	   * Checks if index's definition (i.e. new version of the definition) differs from the old
	   * definition of the same index.
	   * @param oldIndex The old definition of the index.
	   * @param dbms  String defining the underlying db system
	   * @return true if the current index differs from the old index.
	   */
	  public boolean isChangedInUpgrade(Index oldIndex, String dbms)
	  {
			// Any single difference forces a drop and recreate. Oracle-only and MSSQL-only
			// attributes are compared only for their own dbms. Defaults take part even when the
			// attribute was not specified.
			if (((motherTableName != null && !motherTableName.equals(oldIndex.motherTableName)) ||
			           (motherTableName == null && oldIndex.motherTableName != null)))
			{
				return true;
			}
			
			if ((name != null && !name.equals(oldIndex.name)) ||
				(name == null && oldIndex.name != null))
			{
				return true;
			}

			if (unique != oldIndex.unique)
			{
				return true;
			}

			if (primary != oldIndex.primary)
			{
				return true;
			}
			
			if(dbms.equalsIgnoreCase("oracle"))
			{
				if ((oracleStorageClause != null && !(oracleStorageClause.equals(oldIndex.oracleStorageClause))) ||
						(oracleStorageClause == null && oldIndex.oracleStorageClause != null))
				{
					return true;
				}
				
				if((m_tablespace != null && !(m_tablespace.equals(oldIndex.m_tablespace))) || 
				    	(m_tablespace==null && oldIndex.m_tablespace != null))
				{
						return true;
				}

				if((m_tbsSize != null && !(m_tbsSize.equals(oldIndex.m_tbsSize))) || 
					    	(m_tbsSize==null && oldIndex.m_tbsSize != null))
				{
						return true;
				}

				if(tbsAttribute != oldIndex.tbsAttribute)
				{
						return true;
				}
			}
			else if(dbms.equalsIgnoreCase("mssql"))
			{
				if(clustered != oldIndex.clustered)
				{
					return true;
				}

				if(this.mssqlAddtionalClasusSpecified != oldIndex.mssqlAddtionalClasusSpecified)
				{
					return true;
				}
				else
				{
					if((mssqlAdditionalClause != null && !(mssqlAdditionalClause.equals(oldIndex.mssqlAdditionalClause))) || 
					(mssqlAdditionalClause==null && oldIndex.mssqlAdditionalClause != null))
					{
						return true;
					}
				}

				if(this.mssqlFillFactorSpecified != oldIndex.mssqlFillFactorSpecified)
				{
					return true;
				}
				else
				{
					// The fill factor is compared as text, so "80" and "080" count as different.
					if((mssqlFillFactor != null && !(mssqlFillFactor.equals(oldIndex.mssqlFillFactor))) || 
					(mssqlFillFactor==null && oldIndex.mssqlFillFactor != null))
					{
						return true;
					}
				}
				
				// Order matters here too, and names compare case-sensitively.
				if(this.additionalColumns.equals(oldIndex.additionalColumns) == false) {
					return true;
				}
			}
			
			if(isLocal != oldIndex.isLocal)
			{
				return true;
			}
			
			if(pctfreeSpecified != oldIndex.pctfreeSpecified)
			{
				return true;
			}
			else
			{
				if(pctfree != oldIndex.pctfree)
				{
					return true;
				}
			}

			if(pctusedSpecified != oldIndex.pctusedSpecified)
			{
				return true;
			}
			else
			{
				if(pctused != oldIndex.pctused)
				{
					return true;
				}
			}

			if(initransSpecified != oldIndex.initransSpecified)
			{
				return true;
			}
			else
			{
				if(initrans != oldIndex.initrans)
				{
					return true;
				}
			}

			if(this.getVersion() != null)
			{
				if(!this.getVersion().equals(oldIndex.getVersion()))
				{
					return true;
				}
			}
			else if(oldIndex.getVersion() != null)
			{
				return true;
			}

			if(maxVersion != null)
			{
				if(!maxVersion.equals(oldIndex.maxVersion))
				{
					return true;
				}
			}
			else if(oldIndex.maxVersion != null)
			{
				return true;
			}
			
			if(maxtrans != oldIndex.maxtrans)
			{
				return true;
			}
			
			if(maxtransSpecified != oldIndex.maxtransSpecified)
			{
				return true;
			}
			
			// -1 (none), 0 (auto) and positive values are all distinct, so switching between "0"
			// and no attribute is not a change, but switching to "AUTO" is.
			if(compress != oldIndex.compress)
			{
				return true;
			}
			
			// Vector.equals compares position by position through IndexColumn.equals. Reordering
			// columns, or changing "ASC" to "asc", counts as a change.
			if(columns.equals(oldIndex.columns) == false) {
				return true;
			}

			return false;
	  }

	   /**
	   * Returns the table to which the index belongs.
	   *
	   * @return the mother table
	   */
	  public Table getMotherTable()
	  {
	    return motherTable;
	  }
	  
	  /**
	   * Returns whether the tablespace size was given in the XML.
	   * @return true iff the tablespace size attribute was specified.
	   */
	  public boolean getTbsAttribute()
	  {
	    return tbsAttribute;
	  }
	  
	  /**
	   * Sets whether the tablespace size was given in the XML.
	   *
	   * @param attribute
	   */
	  public void setTbsAttribute(boolean attribute)
	  {
		tbsAttribute = attribute;
	  }

	// -- Inner class to save an index column and its order.
	// ------------------------------------------------------------

	class IndexColumn
	{
		/** The name of the column. */
		private String m_name;

		/** The column's order. */
		String order;

		/**
		 * Constructor.
		 * @param iName The name of column.
		 * @param iOrder Its order in the index.
		 */
		public IndexColumn(String iName, String iOrder)
		{
			m_name = iName;
			order = iOrder;
		}

		/**
		 * Return the name of the column.
		 * @return The name of the column.
		 */
		public String getName()
		{
			return m_name;
		}

		/**
		 * Return the order of the index using DBMS specific syntax.
		 *
		 * @param dbms
		 * @param pVersion
		 * @return
		 */
		protected String getDBMSSpecificOrder(String dbms, String pVersion) {
		  
		  // if this is MSSQL and it's version is lower than 8 don't add order.
		  if(dbms.equalsIgnoreCase("mssql") && pVersion != null){
			  try {
				  MultiLevelVersion dbmsVersion = new MultiLevelVersion(pVersion);
				  // MSSQL below version 8 gets no ASC or DESC. An unparsable version prints a
				  // trace and falls through to writing the order.
				  if(dbmsVersion.compareTo(new MultiLevelVersion("8")) < 0){
					  return "";
				  }
			} catch (InvalidVersionException e) {
				e.printStackTrace();
			}
		  }
		  
		  // Any order other than ASC is written as DESC. setColumns admits only ASC or DESC.
		  if(order.equalsIgnoreCase("ASC")){
			  return " ASC";
		  }
		  else{
			  return " DESC";
		  }
		 }


		/**
		 * Return the column's DBMS specific DDL.
		 * @param dbms
		 * @param pVersion
		 * @return The DBMS specific DDL for the column.
		 */
		public String getDBMSSpecificDDL(String dbms, String pVersion)
		{
			return getName() + getDBMSSpecificOrder(dbms, pVersion);
		}

		/**
		 * Check if two Index Columns are equal meaning they both
		 * have the same name and same order.
		 * 
		 * @param o Object to check if equal to
		 * @return true iff they are equals, false otherwise.
		 */
		public boolean equals(Object o)
		{
			if(o instanceof IndexColumn)
			{
				// Order is compared case-sensitively. hashCode combines the same two fields, so
				// equal columns hash alike.
				if(this.m_name.equals(((IndexColumn)o).m_name) && this.order.equals(((IndexColumn)o).order))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}

		/**
		 * Returns the hash code of the current object.
		 * @return The hash code of the object.
		 */
		public int hashCode()
		{
			// Supply the hash code of the string that contains the name and order of the index.
			return (m_name + " " + order).hashCode();
		}
	}


	public boolean isUpgraded() {
		return isUpgraded;
	}

	/**
	 * A true flag suppresses both the plain create for a missing old index and the drop of this
	 * index when it is the old definition.
	 */
	public void setIsUpgraded(boolean flag) {
		isUpgraded = flag;
	}
}
