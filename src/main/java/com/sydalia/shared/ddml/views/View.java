package com.sydalia.shared.ddml.views;

import com.sydalia.shared.util.BooleanUtil;
import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.ParametersLoader;
import com.sydalia.shared.ddml.tables.Table;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Element;

/**
 * This class represents a View Definition Object and provides methods
 * for constructing the appropriate SQL DDL statements according to the
 * requested DBMS platform. The validation of the given data for this
 * Object is mostly done at this time, but there are some checks that
 * are performed on the DB level by the generated SQL DDL commands
 * provided by this class.
 * <p>
 * Notes:
 * <ul><li>The view name can be any SQL valid identifier that is between
 *  1 and 30 characters length and does not start with a digit.
 * <li>The view columns list MUST contain the names of the columns that
 * form the view, separated by some white character. Duplicate view columns
 * will cause an error while creating the view.
 * <li>The view as query is returning the various columns from the DB.
 * <li>The view check option is an enum attribute that is either TRUE or
 * FALSE.
 * </ul>
 * <p>
 *
 * @see DatabaseEntity
 */

public class View extends com.sydalia.shared.ddml.DatabaseEntity {

    protected String                    name;
    protected   Vector<String>          columns;
    protected   String                  asQuery;
    protected   String                  columnsStringInFile;
    protected   boolean                 checkOption;
    protected   boolean                 limitedValidation;

    public static final String          viewS = "view-definition";
    protected static final String       nameS = "name";
    protected static final String       typeS = "type";
    protected static final String       viewColumnsS = "view-columns";
    protected static final String       asQueryS = "as-query";
    
    protected static final String       checkOptionS = "check-option";
    
    /**
     * An uppercase letter, then up to 29 more letters, digits or "_", giving 1 to 30 characters.
     * Lowercase names such as "orders" fail. StatisticsView replaces this pattern before setName
     * runs.
     */
    protected String viewNameRegExpS = "^([A-Z]|([A-Z][A-Z0-9_]{1,29}))$";
    
    
    //--------------------------------------------------------------------
    /**
     * Constructor that creates a View object from the elements of the
     * given input <code>JDOM Element</code> object and performs checks at
     * least for those elements beloging to the top level of the XML structure
     * of a DDML View Definition e.g. for required and valid attributes.
     * The view element subtrees are processed by the appropriate classes
     * and also validated.
     *
     * @param inputView The <code>JDOM Element</code> object that describes
     *       a valid DDML View Definition XML structure.
     */
    public View( Element inputView ){
        super( inputView );
        name = null;
        nameValidity = false;
        asQuery = null;
        checkOption = false;
        limitedValidation = false;
        // Must exist before validate, because validate adds the parsed view columns to it.
        columns = new Vector<String>();
        // validate dispatches to the subclass override, which runs before the subclass's field
        // initializers. A subclass field set during it keeps its value only if it has no
        // initializer.
        validate( inputView );
    }

    /**
     * Uses the reader's global dbms, not an argument. mssql rejects materialized views and oracle
     * rejects indexed views.
     */
    public boolean validateDmbsSpesificViewType(){
    	if  (( DdmlFileReader.dbms.equalsIgnoreCase("mssql") ) && ( this instanceof MaterializedView ))
    		return false;
    	if  (( DdmlFileReader.dbms.equalsIgnoreCase("oracle") ) && ( this instanceof IndexedView ))
    		return false;
    	
    	return true;
    }
    public boolean isLimitedValidation() {
        return limitedValidation;
    }

    //--------------------------------------------------------------------
    /**
     * Validates the view definition element and reads its attributes.
     */
    protected void validate( Element view ) {

        // A wrong tag marks the view invalid, but parsing continues so later attribute errors are
        // still reported.
        if ( ! view.getName().equalsIgnoreCase( viewS )  ) {
            DdmlLogger.println( "Error: Encountered invalid tag: <" + view.getName() +
                    ">. Expected: <" + viewS + "> tag." );
            valid = false;
        }
        super.validateEntity( view );

        // setName must run first, because StatisticsView relies on it to set up summary levels
        // before its children are read.
        setName( view.getAttributeValue( nameS ) );
        setViewColumns( view.getAttributeValue( viewColumnsS ) );
        setAsQuery( view.getAttributeValue( asQueryS ) );
        setCheckOption( view.getAttributeValue( checkOptionS ) );

        setVersion( view.getAttributeValue( "version" )	,
        		view.getAttributeValue( "version-greater" )	,
        		view.getAttributeValue( "version-less" )	,
        		view.getAttributeValue( "version-greater-equal" )		
        	);
    }

