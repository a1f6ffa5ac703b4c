package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.util.BooleanUtil;
import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.ParametersLoader;
import com.sydalia.shared.ddml.tables.BaselineTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.StsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;

import java.util.List;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Element;

/**
 * Holds all the methods and utilities relating to Columns.
 */
public abstract class Column extends DatabaseEntity {
	protected Table motherTable;
	protected String source;
	protected String name;
	protected String nameWithoutShortcut;
	protected String dataType;
	protected Integer dataLength;
	protected String m_dataLengthUnits;
	protected int dataScale;
	protected boolean m_nullable;
	protected boolean m_notLogged;
	protected String defaultValue;
	protected String normalizedValue;
	protected String baselineValue;
	protected RE columnNameRegExp;
	protected String i3other;

	// If the flag is true the column should be load to the PW
	protected boolean loadToPw = true;
	
	protected String m_truncateMethod = null;
	
	// DDML Column constants.
	public static final String baselineValueS = "baseline-value";
	public static final String columnS = "column-definition";
	public static final String nameS = "name";
	public static final String dataTypeS = "data-type";
	public static final String dataLengthS = "data-length";
	public static final String dataScaleS = "data-scale";
	public static final String dataLengthUnitsS = "data-length-units";
	public static final String nullableS = "null";
	public static final String defaultValueS = "default";
	public static final String normalizedS = "normalized";
	public static final String createIndexS = "create-index";
	public static final String notLoggedS = "not-logged";

	public static final String i3otherS = "i3other";

	// Data types.
	public static final String integerS = "INTEGER";
	public static final String numberS = "NUMBER";
	public static final String identityS = "IDENTITY";
	public static final String decimalS = "DECIMAL";
	public static final String floatS = "FLOAT";
	public static final String booleanS = "BOOLEAN";
	public static final String charS = "CHAR";
	public static final String varcharS = "VARCHAR";
	public static final String clobS = "CLOB";
	public static final String blobS = "BLOB";
	public static final String uniqueIntegerS = "UNIQUE INTEGER";
	public static final String timestampS = "TIMESTAMP";
	public static final String varbinaryS = "VARBINARY";
	public static final String xmlS = "XML";
	public static final String NvarcharS = "NVARCHAR";
	public static final String longVarcharS = "LONG VARCHAR";

	// Constants used to validate Column's data.
	public static final String notApplicableS = "N/A";
	/**
	 * Matched after "^" plus the table shortcut. With shortcut AB, AB_LOAD_TIME passes and group 1
	 * captures LOAD_TIME. The suffix must be 2 to 25 characters long, so AB_X, lower-case letters,
	 * or a suffix of 26 or more characters are rejected.
	 */
	protected static final String columnNameSuffixRegExpS = "_([A-Z|0-9|_]{2,25})$";

	public static final String NULLS = "NULL";
	// Flag that tells if this column should be loaded to the PW or not, "true"
	// to load.
	public static final String loadToPwS = "load-to-pw";
	public static final String changeNameS = "change-name";
	protected boolean isChangedName = false;
	public static final String oldNameS = "old-name";
	private String m_oldName;
	public static final String shouldTruncatedS = "should-be-truncated";

	private static final String PLSQL_PREFIX = "begin tran\n"+
	"declare @l_SQL VarChar(1000)\n"+
	"declare objects_cs cursor for\n"+
	"select distinct\n";
	
	
	/**
	 * Constructor.
	 * 
	 * @param inputColumn
	 *                Input column to validate.
	 * @param inputMotherTable
	 *                Mother table of this column.
	 */
	public Column(Element inputColumn, Table inputMotherTable) {
		super(inputColumn);
		// Set before the regex and before validate(), since both read the mother table.
		this.motherTable = inputMotherTable;
		this.nameWithoutShortcut = null;
		this.nameValidity = false;
		this.dataType = null;
		this.dataLength = null;
		this.dataScale = 0;
		this.defaultValue = null;
		this.m_notLogged = false;
		this.m_dataLengthUnits = null;
		
		// The regex must be built before validate(), because setName reads it. When RE is off,
		// setName falls back to a fixed-length prefix instead.
		if (ParametersLoader.getInstance().shouldUseRE()) {
			try {
				this.columnNameRegExp = new RE("^"
						+ motherTable.getShortcut() + columnNameSuffixRegExpS);
			} catch (RESyntaxException e) {
				e.printStackTrace();
			}
		}
		// Runs inside the constructor, so subclass overrides called from validate see subclass
		// fields before the subclass's own initializers run.
		this.validate(inputColumn);
	}

	/**
	 * Empty constructor.
	 */
	public Column() {
		// No validation runs. motherTable and name stay null, and loadToPw keeps its default of
		// true.
		return;
	}

	/**
	 * Method that validates the Column's data.
	 * 
	 * @param column
	 *                Column to validate.
	 */
	protected void validate(Element column) {
		// Verify that the column is marked with the right tag.
		if (!column.getName().equalsIgnoreCase(columnS)) {
			DdmlLogger.println("Error: Encountered invalid tag: <"
					+ column.getName() + ">. Expected: <" + columnS + "> tag.");
			// Validation goes on after an error, so every problem in the element is logged in one
			// pass.
			this.valid = false;
		}

		// The setters below run in a fixed order. setName comes first so later messages can quote
		// the name. setNormalized precedes setCreateNormalizationColumnIndex, which reads
		// normalizedValue and name. setIsChangedName precedes setOldName, which reads
		// isChangedName.
		super.validateEntity(column);

		// Set and validate the column's name.
		this.setName(column.getAttributeValue(nameS));
		
		// Set and validate the column's normalized name.
		this.setNormalized(column.getAttributeValue(normalizedS), column);

		// Set and validate nullable.
		this.setNullable(column.getAttributeValue(nullableS));

		// Set and validate not Logged.
		this.setNotLogged(column.getAttributeValue(notLoggedS));

		// Set and validate data type and data length. This method is
		// implemented in the column's sub-classes.
		this.setDataTypeAndLength(column.getAttributeValue(dataTypeS), column
				.getAttributeValue(dataLengthS), column
				.getAttributeValue(dataScaleS));
		
		this.setDataLengthUnits(column
				.getAttributeValue(dataLengthUnitsS));

		// Set and validate i3 other flag.
		this.setI3other(column.getAttributeValue(i3otherS));

		// Set and validate the default value. This method is implemented
		// in the column's sub-classes.
		this.setDefault(column.getAttributeValue(defaultValueS));
		
		this.setTruncated(column.getAttributeValue(shouldTruncatedS));

		// Set and validate the baseline value.
		this.setBaselineValue(column.getAttributeValue(baselineValueS));

		// Set and validate column's source.
		this.setSource(column.getAttributeValue("source"));
		
		// Index on column that is used by normalized column
		this.setCreateNormalizationColumnIndex(column.getAttributeValue(createIndexS));
		
		//Set and validate if column is change his name
		this.setIsChangedName(column.getAttributeValue(changeNameS));
		
		//Set and validate the old name in case the column change her name
		this.setOldName(column.getAttributeValue(oldNameS));
		
		//Set if the column should load to PW
		this.setLoadToPW(column.getAttributeValue(loadToPwS));
		// Check that the column tag doesn't have any child.
		if (column.getChildren().size() > 0) {
			DdmlLogger.println("Error: <" + columnS
					+ "> tag should not have children.");
			this.valid = false;
		}

		// Check if an IDENTITY column exists in an ORACLE table
		String dbType = this.m_dbmsTag;
		// This check reads the raw data-type attribute rather than the value stored by
		// setDataTypeAndLength.
		if (dbType != null && dbType.equalsIgnoreCase("oracle")
				&& column.getAttributeValue(dataTypeS).equalsIgnoreCase(
						identityS)) {
			DdmlLogger.println("Error: Table " + motherTable.getName()
					+ " of dbms type 'Oracle' cannot have an identity column");
			this.valid = false;
		}
	}

