package com.sydalia.shared.ddml.views;

import com.sydalia.shared.ddml.tables.Table;

import java.util.List;

import org.jdom.Element;

/**
 * validateDmbsSpesificViewType rejects this view when the reader's DBMS is mssql.
 */
public class MaterializedView extends com.sydalia.shared.ddml.views.View {

	// Set by validate, which runs inside the View constructor: an initializer would reset them.
	protected String       m_buildClause;  // If null set the default BUILD IMMEDIATE
	protected String       m_refreshClause;  // If null set the default REFRESH ON COMMIT
    protected static final String           m_buildS                          = "build";
    protected static final String           m_refrashS                        = "refresh";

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
    public MaterializedView( Element inputView ){
        super( inputView );
    }

	/**
	 * Adds build and refresh to the attribute names accepted on the element.
	 */
	protected List<String> getValidAttributesNames(){
    	
		// Append the materialized view specific valid attributes to the list
		List<String> addValidAttribute = super.getValidAttributesNames();
		
		addValidAttribute.add(m_buildS );
		addValidAttribute.add(m_refrashS );

		return addValidAttribute;
	}    
    
    
    protected void validate( Element view ) {
        super.validate( view );
        
		setBuildClause( view.getAttributeValue( m_buildS ) );
		setRefrashClause( view.getAttributeValue( m_refrashS ) );

    }
    /**
     * No-op, so view-columns is not required here. The create statement never emits a column list.
     */
    protected void setViewColumns( String inputViewColumns ){
    }

    /**
     * A missing attribute leaves the field unchanged, so the getter falls back to its default.
     */
    private void setBuildClause( String inputBuildClause ){
        if ( inputBuildClause == null ) {
            return;
        }

    	m_buildClause = inputBuildClause;
    	return;
    }   

    private void setRefrashClause( String inputRefrashClause ){
        if ( inputRefrashClause == null ) {
            return;
        }

    	m_refreshClause = inputRefrashClause;
    	return;
    }

    /**
     * Unlike View, PRE_UPGRADE is not excluded, and no drop or replace comes before the create.
     * Clause order is fixed: name, BUILD, REFRESH, then the AS query.
     */
    public String getDBMSSpecificDDL( String dbms, String version, boolean usePartition, String delimiter, String indentation, boolean inScript, String installationType ) {
		StringBuffer createMatViewStrBuf = new StringBuffer();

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


		createMatViewStrBuf.append( "CREATE ");
		createMatViewStrBuf.append( "MATERIALIZED VIEW " + getName() );

		createMatViewStrBuf.append( delimiter );


		createMatViewStrBuf.append( getBuildClause() );
		createMatViewStrBuf.append(	delimiter );
		createMatViewStrBuf.append( getRefreshClause() );
		createMatViewStrBuf.append(	delimiter );

		createMatViewStrBuf.append( " AS " );
		createMatViewStrBuf.append( getAsQuery() );

		// Add the end of statement indicator on demand
		if( inScript  == true ){
			createMatViewStrBuf.append( Table.getDBMSSpecificEndOfStatementIndicator( dbms, version ) );
		}

		createMatViewStrBuf.append( delimiter );

		return createMatViewStrBuf.toString();
	}
    // Use the default if the refresh clause is not defined (empty)
    private String getRefreshClause(){
		if ((m_refreshClause == null ) || ( m_refreshClause.equals("")) ) {
			return " REFRESH ON COMMIT" ;
		} else {
			// The value is inserted verbatim, e.g. "FORCE ON DEMAND" gives " REFRESH FORCE ON
			// DEMAND". The leading space keeps it apart from whatever delimiter precedes it.
			return " REFRESH " + m_refreshClause;  
		}
    }
    // Use the default if the build clause is not defined (empty)
    private String getBuildClause(){
		if ((m_buildClause == null ) || ( m_buildClause.equals("")) ) {
			return " BUILD IMMEDIATE" ;
		} else {
			// Example: build="DEFERRED" gives " BUILD DEFERRED". The value itself is not checked.
			return " BUILD " + m_buildClause;  
		}
    }
    /**
     * Uses the same filters as the create. The indicator and delimiter are appended only in script
     * mode.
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