	/**
	 * Subclasses extend this list by calling super and then appending their own names.
	 */
	protected List<String> getValidAttributesNames(){
    	
		List<String> validAttributeName = super.getValidAttributesNames();
		validAttributeName.add("dbms");
		
		validAttributeName.add("version");
		validAttributeName.add("version-greater");
		validAttributeName.add("version-less");
		validAttributeName.add("version-greater-equal");

		validAttributeName.add(typeS );
		validAttributeName.add(viewS );
		validAttributeName.add(nameS );
		validAttributeName.add(viewColumnsS );
		
		validAttributeName.add(asQueryS );
		validAttributeName.add(checkOptionS );
		
		return validAttributeName;
	}        
    	
    //--------------------------------------------------------------------
    /**
     * This View method receives as an input parameter a string that contains
     * the actual view name. This input string is to be checked for validity
     * and stored in the class internal field. If the input name is
     * <code>null</code> or is longer than 30 characters
     * or does not correspond to a view name valid syntax the validity of
     * the view is changed to INVALID.
     * <p>
     * @param inputName The string that contains the view name.
     * <p>
     * @see valid
     */
    protected void setName( String inputName ) {
        if ( inputName == null ) {
            DdmlLogger.println("Error: Missing name attribute in <view-definition> tag.");
            valid = false;
            return;
        }

        // The name is stored before the checks, so error messages and getName still see an
        // over-long or rejected name.
        name = inputName;

        if ( name.length() > 30 ) {
            DdmlLogger.println( "Error: View name " + name + " exceeds 30 characters." );
            valid = false;
            return;
        }

        RE viewNameRegExp = null;
        // The pattern is checked only when the loader enables it and limited validation is off.
        // Otherwise any name of up to 30 characters is accepted.
        if ( ParametersLoader.getInstance().shouldUseRE() && ! isLimitedValidation() ) {
            try {
                viewNameRegExp = new RE( viewNameRegExpS );
                if ( ! viewNameRegExp.match( name ) ) {
                    DdmlLogger.println("Error: View name " + name + " is invalid.");
                    valid = false;
                    viewNameRegExp = null;
                    return;
                }
            } catch ( RESyntaxException e) {
                e.printStackTrace();
            }
        }
        viewNameRegExp = null;
        // Reached only when every check above has passed.
        nameValidity = true;
        return;
    }   
    
    //--------------------------------------------------------------------
    /**
     * This View method parses the corresponding attribute string and populates
     * the view columns vector with the appropriate view column names. If the
     * input string parsed is <code>null</code> class flag value is set to
     * INVALID.
     * <p>
     * @param inputViewColumns The source string that contains the view columns.
     * <p>
     * @see valid
     * @see columns
     */
    protected void setViewColumns( String inputViewColumns ){
        if ( inputViewColumns == null ) {
            DdmlLogger.println("Error: Missing view-columns attribute in <view-definition> tag.");
            valid = false;
            return;
        }

        // Kept verbatim for isChangedForUpgrade, which compares this raw string.
        columnsStringInFile = inputViewColumns;
        // Splits on whitespace, e.g. "A B\tC" gives [A, B, C]. An empty attribute gives no columns
        // and no error, and duplicates are kept.
        StringTokenizer st = new StringTokenizer( inputViewColumns );
        while(st.hasMoreTokens()){
            String columnName = st.nextToken();
            columns.add( columnName );
        }
        return;
    }

    //--------------------------------------------------------------------
    /**
     * This View method receives as an input parameter a string that contains
     * the actual as-query element. This string is to be checked for validity
     * and stored in the class internal field. If the input string is
     * <code>null</code> the validity of the view is changed to INVALID.
     * The syntactic validity of the actual query is though responsibility of
     * the database administrator.
     * <p>
     * @param inputAsQuery The string that contains the actual as-query element.
     * <p>
     * @see valid
     */
    protected void setAsQuery( String inputAsQuery ){
        if ( inputAsQuery == null ) {
            DdmlLogger.println( "Error: Missing as-query attribute in <view-definition> tag.");
            valid = false;
            return;
        }

        asQuery = inputAsQuery;
        return;
    }
    /**
     * This View method returns the view definition SQL query
     */
    public String getAsQuery(){
        return asQuery;
    }