	/**
	 * @param oldName
	 */
	private void setOldName(final String oldName) {
		// old-name is required only when change-name is true. Otherwise its absence is accepted
		// and m_oldName stays null.
		if (oldName == null) {
			if(isChangedName){
				DdmlLogger.println("Must supply old-name attribute if you change column name");
				this.valid = false;
			}
				return;
		}

		this.m_oldName = oldName;
	}

	/**
	 * @param attributeValue
	 */
	private void setIsChangedName(String attributeValue) {
		
		// When change-name is absent, isChangedName keeps its initial false.
		if(attributeValue != null){
			this.isChangedName = BooleanUtil
			.convertBooleanStringToBoolean(attributeValue);	
		}
	}

	/**
	 * Adds the valid attributes of this entity to the existing valid attribute
	 * list.
	 * 
	 * @return the updated valid attributes of this entity.
	 */
	protected List<String> getValidAttributesNames() {
		List<String> addValidAttribute = super.getValidAttributesNames();
		addValidAttribute.add(nameS);
		addValidAttribute.add(dataTypeS);
		addValidAttribute.add(dataLengthS);
		addValidAttribute.add(dataScaleS);
		addValidAttribute.add(nullableS);
		addValidAttribute.add(defaultValueS);
		addValidAttribute.add(baselineValueS);
		addValidAttribute.add("source");
		addValidAttribute.add(normalizedS);
		addValidAttribute.add(createIndexS);		
		addValidAttribute.add(i3otherS);
		addValidAttribute.add(changeNameS);		
		addValidAttribute.add(oldNameS);	
		addValidAttribute.add(loadToPwS);	
		addValidAttribute.add(shouldTruncatedS);


		// type and last-level are accepted only on statistics columns.
		if (this instanceof StatisticableColumn) {
			addValidAttribute.add("type");
			addValidAttribute.add("last-level");
		}

		return addValidAttribute;
	}

	/**
	 * Setter for the column's name. Verifies that the name is not null and
	 * respects the RegExp given in parameters
	 * 
	 * @param inputName
	 *                Name to set.
	 */
	private void setName(String inputName) {
		// Verify that the column is not null.
		if (inputName == null) {
			DdmlLogger
					.println("Error: Missing name attribute in <column-definition> tag.");
			this.valid = false;
			return;
		}

		this.name = inputName;
		
		// Limited validation skips the shortcut rule entirely.
		if (!motherTable.isLimitedValidation()) {
			if (ParametersLoader.getInstance().shouldUseRE()) {
				// Validate the column name.
				if (this.motherTable.getShortcut() != null
						&& !this.columnNameRegExp.match(this.name)) {
					DdmlLogger.println("Error: Column name " + this.name
							+ " is invalid.");
					this.valid = false;
					return;
				}
				// Keeps only the part after the shortcut, for example LOAD_TIME from AB_LOAD_TIME.
				this.nameWithoutShortcut = this.columnNameRegExp.getParen(1);
			} else {
				// Without regex support the first five characters are assumed to be the shortcut
				// and its underscore: ABCD_LOAD_TIME becomes LOAD_TIME. A name shorter than five
				// characters throws StringIndexOutOfBoundsException.
				this.nameWithoutShortcut = this.name.substring(5);
			}
		}

		// The regex is needed only once per column, so it is released here. Under limited
		// validation nameWithoutShortcut stays null, yet the name still counts as valid.
		this.columnNameRegExp = null;
		this.nameValidity = true;

	}

	/**
	 * Setter for the normalized column's name.., check if the column
	 * attribute is defined in the same table type as the mother table and the
	 * data type is integer with length 9.
	 * 
	 * @param inputNormalized
	 *                Normalized name to set.
	 */
	private void setNormalized(String inputNormalized, Element column) {
		if (inputNormalized == null) {
			normalizedValue = null;
			return;
		}

		// Compares the raw attribute text, so a data-length of "09" fails even though it equals 9.
		if (!column.getAttributeValue(Column.dataTypeS)
				.equalsIgnoreCase(Column.integerS)
				|| !column.getAttributeValue(Column.dataLengthS)
						.equalsIgnoreCase(Integer.toString(9))) {

			DdmlLogger
					.println("Error : Normalized attribute cann't be applied to column different than integer with length 9");
			this.valid = false;
		} else {
			// Only the first two characters are compared: table ST_FOO accepts ST_BAR_N but
			// rejects SX_BAR_N.
			if (!this.motherTable.getName().substring(0, 2)
					.equalsIgnoreCase(inputNormalized.substring(0, 2))) {
				DdmlLogger
						.println("Error: The normalized column attribute  isn't define in the same table type as the mother table");
				this.valid = false;
			} else {
				if (!column.getAttributeValue(Column.normalizedS)
						.endsWith("_N")) {
					DdmlLogger.println("Error : Normalized attribute name "
							+ column.getAttributeValue(Column.normalizedS)
							+ "  must  be applied to valid normalized table name");
					this.valid = false;
				} else {
					this.normalizedValue = inputNormalized;
				}
			}
		}
	}

	/**
	 * @param inputValue
	 */
	private void setCreateNormalizationColumnIndex(final String inputValue) {
		// No index is made unless the column is normalized and create-index is given.
		if(normalizedValue == null || inputValue == null){
			return;
		}
		
		// The mother table owns the collected index elements and creates the indexes from them
		// later.
		final Element idIndex = new Element("index-definition");
		// The index name is at most 28 characters of the attribute value plus the table name's
		// last two characters. For example, IDX_FOO on table AB_X_DY gives IDX_FOODY, and the
		// result never exceeds 30 characters.
		idIndex.setAttribute(
										"name",										
										inputValue.substring(0, Math.min(inputValue.length(), 28))+motherTable.getName().substring(motherTable.getName().length()-2));
		idIndex.setAttribute("unique", "FALSE");
		idIndex.setAttribute("primary", "FALSE");
		idIndex.setAttribute("clustered", "FALSE");
		idIndex.setAttribute("columns-order", name + " "
				+ "ASC");

		// Store the index element for the creation of the indexes.
		this.motherTable.indexElements.add(idIndex);
		
	}

