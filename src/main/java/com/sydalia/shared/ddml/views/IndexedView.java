package com.sydalia.shared.ddml.views;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Element;

/**
 * A view that also gets a unique clustered index, built from the unique-cluster-index-columns
 * attribute instead of view-columns. validateDmbsSpesificViewType rejects it when the reader's
 * DBMS is oracle.
 */
public class IndexedView extends com.sydalia.shared.ddml.views.View {

    /**
     * This field must keep no initializer. It is filled while the View constructor runs validate,
     * and an initializer would run afterwards and replace the filled vector.
     */
    protected Vector<String>            indexColumns;
    public static final String          uniqueClusterIndexColumnsS = "unique-cluster-index-columns";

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
    public IndexedView( Element inputView ){
        super( inputView );
    }

	protected List<String> getValidAttributesNames(){
    	
		List<String> addValidAttribute = super.getValidAttributesNames();
		// Called from the super constructor, before field initializers run
		indexColumns = new Vector<String>();
		addValidAttribute.add(uniqueClusterIndexColumnsS );
		
		return addValidAttribute;
	}        
    	
    //--------------------------------------------------------------------
    /**
     * This IndexedView method parses
     * the corresponding attribute string and populates the index columns
     * vector with the appropriate column names. If the input string parsed
     * is <code>null</code> class flag value is set to INVALID.
     * <p>
     * @param inputViewColumns The source string that contains the index columns.
     * <p>
     * @see valid
     * @see indexColumns
     */

    protected void setIndexColumns( String inputViewColumns ){
		if ( inputViewColumns == null ) {
			DdmlLogger.println("Error: Missing view-columns attribute in <view-definition> tag.");
			valid = false;
			return;
		}

		// The index column string is stored as columnsStringInFile, so isChangedForUpgrade treats
		// an edited index column list as a changed view.
		columnsStringInFile = inputViewColumns;
		// Splits on whitespace, e.g. "ID  TS" gives [ID, TS]. An empty or blank string gives no
		// columns and logs no error.
		StringTokenizer st = new StringTokenizer( inputViewColumns );
		while(st.hasMoreTokens()){
			String columnName = st.nextToken();
			indexColumns.add( columnName ); 
		}
		return;
	}       
    protected void validate( Element view ) {
        super.validate( view );
        setIndexColumns( view.getAttributeValue(uniqueClusterIndexColumnsS ) );
    }
    /**
     * No-op, so view-columns is not required on this view and columns stays empty.
     */
    protected void setViewColumns( String inputViewColumns ){}
    /**
     * Emits two statements: the view, then its index. Unlike View, PRE_UPGRADE is not excluded,
     * and no drop or OR REPLACE comes before the create.
     */
    public String getDBMSSpecificDDL( String dbms, String version, boolean usePartition, String delimiter, String indentation, boolean inScript, String installationType) {
		StringBuffer createViewStrBuf = new StringBuffer();

		// check if this statement is dbms specific
		if ((m_dbmsTag != null) && (!dbms.equalsIgnoreCase(m_dbmsTag))){
			return "";
		}

		// check if this statement is Installation Type specific
		if(( m_installationType !=null) && ( !m_installationType.equalsIgnoreCase( installationType ))){
			return "";
		}

		// check if the created object is compatible with this version
		if (!checkVersion( version)) {
			return "";
		}


		createViewStrBuf.append( "CREATE ");
		// SQL Server accepts a clustered index on a view only if the view was created WITH
		// SCHEMABINDING.
		createViewStrBuf.append( "VIEW " + getName() + " WITH SCHEMABINDING"  );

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

		// This statement must follow the view statement, because it indexes that view. Example:
		// view ORDERS_V gives index IDX_ORDERS_V.
		createViewStrBuf.append( "CREATE UNIQUE CLUSTERED " + "INDEX IDX_" + getName() );
		createViewStrBuf.append( " ON " + getName() );

		if ( indexColumns.size() > 0 ) {
			createViewStrBuf.append( " (" );
			for ( int currentColumn = 0; currentColumn < indexColumns.size(); currentColumn++ ) {
				if (currentColumn > 0) {
					createViewStrBuf.append( "," );
				}
				createViewStrBuf.append( indexColumns.elementAt(currentColumn) );
			}
			createViewStrBuf.append( ")" );
		}
		// Add the end of statement indicator on demand
		if( inScript == true ) {
			createViewStrBuf.append( Table.getDBMSSpecificEndOfStatementIndicator( dbms, version ) );
		}

		createViewStrBuf.append( delimiter );

		return createViewStrBuf.toString();
	}
    /**
     * Uses the same dbms, installation type and version filters as the create. The indicator and
     * delimiter are added only in script mode.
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

		String dropView = "DROP MATERIALIZED VIEW " + name;

		// Add the end of statement indicator on demand
		if( inScript == true ) {
			dropView += Table.getDBMSSpecificEndOfStatementIndicator( dbms, version ) + delimiter;
		}

		return dropView;
    }
}