    //--------------------------------------------------------------------
    /**
     * This View method receives as an input parameter a string that contains
     * the value corresponding to the check clause of the view to be created.
     * This input string is to be checked for validity
     * and stored in the class internal field. If the input string is
     * <code>null</code> the check option is turned off; an unrecognized value
     * changes the validity of the view to INVALID.
     * The legal string input values are: TRUE, FALSE.
     * <p>
     * @param inputCheckOption The string that contains the actual view check.
     * <p>
     * @see checkOption
     * @see valid
     * @see BooleanUtil
     */

    protected void setCheckOption( String inputCheckOption ){
        if ( inputCheckOption == null ) {
            // A missing attribute means no check option and is not an error.
            checkOption = false;
            return;
        }

        try {
            checkOption = BooleanUtil.convertBooleanStringToBoolean( inputCheckOption );
        } catch ( IllegalArgumentException e ) {
            DdmlLogger.println( "Error: Encountered invalid check-option value: " + inputCheckOption +
                    ". Expected: TRUE or FALSE." );
            // checkOption keeps its earlier value, which the constructor set to false.
            valid = false;

        }
        return;
    }

    //--------------------------------------------------------------------
    /**
     * This View method returns the view name.
     * <p>
     * @return The view name as <code>String</code> object.
     */
    public String getName() {
        return name;
    }

    //--------------------------------------------------------------------
    /**
     * This View method returns the number of columns that form the view.
     * <p>
     * @return The number of columns of the view
     * as <code> int</code> object.
     */
    public int getColumnsNumber(){
        return columns.size();
    }

    //--------------------------------------------------------------------
    /**
     * This View method returns the column name of the column specified by
     * the index parameter passed as input. If the index is out of bounds
     * the result is undefined.
     * <p>
     * @param index The column index.
     * <p>
     * @return The column name as <code>String</code> object.
     */
    public String getColumn( int index ){
        // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0..size-1.
        return columns.elementAt(index);
    }
    //--------------------------------------------------------------------
    /**
     * This View method returns the dbms specific WITH CHECK
     * SQL clause that should be appended to statement for creating the view.
     * Only the clause string without delimiters is returned.
     * <p>
     * @param dbms
     * @param version
     */

    protected String getDBMSSpecificCheckOption( String dbms, String version ){
    	// dbms and version do not affect the clause here.
    	if ( checkOption ) {
    		return " WITH CHECK OPTION";
    	}
    	return "";
    }