	/**
	 * Setter for the baseline value. Set the baseline value according to the
	 * parameters.
	 * 
	 * @param inputValue
	 *                value to set.
	 */
	private void setBaselineValue(String inputValue) {
		if (inputValue == null) {
			this.baselineValue = null;
			return;
		}

		this.baselineValue = inputValue;

	}

	/**
	 * @return the baseline value.
	 */
	public String getBaselineValue() {
		return this.baselineValue;
	}

	/**
	 * @return the normalized value.
	 */
	public String getNormalizedValue() {
		return this.normalizedValue;
	}

	/**
	 * Setter for the column's nullable parameter.
	 * 
	 * @param inputNullable
	 *                value for nullable. Its format is "TRUE" or "FALSE"
	 */
	protected void setNullable(String inputNullable) {
		// null is mandatory. Missing or non-boolean text marks the column invalid and leaves
		// m_nullable false.
		if (inputNullable == null) {
			DdmlLogger.println("Error: Missing null attribute in <"
					+ columnS + "> tag of " + this.name + ".");
			this.valid = false;
			return;
		}

		try {
			this.m_nullable = BooleanUtil
					.convertBooleanStringToBoolean(inputNullable);
		} catch (IllegalArgumentException e) {
			DdmlLogger.println("Error: Encounter invalid null value: "
					+ inputNullable + ". Expected: TRUE or FALSE.");
			this.valid = false;
		}
	}
	/**
	 * Setter for the column's nullable parameter.
	 * 
	 * @param nullable
	 */
	public void setNullable(boolean nullable) {
		m_nullable = nullable;
	}

	/**
	 * Setter for the column's not-logged parameter.
	 * 
	 * @param inputNotLogged
	 *                value for not-logged. Its format is "TRUE" or "FALSE"
	 */
	protected void setNotLogged(String inputNotLogged) {	
	}
	
	/**
	 * Setter for the column's not-logged parameter.
	 * 
	 * @param notLogged
	 */
	protected void setNotLogged(boolean notLogged) {	
	}

	/**
	 * Setter for the column's data length units.
	 * 
	 * @param inputDataLengthUnits
	 */
	protected void setDataLengthUnits(String inputDataLengthUnits) {
	}

	/**
	 * Getter for the column's nullable parameter.
	 * 
	 * @return true if the column is nullable.
	 */
	public boolean isNullable() {
		return m_nullable;
	}

	/**
	 * Data type and data length must be set together since <data-type> tag has
	 * data-length attribute. Therefore, the validator for this input parameter
	 * is implemented in the sub classes of this class.
	 */
	protected void setDataTypeAndLength(String inputDataType,
			String inputDataLength, String inputDataScale) {
	}

	/**
	 * Setter for the i3 flag.
	 * 
	 * @param inputI3other
	 *                Value to set as the i3 flag.
	 */
	protected void setI3other(String inputI3other) {
		// A null input keeps any earlier value.
		if (inputI3other == null) {
			return;
		}
		this.i3other = inputI3other;
	}
	
	protected void setLoadToPW(String inputLoadToPW){
		// When load-to-pw is absent, the column is loaded.
		if (inputLoadToPW == null) {
			this.loadToPw = true;
		}else{
			this.loadToPw = BooleanUtil.convertBooleanStringToBoolean(inputLoadToPW);
		}
	}
	
	protected void setLoadToPW(boolean inputLoadToPW){
			this.loadToPw = inputLoadToPW;
	}

	public boolean shouldLoadToPw(){
		return this.loadToPw;
	}
	
	/**
	 * Getter for the i3 flag.
	 * 
	 * @return Returns value of i3 flag.
	 */
	public String getI3other() {
		return this.i3other;
	}

	/**
	 * Setter for the default value. This method must be implemented by the
	 * column's sub-classes.
	 * 
	 * @param inputDefault
	 *                Default value to set.
	 */
	public void setDefault(String inputDefault) {		
	}
	
	public void setTruncated(String inputTruncated){
		// Stored as given, so null means the attribute was absent.
		this.m_truncateMethod = inputTruncated;
	}
	
	public String getTruncated(){
		return this.m_truncateMethod;
	}

	/**
	 * @return Column name.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return Column name without shortcut.
	 */
	public String getNameWithoutShortcut() {
		return this.nameWithoutShortcut;
	}

	/**
	 * Setter for nameValidity flag.
	 * 
	 * @param inputValidity
	 *                Validity value to set.
	 */
	void setNameValidity(boolean inputValidity) {
		this.nameValidity = inputValidity;
	}

	/**
	 * Getter for nameValidity flag.
	 * 
	 * @return value flag.
	 */
	boolean getNameValidity() {
		return this.nameValidity;
	}

	/**
	 * Setter for the column's source (or function)
	 * 
	 * @param inputSource
	 *                Source attribute value.
	 */
	public void setSource(String inputSource) {
		// A null input keeps any earlier source instead of clearing it.
		if (inputSource != null) {
			this.source = inputSource;
		}
		return;
	}

	/**
	 * Getter for data length.
	 * 
	 * @return value of data length.
	 */
	public Integer getDataLength() {
		return this.dataLength;
	}

	/**
	 * Getter for data scale.
	 * 
	 * @return value of data scale.
	 */
	public int getDataScale() {
		return this.dataScale;
	}


	/**
	 * Getter for the default value.
	 * 
	 * @return default value of Column.
	 */
	public String getDefault() {
		return this.defaultValue;
	}

	/**
	 * Getter for the data type. Abstract method to be implemented in the
	 * Column's subclasses.
	 * 
	 * @return Database type of the column.
	 */
	public abstract String getDataType();

	/**
	 * Method that says if a column requires an explicit data length.
	 */
	public abstract boolean requiresDataLength();

	/**
	 * Method that returns only the DBMS specific data type.
	 * 
	 * @param dbmsName
	 *                ,dbmsVersion
	 * @return DBMS specific data type.
	 */
	public abstract String getDBMSSpecificOnlyDataType(String dbmsName,
			String dbmsVersion);

	/**
	 * Method that is implemented by the Column's children to return the
	 * correct data type definition for the given dbms.
	 * 
	 * @param dbmsName
	 *                Dbms to generate for.
	 * @param dbmsVersion
	 *                Database version.
	 * @return DBMS specific data type.
	 */
	public abstract String getDBMSSpecificDataType(String dbmsName,
			String dbmsVersion);

	/**
	 * Method to get the nullability of the column that is DBMS specific. On
	 * UDB a nullable column gets no explicit attribute.
	 * 
	 * @param dbms
	 *                Dbms to generate for.
	 * @param version
	 *                Version of the database.
	 * @return DBMS specific nullability.
	 */
	protected String getDBMSSpecificNullability(String dbms, String version) {
		// Each fragment starts with its own space because it is appended directly after the
		// default. On UDB a nullable column gets no clause at all, while NOT NULL is written on
		// every DBMS.
		if (m_nullable) {
			if (dbms.equalsIgnoreCase("udb")) {
				return "";
			} else {
				return " " + Column.NULLS;
			}
		}
		return " " + "NOT NULL";
	}

	/**
	 * Method to get the not-logged attribute of the column that is DBMS
	 * specific. Must be implemented by the dbms
	 * 
	 * @param dbms
	 *                dbms to generate for.
	 * @param version
	 *                Version of the dbms.
	 * @return dbms specific not logged attribute.
	 */
	protected String getDBMSSpecificNotLoggedAttr(String dbms, String version) {
		return "";
	}

	/**
	 * Getter for the column's source.
	 * 
	 * @return source name attribute.
	 */
	public String getSource() {
		return this.source;
	}

	/**
	 * Method that is implemented by the Column's children to return the
	 * correct data type defalt.
	 * 
	 * @param dbms
	 *                Dbms to generate for.
	 * @param version
	 *                Database version.
	 * @return DBMS specific default value.
	 */
	public abstract String getDBMSSpecificDefault(String dbms, String version);

	/**
	 * Getter for the column definition of a CREATE TABLE.
	 * 
	 * @param dbmsName
	 *                Name of the dbms for which to generate the DDL.
	 * @param version
	 *                DBMS version.
	 * @param storage
	 *                Installation type.
	 * @return DBMS specific column definition.
	 */
	public String getDBMSSpecificDDL(String dbmsName, String version, String storage) {
		// An empty string means the column belongs to another DBMS or installation type, so
		// callers must treat "" as no column.
		if (m_dbmsTag != null && !m_dbmsTag.equalsIgnoreCase(dbmsName)) {
			return "";
		}
		if (m_installationType != null && !m_installationType.equalsIgnoreCase(storage)) {
			return "";
		}
		
		// The order is name, type, default, nullability, not-logged. The upgrade ADD statements
		// reuse this exact text.
		return this.getName() + " "
				+ this.getDBMSSpecificDataType(dbmsName, version)
				+ this.getDBMSSpecificDefault(dbmsName, version)
				+ this.getDBMSSpecificNullability(dbmsName, version)
				+ this.getDBMSSpecificNotLoggedAttr(dbmsName, version);
	}

	/**
	 * Getter for the column's DROP STATEMENT.
	 * 
	 * @param dbmsName
	 *                Name of the dbms for which to generate the DROP STATEMENT
	 * @param version
	 *                DBMS version.
	 * @param delimiter
	 * @param indentationWhitespaces
	 * @param isScript
	 * @return DBMS specific column definition.
	 */
	public String getDBMSSpecificDropDDL(String dbmsName, String version,
			String delimiter, String indentationWhitespaces, boolean isScript,
			String storage) {
		return "";
	}

	/**
	 * Method to get a column's upgrade DDL.
	 * 
	 * @param dbmsName
	 *                Name of the dbms for which to generate the DROP STATEMENT.
	 * @param version
	 *                DBMS version.
	 * @param delimiter
	 * @param indentationWhitespaces
	 * @param isScript
	 * @param fullTableName 
	 * @return The upgrade DDL of a column.
	 */
	public String getDBMSSpecificDropDDLForUpgrade(String dbmsName,
			String version, String delimiter, String indentationWhitespaces,
			boolean isScript, String storage, String fullTableName) {
		
		// Returns empty for the statstics columns that should not been automatically upgraded
		if (!this.shouldBeAutomaticallyUpgraded()) {
			return "";
		}

		StringBuffer upgradeColumnsStrBuf = new StringBuffer();
		// Oracle drops by the caller's fully qualified name. Any DBMS other than Oracle or SQL
		// Server yields an empty string.
		if (dbmsName.equalsIgnoreCase("oracle")) {
			// Oracle handling.
			upgradeColumnsStrBuf.append("ALTER TABLE "
					+ fullTableName + " DROP COLUMN " + getName());

			if (isScript) {
				upgradeColumnsStrBuf.append(Table
						.getDBMSSpecificEndOfStatementIndicator(dbmsName,
								version));

				upgradeColumnsStrBuf.append(delimiter);
			}
			// mssql implemented in here.
		} else if (dbmsName.equalsIgnoreCase("mssql")) {

			// SQL Server will not drop a column while a default constraint is bound to it. So when
			// this column had a default, the cursor first drops the constraint and then the
			// column, in every matching table. Each row holds one string with both statements,
			// joined by "+\n ".
			if (this.motherTable instanceof StatisticsTable) {
			
				// Create PL/SQL if column has old constraint and should be
				// dropped.
				if (defaultValue != null) {

					// Start of PL/SQl Statement.
					upgradeColumnsStrBuf.append(PLSQL_PREFIX);

					//Drop old default constraint.
					upgradeColumnsStrBuf.append(getDropOldConstraint());

					//Adding the a new line.
					upgradeColumnsStrBuf.append("+\n ");
					
					//Drop the column in the tables that have a default constraint on it
					upgradeColumnsStrBuf
							.append(getDropColumnForExistOldDefaultConstraint());

					// Adding the postfix of PL/SQL
					upgradeColumnsStrBuf.append(getOldDefaultExistsPostfix());

					if (isScript) {
						upgradeColumnsStrBuf.append(Table
								.getDBMSSpecificEndOfStatementIndicator(
										dbmsName, version));

						upgradeColumnsStrBuf.append(delimiter);
					}
				}

				// Create "DROP COLUMN" statement as PL/SQl.
				upgradeColumnsStrBuf
						.append(Tables
								.getAlterPLSQLprefixStringWithTableAlias(
										"ALTER TABLE ")
								+ "' DROP COLUMN "
								+ getName()
								+ Tables
										.getAlterPLSQLpostfixStringForDropColumnMSSQL(
												this.motherTable.getName(), getName()));

				if (isScript) {
					upgradeColumnsStrBuf.append(Table
							.getDBMSSpecificEndOfStatementIndicator(dbmsName,
									version));

					upgradeColumnsStrBuf.append(delimiter);
				}
			} else if(!(this.motherTable instanceof StatisticsTable)){


				// Create PL/SQL if column has old constraint and should be
				// dropped.
				if (defaultValue != null) {

					//Drop old default constraint.
					upgradeColumnsStrBuf.append(getDropOldConstraintNotStatistic() );

					if (isScript) {
						upgradeColumnsStrBuf.append(Table
								.getDBMSSpecificEndOfStatementIndicator(
										dbmsName, version));

						upgradeColumnsStrBuf.append(delimiter);
					}
				}
				//Drop old column.
				upgradeColumnsStrBuf.append("ALTER TABLE "
						+ fullTableName + " DROP COLUMN " + getName());
				
				if (isScript) {
					upgradeColumnsStrBuf.append(Table
							.getDBMSSpecificEndOfStatementIndicator(dbmsName,
									version));

					upgradeColumnsStrBuf.append(delimiter);
				}
			}
		}
		return upgradeColumnsStrBuf.toString();
	}