    //--------------------------------------------------------------------
    /**
     * This View method returns the DBMS specific full (CREATE) VIEW
     * definition Data Definition Language (DDL) for creating the
     * View in the given DBMS. An empty string is returned if the view
     * does not apply to the given DBMS, installation type or version.
     * <p>
     * @param dbms The requested DBMS target with respect to the execution
     *       of the generated SQL commands.
     * <p>
     * @return The (CREATE) VIEW definition DDL as <code>String</code> object.
     */
    public String getDBMSSpecificDDL( String dbms, String version, boolean usePartition, String delimiter, String indentation, boolean inScript, String installationType ) {

        StringBuffer createViewStrBuf = new StringBuffer();

        // check if this statement is dbms specific
        if ((m_dbmsTag != null) && (!dbms.equalsIgnoreCase(m_dbmsTag))){
            return "";
        }
        // check if this statement is Installation Type specific
        if (( m_installationType !=null) && ( !m_installationType.equalsIgnoreCase( installationType ))
            || (installationType != null && installationType.equals("PRE_UPGRADE"))){
            // Reached for a mismatched installation type, and also for PRE_UPGRADE regardless of
            // m_installationType, because the || joins both tests.
            return "";
        }

        // check if the created object is compatible with this version
		if (!checkVersion( version)) {
			return "";
		}


        if ( dbms.equalsIgnoreCase("oracle") ) {
            createViewStrBuf.append( "CREATE OR REPLACE " );

        } else if ( dbms.equalsIgnoreCase("mssql") ) {

            // On mssql an existing view is dropped first, so the plain CREATE does not fail on a
            // name already in use. The drop becomes a separate statement only when the indicator
            // is added.
            createViewStrBuf.append("IF OBJECT_ID('")
            .append(getName())
            .append("') IS NOT NULL\n")
            .append("DROP VIEW ")
            .append(getName())
            .append("\n");
            // Add the end of statement indicator on demand
            if( inScript  == true ){
                createViewStrBuf.append( Table.getDBMSSpecificEndOfStatementIndicator( dbms, version ) );
            }

            createViewStrBuf.append( " CREATE " );
        } else {
            createViewStrBuf.append( "CREATE " );
        }

        createViewStrBuf.append( "VIEW " + getName() );

        // Each name is followed by a newline and each later name starts with a comma, so [A, B]
        // gives " (A\n,B\n)". With no columns the list is left out.
        if ( columns.size() > 0 ) {
            createViewStrBuf.append( " (" );
            for ( int currentColumn = 0; currentColumn < columns.size(); currentColumn++ ) {
                if (currentColumn > 0) {
                    createViewStrBuf.append( "," );
                }
                createViewStrBuf.append( columns.elementAt(currentColumn) );
                createViewStrBuf.append("\n");
            }
            createViewStrBuf.append( ")" );
        }

        createViewStrBuf.append( delimiter );
        createViewStrBuf.append( indentation );

        createViewStrBuf.append( " AS " );
        createViewStrBuf.append( asQuery );

        createViewStrBuf.append( this.getDBMSSpecificCheckOption(dbms,version) );

        // Add the end of statement indicator on demand
        if( inScript  == true ){
            createViewStrBuf.append( Table.getDBMSSpecificEndOfStatementIndicator( dbms, version ) );
        }

        createViewStrBuf.append( delimiter );

        return createViewStrBuf.toString();
    }
    /**
     * Unlike the create, PRE_UPGRADE is not excluded here. On mssql the drop is guarded, so a
     * missing view raises no error.
     */
    public String getDBMSSpecificDropDDL( String dbms, String version, String delimiter, String indentation, boolean inScript, String installationType ) {

		// if this statement is dbms specific
		if (( m_dbmsTag != null ) &&
			( ! m_dbmsTag.equalsIgnoreCase( dbms ) ) ){
			return "";
		}
    	
		// if this statement is Installation Type specific
		if(( m_installationType !=null) &&
				( !m_installationType.equalsIgnoreCase( installationType ))){
				return "";
		}

		// if the created object is compatible with this version
		if ( ! checkVersion( version) ){
			return "";
		}

		String dropView = " ";
		
		if (dbms.equalsIgnoreCase("mssql")) {
			dropView = "IF OBJECT_ID('" + name + "') IS NOT NULL DROP VIEW " + name;
		} else {
			dropView = "DROP VIEW " + name;
		}
		
		// Add the end of statement indicator on demand
		if( inScript == true ) {
			dropView += Table.getDBMSSpecificEndOfStatementIndicator( dbms, version ) + delimiter;
		}

		return dropView;
    }

	/**
	 * Returns an empty string when the view is unchanged. Otherwise the old view's own drop, with
	 * its own name and filters, comes first and then this create; with no old view only the create
	 * is emitted.
	 */
	public Object getDBMSSpecificUpgradeDDL(String dbms, String version, boolean usePartition, String delimiter, String indentation, boolean inScript, String installationType, View oldView) {
		StringBuffer upgradeView = new StringBuffer();
		if (isChangedForUpgrade(oldView)) {
			// drop old view and create new object
			if (null != oldView) {
				String dropView = oldView.getDBMSSpecificDropDDL( dbms, version, delimiter, indentation, inScript, installationType);
				upgradeView.append(dropView);
				if (!inScript && dropView.length() > 0) {
					upgradeView.append(delimiter);
				}
			}
			
			upgradeView.append(getDBMSSpecificDDL( dbms, version, usePartition, delimiter, indentation, inScript, installationType));
		}
		return upgradeView.toString();
	}

	/**
	 * Compares raw text, so any whitespace or case change in the query or column string counts as
	 * a change, while the name is not compared. asQuery must be set, or this throws. Column
	 * strings that are both null count as unchanged.
	 */
	public boolean isChangedForUpgrade(View oldView) {
		if (null == oldView) {
			return true;
		} else if (!asQuery.equals(oldView.asQuery)) {
			return true;
		} else if (checkOption != oldView.checkOption) {
			return true;
		} else if ((columnsStringInFile != null && !columnsStringInFile.equals(oldView.columnsStringInFile)) ||
				(columnsStringInFile == null && oldView.columnsStringInFile != null)) {
			return true;
		}
		return false;
	}

}