	/**
	 * Returns the end of the PL/SQL cursor statement that runs over the
	 * default constraints of this column in all the mother table's tables of
	 * the same summary level (the last two characters of the table name,
	 * except for STS tables), skipping tables ending with _B.
	 */
	private String getOldDefaultExistsPostfix() {
		// For mother table X_DY the pattern is 'X_DY%DY'. For an STS table the suffix is empty,
		// giving 'X_DY%'.
		String tableName = this.motherTable.getName();

		String summaryLevel = "";
		if (!(this.motherTable instanceof StsTable)) {
			summaryLevel = tableName.substring(tableName.length() - 2);
		}

		return 	"from sys.default_constraints d,\n"+
		"sys.columns c,\n"+
		"sys.objects o\n"+
		"where c.column_id = d.parent_column_id\n"+
		"and c.name = '"+name+"'\n"+
		"and c.object_id = d.parent_object_id\n"+
		"and d.parent_object_id = o.object_id\n"+
		"and o.name like '"+tableName+"%"+summaryLevel+"'\n" +
		"and o.name not like '%_B'\n"+
		"and o.type_desc = 'USER_TABLE'\n"+
		"and o.object_id = c.object_id\n"+
		"open objects_cs\n"+
		"fetch objects_cs into @l_SQL\n"+
		"while (@@FETCH_STATUS = 0) begin\n"+
		"exec (@l_SQL)\n"+
		"fetch objects_cs into @l_SQL\n"+
		"end\n"+
		"close objects_cs\n"+
		"deallocate objects_cs\n"+
		"commit\n";
	}
	
	/**
	 * Returns the end of the PL/SQL cursor statement that runs over all the
	 * mother table's tables of the same summary level (the last two
	 * characters of the table name, except for STS and baseline tables).
	 */
	private Object getOldDefaultNotExistsPostfix() {
		String tableName = this.motherTable.getName();

		String summaryLevel = "";
		// Baseline tables also get no suffix here, unlike getOldDefaultExistsPostfix, so the
		// pattern is just the table name followed by %.
		if (!(this.motherTable instanceof StsTable)) {
			if(!(this.motherTable instanceof BaselineTable)){
				summaryLevel = tableName.substring(tableName.length() - 2);
			}	
		}

		return 	"as alter_statement\n"+
		"from sys.tables\n"+
		"where name like '"+tableName+"%"+summaryLevel+"'\n"+
		"\n"+
		"open objects_cs\n"+
		"fetch objects_cs into @l_SQL\n"+
		"while (@@FETCH_STATUS = 0) begin\n"+
		"exec (@l_SQL)\n"+
		"fetch objects_cs into @l_SQL\n"+
		"end\n"+
		"close objects_cs\n"+
		"deallocate objects_cs\n"+
		"commit\n";
	}

	/**
	 * Method return the String 
	 *'alter table ' + object_name(d.parent_object_id) + ' drop constraint ' + d.name 
	 */
	private String getDropOldConstraint() {
		// A select-list expression only. It depends on the alias d that the postfix's FROM clause
		// declares.
		return "' alter table ' + object_name(d.parent_object_id) + ' drop constraint ' + d.name ";
	}
	/**
	 * Method to alter the column after its old default constraint has been dropped.
	 * @param alterDataTypeS
	 * @param alterNullS
	 * @param alterNoLogS
	 * @return
	 *          "' alter table '+ object_name(d.parent_object_id) + ' alter column " + name + " " + alterDataTypeS
						+ alterNullS + alterNoLogS + " '";
	 */
	private String getAlterColumnForExistOldDefaultConstraint(
			String alterDataTypeS, String alterNullS, String alterNoLogS) {
		return " ' alter table '+ object_name(d.parent_object_id) + ' alter column " + name + " " + alterDataTypeS
			+ alterNullS + alterNoLogS + " '";
	}
	
	/**
	 * Method to drop the column after its old default constraint has been dropped.
	 * @return
	 *          "' alter table '+ object_name(d.parent_object_id) + ' drop column " + name + " '\n ";
	 */
	private String getDropColumnForExistOldDefaultConstraint() {
		return " ' alter table '+ object_name(d.parent_object_id) + ' drop column " + name + " '\n ";
	}
	/**
	 * return the script operation if the constraint or the table doesn't exists.
	 * @param alterDataTypeS
	 * @param alterNullS
	 * @param alterNoLogS
	 * @return
	 *        ''alter table ' + name + ' alter column " + name + " " + alterDataTypeS + alterNullS + alterNoLogS
						+ "'";
	 */
	private String getAlterColumnForNotExistsOldConstarint(
			String alterDataTypeS, String alterNullS, String alterNoLogS) {
		// Only the second name is the Java field. The first sits inside the SQL string and
		// resolves to sys.tables.name for each cursor row, so every matched table gets its own
		// statement.
		return " ' alter table '+ name + ' alter column " + name + " " + alterDataTypeS
			+ alterNullS + alterNoLogS + " '";	}

	/**
	 * Method return the String 
	 * 'alter table ' + object_name(d.parent_object_id) + ' add constraint '  + d.name + ' getDBMSSpecificDefault for " + this.name + "''\n"
	 */
	private String getAddConstraintOldExists(String dbms, String version) {
		return "' alter table ' + object_name(d.parent_object_id) + ' add constraint '  + d.name + ' " + this.getDBMSSpecificDefault(dbms,version) + " for " + this.name + "'\n";
	}
	/**
	 * Method return the String 
	 * 'alter table ' + name + ' add constraint '  + ' default_" + name + motherTable + " ' + ' getDBMSSpecificDefault for " + this.name + "''\n"
	 */
	private Object getAddConstraintOldNotExists(String dbms, String version) {
		// The first name is the sys.tables column from the cursor query. The constraint name is
		// built from this column's name followed by the mother table's string form.
		return "' alter table ' + name + ' add constraint '  + ' default_" + name+this.motherTable + " ' + ' " + this.getDBMSSpecificDefault(dbms,version) + " for " + this.name + "'\n";
	}
	
	private Object getAddOldConstraintNotStatistic(String dbms,String version) {
		// Limited to the single table named by the mother table rather than a family. It re-adds a
		// default constraint with this column's current default under the name found in d.
		return "begin tran\n"+
		"declare @l_SQL VarChar(1000)\n"+
		"declare objects_cs cursor for\n"+
		"select \n"+
		"'alter table ' + object_name(d.parent_object_id) + ' add constraint '  + d.name + ' "+this.getDBMSSpecificDefault(dbms, version)+" for "+this.name+"'\n"+
		"from sys.default_constraints d,\n"+
		"    sys.columns c,\n"+
		"       sys.objects o\n"+
		"where c.column_id = d.parent_column_id\n"+
		"      and c.name = '"+this.name+"'\n"+
		"     and c.object_id = d.parent_object_id \n"+
		"      and d.parent_object_id = o.object_id\n"+
		"      and o.name like '"+this.motherTable.getName()+"'\n"+
		"        and o.type_desc = 'USER_TABLE'\n"+
		"      and o.object_id = c.object_id\n"+
		"open objects_cs\n"+
		"fetch objects_cs into @l_SQL\n"+
		"while (@@FETCH_STATUS = 0) begin\n"+
		"exec (@l_SQL)\n"+
		"fetch objects_cs into @l_SQL\n"+
		"end\n"+
		"close objects_cs\n"+
		"deallocate objects_cs\n"+
		"commit\n";
	}

	

	private Object getDropOldConstraintNotStatistic() {
		// Same cursor shape as PLSQL_PREFIX, but without distinct and scoped to the mother table's
		// name only.
		return "begin tran\n"+
		"declare @l_SQL VarChar(1000)\n"+
		"declare objects_cs cursor for\n"+
		"select \n"+
		"     'alter table ' + object_name(d.parent_object_id) + ' drop constraint ' + d.name from  sys.default_constraints d,\n"+
		"       sys.columns c,\n"+
		"      sys.objects o\n"+
		"where c.column_id = d.parent_column_id\n"+
		"      and c.name = '"+this.name+"'\n"+
		"      and c.object_id = d.parent_object_id \n"+
		"      and d.parent_object_id = o.object_id\n"+
		"      and o.name like '"+this.motherTable.getName()+"'\n"+
		"      and o.type_desc = 'USER_TABLE'\n"+
		"      and o.object_id = c.object_id\n"+
		"open objects_cs\n"+
		"fetch objects_cs into @l_SQL\n"+
		"while (@@FETCH_STATUS = 0) begin\n"+
		"exec (@l_SQL)\n"+
		"fetch objects_cs into @l_SQL\n"+
		"end\n"+
		"close objects_cs\n"+
		"deallocate objects_cs\n"+
		"commit\n";
	}
	/**
	 * Getter for the Upgrade DDL of column's ADD
	 * 
	 * @param dbmsName
	 *                Name of the dbms for which to generate the UPGRADE
	 *                STATEMENT
	 * @param version
	 *                DBMS version.
	 * @param usePartition 
	 * @param delimiter
	 * @param indentation
	 * @param isScript
	 * @param installationType
	 * @param b
	 * @param oldColumn
	 *                The previous definition of the column, or null if the column is new.
	 * @return DBMS specific column definition.
	 */
	public Object getDBMSSpecificUpgradeDDL(String dbmsName, String version, boolean usePartition, String delimiter,
			String indentation, boolean isScript, String installationType, boolean b, Column oldColumn) {
		
		// Returns empty for the statstics columns that should not been automatically upgraded
		if (!this.shouldBeAutomaticallyUpgraded()) {
			return "";
		}

		StringBuffer upgradeColumnsStrBuf = new StringBuffer();

		// The DBMS and installation filters run after the automatic-upgrade check, and either one
		// yields an empty result.
		if (m_dbmsTag != null && !m_dbmsTag.equalsIgnoreCase(dbmsName)) {
			return "";
		}

		if (m_installationType != null
				&& !m_installationType.equalsIgnoreCase(installationType)) {
			return "";
		}
		
		// Add column
		if(oldColumn == null){
			// A column with no previous definition is added, and nothing else is compared.
			upgradeColumnsStrBuf.append(getDbmsSpecificAlterAddColumn(
					dbmsName, version, usePartition, delimiter, indentation, isScript,
					installationType, b, oldColumn));
			
			return upgradeColumnsStrBuf.toString();
		}else{
			// Check if the column change his name
			
			if(!getName().equals(oldColumn.getName())){
				// The rename is emitted before any ALTER so that the statements that follow can
				// refer to the column by its new name.
				upgradeColumnsStrBuf.append(getDbmsSpecificAlterName(
					dbmsName, version, usePartition, delimiter, indentation, isScript,
					installationType, b, oldColumn));
			}
		}
	
		// A missing data type is treated as unchanged.
		boolean notSameDataType = this.dataType != null
				&& !this.dataType.equals(oldColumn.dataType);

		// A missing data length on either side is treated as unchanged.
		boolean notSameDataLength = this.dataLength != null
				&& oldColumn.dataLength != null
				&& this.dataLength.intValue() != oldColumn.dataLength
						.intValue();
		
		// Units missing on this side count as unchanged. Units missing only on the old side count
		// as a change.
		boolean notSameDataLengthUnits = this.m_dataLengthUnits != null
		&& !this.m_dataLengthUnits.equals(oldColumn.m_dataLengthUnits);

		// Scale is a primitive that defaults to 0, so it is always compared. A column that omits
		// data-scale still differs from an old one with scale 2.
		boolean notSameDataScale = this.dataScale != oldColumn.dataScale;
		// Stays empty when type, length, units and scale all match. Oracle's MODIFY may then omit
		// the type and change only the default or nullability.
		String alterDataTypeS = "";
		if ((notSameDataType || notSameDataLength || notSameDataLengthUnits
		|| notSameDataScale)) {
		alterDataTypeS = this.getDBMSSpecificDataType(dbmsName, version);
		}
		
		// On Oracle the nullability is only given when it changed.
		boolean notSameNullable = m_nullable != oldColumn.m_nullable;
		String alterNullS;
		// Oracle rejects a MODIFY that restates the column's current NULL or NOT NULL, so the
		// clause is sent only on change. SQL Server's ALTER COLUMN always gets it, because leaving
		// it out can change the column's nullability.
		if (dbmsName.equalsIgnoreCase("oracle")){
			alterNullS = notSameNullable ? this
			.getDBMSSpecificNullability(dbmsName, version) : "";
		}else{
			alterNullS = this.getDBMSSpecificNullability(dbmsName, version);
		}
		
		
		// Not-logged is always compared, but the attribute text comes only from
		// getDBMSSpecificNotLoggedAttr, which is empty here unless a subclass overrides it.
		boolean notSameNoLogged = m_notLogged != oldColumn.m_notLogged;
		String alterNoLogS = notSameNoLogged ? this
				.getDBMSSpecificNotLoggedAttr(dbmsName, version) : "";

		// A missing default value is treated as unchanged.
		boolean notSameDefaultValue =  this.defaultValue != null
				&& !this.defaultValue.equals(oldColumn.defaultValue) ;
		
		// Create a boolean variable to be sure that if one of the field is not
		// than create an alter according to difference
		boolean isChangedSchema = notSameDataType || notSameDataLength
				|| notSameDataLengthUnits || notSameDataScale || notSameNullable || notSameNoLogged;

		// Create ALTER statement if other than not same default value.
		if (dbmsName.equalsIgnoreCase("oracle")) {
			// Oracle handling.
			// Alter column smart depending on column changes
			if (isChangedSchema || notSameDefaultValue ) {
				// Create ALTER statement.
				upgradeColumnsStrBuf.append("ALTER TABLE "
						+ this.motherTable.getName() + " MODIFY (" + getName() + " "
						+ alterDataTypeS + this.getDBMSSpecificDefault(dbmsName, version)
						+ alterNullS + alterNoLogS + ")");

				// In script mode each statement is closed by the DBMS end indicator followed by
				// the delimiter. The same pattern repeats after every statement below.
				if (isScript) {
					upgradeColumnsStrBuf.append(Table
							.getDBMSSpecificEndOfStatementIndicator(dbmsName,
									version));

					upgradeColumnsStrBuf.append(delimiter);
				}
			}

		} else if (dbmsName.equalsIgnoreCase("mssql")) {
			// On SQL Server the path depends on the OLD column's default, since only an existing
			// constraint has to be dropped before ALTER COLUMN. The full data type is passed
			// rather than alterDataTypeS because ALTER COLUMN requires a type.
			if (this.motherTable instanceof StatisticsTable) {
				// Alter column smart depending on column changes
				// Create PL/SQL if column has old constraint and should be
				// dropped.
				if (oldColumn.defaultValue != null 
						&& (isChangedSchema || notSameDefaultValue ) ) {

					// Start of PL/SQl Statement.
					upgradeColumnsStrBuf.append(PLSQL_PREFIX);

					//Drop old default constraint.
					upgradeColumnsStrBuf.append(getDropOldConstraint());

					// Joined to the drop-constraint expression with "+\n ", so each cursor row
					// runs as a single dynamic batch.
					if (isChangedSchema) {//Alter column only if schema has changed.
						//Adding the a new line.
						upgradeColumnsStrBuf.append("+\n ");
						
						// Create ALTER statement as a PL/SQL in case the
						// old constraint exists
						upgradeColumnsStrBuf
								.append(getAlterColumnForExistOldDefaultConstraint(this
										.getDBMSSpecificDataType(dbmsName,
												version), alterNullS,
										alterNoLogS));
					}
					// The new default is re-added under the dropped constraint's name d.name, read
					// from the same cursor row.
					if (defaultValue != null) {
						//Adding the a new line.
						upgradeColumnsStrBuf.append("+\n ");
						
						// Create ADD CONSTRAINT statement as a PL/SQL.
						upgradeColumnsStrBuf
								.append(getAddConstraintOldExists( dbmsName,
										version));
						
					}

					// Adding the postfix of PL/SQL
					upgradeColumnsStrBuf.append(getOldDefaultExistsPostfix());

					if (isScript) {
						upgradeColumnsStrBuf.append(Table
								.getDBMSSpecificEndOfStatementIndicator(
										dbmsName, version));

						upgradeColumnsStrBuf.append(delimiter);
					}
				}else if(oldColumn.defaultValue == null 
						&& (isChangedSchema || notSameDefaultValue ) ){
					// Start of PL/SQl Statement.
					upgradeColumnsStrBuf.append(PLSQL_PREFIX);

					if (isChangedSchema) {
						// Create ALTER statement as a PL/SQL in case there
						// is no old constraint

						upgradeColumnsStrBuf
								.append(getAlterColumnForNotExistsOldConstarint(this
										.getDBMSSpecificDataType(dbmsName,
												version), alterNullS,
										alterNoLogS));

					}

					if (notSameDefaultValue) {
						//Adding the a new line.
						upgradeColumnsStrBuf.append("+\n ");
						
						// Create ADD CONSTRAINT statement as a PL/SQL.
						upgradeColumnsStrBuf
								.append(getAddConstraintOldNotExists( dbmsName,
										version));
					}

					// Adding the postfix of PL/SQL
					upgradeColumnsStrBuf.append(getOldDefaultNotExistsPostfix());

					if (isScript) {
						upgradeColumnsStrBuf.append(Table
								.getDBMSSpecificEndOfStatementIndicator(
										dbmsName, version));

						upgradeColumnsStrBuf.append(delimiter);
					}
				}
			}else if (!(this.motherTable instanceof StatisticsTable)){
				// Drop, alter, re-add order: the bound default constraint must be gone before
				// ALTER COLUMN and is restored afterwards. With no old default, only the ALTER
				// runs.
				if(isChangedSchema || notSameDefaultValue){
					if (oldColumn.defaultValue != null ){
						//delete old constarint.
						upgradeColumnsStrBuf.append(this.getDropOldConstraintNotStatistic());

						if (isScript) {
							upgradeColumnsStrBuf.append(Table
									.getDBMSSpecificEndOfStatementIndicator(
											dbmsName, version));

							upgradeColumnsStrBuf.append(delimiter);
						}
					}
					
					if (isChangedSchema ) {
						//alter column.
						upgradeColumnsStrBuf
						.append("alter table "
								+ this.motherTable.getName()
								+ " alter column "
								+ getName()
								+ " "
								+ this
										.getDBMSSpecificDataType(dbmsName,
												version) + alterNullS + alterNoLogS);

						if (isScript) {
							upgradeColumnsStrBuf.append(Table
									.getDBMSSpecificEndOfStatementIndicator(
											dbmsName, version));

							upgradeColumnsStrBuf.append(delimiter);
						}
					}
					
					if(oldColumn.defaultValue != null){
						//add old constraint.
						upgradeColumnsStrBuf
						.append(this.getAddOldConstraintNotStatistic(dbmsName,version));

						if (isScript) {
							upgradeColumnsStrBuf.append(Table
									.getDBMSSpecificEndOfStatementIndicator(
											dbmsName, version));

							upgradeColumnsStrBuf.append(delimiter);
						}	
					}
				}
			}
		}

		return upgradeColumnsStrBuf.toString();
	}

	/**
	 * @param indentation
	 * @param isScript
	 * @param b
	 * @param oldColumn
	 * @return the DDL that renames the column.
	 */
	private Object getDbmsSpecificAlterName(String dbmsName, String version,
			boolean usePartition, String delimiter, String indentation, boolean isScript,
			String installationType, boolean b, Column oldColumn) {
			

		StringBuffer upgradeColumnsStrBuf = new StringBuffer();
		
		// Oracle handling.
		if (dbmsName.equalsIgnoreCase("oracle")) {
			// Oracle renames in place.
			upgradeColumnsStrBuf.append("alter table "
					+ this.motherTable.getName() + " RENAME COLUMN "
					+ oldColumn.getName() + " TO "
					+ getName());

			if (isScript) {
				upgradeColumnsStrBuf.append(Table
						.getDBMSSpecificEndOfStatementIndicator(dbmsName,
								version));

				upgradeColumnsStrBuf.append(delimiter);
			}
		}else if (dbmsName.equalsIgnoreCase("mssql")) {
			if (this.motherTable instanceof StatisticsTable) {
				
				// Single quotes are doubled because this text sits inside a T-SQL string literal.
				// Each pair becomes one quote when the dynamic statement runs.
				upgradeColumnsStrBuf.append(Tables
						.getAlterPLSQLprefixString("sp_rename ''")
						+ "'."
						+ oldColumn.getName() +
						"'', ''"
						+ getName() +
						"'' ,''COLUMN''"
						+ Tables.getAlterPLSQLpostfixStringNoPattern(this.motherTable.getName()));

				if (isScript) {
					upgradeColumnsStrBuf.append(Table
							.getDBMSSpecificEndOfStatementIndicator(dbmsName,
									version));

					upgradeColumnsStrBuf.append(delimiter);
				}
				
			}else if(!(this.motherTable instanceof StatisticsTable)){
				// sp_rename needs the table-qualified old name but only the bare new name.
				upgradeColumnsStrBuf.append("sp_rename '"
						+ this.motherTable.getName() + "." + oldColumn.getName() + "', '"
						+ getName() + "' ,'COLUMN'");

				if (isScript) {
					upgradeColumnsStrBuf.append(Table
							.getDBMSSpecificEndOfStatementIndicator(dbmsName,
									version));

					upgradeColumnsStrBuf.append(delimiter);
				}
			}
		}
			
		return upgradeColumnsStrBuf.toString();
	}
	
	/**
	 * @param indentation
	 * @param isScript
	 * @param b
	 * @param oldColumn
	 * @return the DDL that adds the column.
	 */
	private String getDbmsSpecificAlterAddColumn(String dbmsName,
			String version, boolean usePartition, String delimiter,
			String indentation, boolean isScript, String installationType,
			boolean b, Column oldColumn) {
		
		StringBuffer upgradeColumnsStrBuf = new StringBuffer();
		
		// Oracle handling.
		if (dbmsName.equalsIgnoreCase("oracle")) {
			// The parentheses are Oracle's ADD syntax. The definition inside comes from
			// getDBMSSpecificDDL and is empty when the column is tagged for another DBMS or
			// installation type.
			upgradeColumnsStrBuf.append("alter table "
					+ this.motherTable.getName() + " add ("
					+ getDBMSSpecificDDL(dbmsName, version, installationType)
					+ ")");
			if (isScript) {
				upgradeColumnsStrBuf.append(Table
						.getDBMSSpecificEndOfStatementIndicator(dbmsName,
								version));

				upgradeColumnsStrBuf.append(delimiter);
			}
		} else if (dbmsName.equalsIgnoreCase("mssql")) {
			// Statistics columns are added through a cursor over the mother table's whole table
			// family. When a last-level literal exists, a different postfix is used. Any other
			// column whose mother table is a StatisticsTable yields nothing.
			if (this instanceof StatisticableColumn) {

				String literal = ((StatisticableColumn) this)
						.getLastLevelLiteral();

				// Without a last-level literal, the plain no-pattern postfix is used.
				if (literal == null) {
					upgradeColumnsStrBuf.append(Tables
							.getAlterPLSQLprefixString("alter table ")
							+ "' add "
							+ getDBMSSpecificDDL(dbmsName, version,
									installationType)
							+ Tables
									.getAlterPLSQLpostfixStringNoPattern(this.motherTable
											.getName()));
				} else {
					upgradeColumnsStrBuf.append(Tables
							.getAlterPLSQLprefixString("alter table ")
							+ "' add "
							+ getDBMSSpecificDDL(dbmsName, version,
									installationType)
							+ StatisticsTable.getAlterAddLastLiteralpostfixString(
									this.motherTable.getName(), literal));
				}
				if (isScript) {
					upgradeColumnsStrBuf.append(Table
							.getDBMSSpecificEndOfStatementIndicator(dbmsName,
									version));

					upgradeColumnsStrBuf.append(delimiter);
				}

			} else if (!(this.motherTable instanceof StatisticsTable)) {
				upgradeColumnsStrBuf.append("alter table "
						+ this.motherTable.getName() + " add "
						+ getDBMSSpecificDDL(dbmsName, version, installationType));

				if (isScript) {
					upgradeColumnsStrBuf.append(Table
							.getDBMSSpecificEndOfStatementIndicator(dbmsName,
									version));

					upgradeColumnsStrBuf.append(delimiter);
				}
			}
		}
		 

		return upgradeColumnsStrBuf.toString();
	}
	

	public boolean getIsChangedName() {
		return this.isChangedName;
	}

	public String getOldName() {
	return this.m_oldName;
	}

	/**
	 * @param oldColumn
	 * @return true if this column has a default value that differs from the old one.
	 */
	private boolean checkIfNotSameDefaultValue(Column oldColumn) {
		// A default that is missing on this side counts as unchanged, so removing a default never
		// reports a change.
		boolean notSameDefaultValue = this.defaultValue != null
		&& !this.defaultValue.equals(oldColumn.defaultValue) ;
		return notSameDefaultValue;
	}

	/**
	 * Uses the same comparison rules as getDBMSSpecificUpgradeDDL, plus the default. Change one
	 * and change the other to match. The DBMS filter here uses the dbmsTag argument, not
	 * m_dbmsTag.
	 */
	public boolean checkIfColumnChanged(Column oldColumn, String dbmsTag, String dbms, String installationType, String version) {

		boolean isChanged = false;
		
		// relevant to specific dbms
		if (dbmsTag != null && !dbmsTag.equalsIgnoreCase(dbms)) {
			return false;
		}
		
		if (m_installationType != null && !m_installationType.equalsIgnoreCase(installationType)) {
			return false;
		}
		
		// A new column always counts as changed once it passes the DBMS and installation filters.
		if(oldColumn == null){
			return true;
		}
		
		// A rename alone counts as a change, even when everything else matches.
		if(!getName().equals(oldColumn.getName())){
			return true;
		}
	
		// A missing data type is treated as unchanged.
		boolean notSameDataType = this.dataType != null
				&& !this.dataType.equals(oldColumn.dataType);

		// A missing data length on either side is treated as unchanged.
		boolean notSameDataLength = this.dataLength != null
				&& oldColumn.dataLength != null
				&& this.dataLength.intValue() != oldColumn.dataLength
						.intValue();
		
		boolean notSameDataLengthUnits = this.m_dataLengthUnits != null
		&& !this.m_dataLengthUnits.equals(oldColumn.m_dataLengthUnits);

		boolean notSameDataScale = this.dataScale != oldColumn.dataScale;

		boolean notSameNullable = m_nullable != oldColumn.m_nullable;

		boolean notSameNoLogged = m_notLogged != oldColumn.m_notLogged;

		// A missing default value is treated as unchanged.
		boolean notSameDefaultValue = checkIfNotSameDefaultValue(oldColumn);

		// Create a boolean variable to be sure that if one of the field is not
		// than create an alter according to difference
		isChanged = (notSameDataType || notSameDataLength
				|| notSameDataLengthUnits || notSameDataScale || notSameNullable
				|| notSameNoLogged || notSameDefaultValue );
		
		return isChanged;
		
	}
	
}
