package com.sydalia.shared.ddml.views;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

//-----------------------------------------------------------------------------
/**
 * This class represents a Statistics View definition Object together with its
 * summary level views and provides methods for constructing the appropriate
 * SQL DDL statements according to the requested DBMS platform.
 * <p>
 *
 * @see DatabaseEntity
 */

public class StatisticsView extends View {

    /**
     * A base of 1 to 28 characters, then "_" and a one-letter level, so the full name stays within
     * View's 30-character limit. For example, "SALES_H" matches with level "H".
     */
    public static final String 			statisticsViewNameRegExpS = "^([A-Z0-9_]{1,28})_[HTD]$";
    /**
     * Indexed like StatisticsTable.summaryLevelLiterals; each slot holds the view registered for
     * that level, or null. It has no initializer because it is filled while the View constructor
     * runs validate, and the same holds for firstLevel.
     */
    private  View summaryLevelViews[];
    /**
     * The slot of this view's own level, or -1 when its last letter matches no literal.
     */
    private  int                        firstLevel;
    //--------------------------------------------------------------------
    /**
     * Constructor that creates a StatisticsView object from the elements of the
     * given input <code>JDOM Element</code> object and performs checks at
     * least for those elements beloging to the top level of the XML structure
     * of a Statistics View Definition e.g. for required and valid attributes.
     * The summary level child elements are processed into summary views.
     *
     * @param inputView The <code>JDOM Element</code> object that describes
     *       a valid DDML Statistics View Definition XML structure.
     */
    public StatisticsView( Element inputView ){
        super( inputView );

    }
	protected void validate( Element view ){
		// super.validate calls setName first, and setName creates summaryLevelViews. Children can
		// only be registered after that.
		super.validate( view );
		List<Element> viewChildren = XmlUtility.getChildren( view );
		Iterator<Element> i = viewChildren.iterator();
		while ( i.hasNext() ) {
			Element viewChild = i.next();
			// Children that are not summary tags are passed over here without an error.
			handleChild( viewChild, view );
		}
	}
    protected void setName( String inputName ) {

    	// This must be set before super.setName, which reads the pattern.
    	viewNameRegExpS = statisticsViewNameRegExpS;

    	super.setName( inputName );
        // Levels are set up only for a name that passed its checks; otherwise summaryLevelViews
        // stays null.
        if ( valid ) {
        	initializeSummaryLevels();
            // Registers this view in its own level slot, which is why the DDL loops start one slot
            // past it.
            firstLevel = setSummaryLevelView( this );

        }
    }
    private void initializeSummaryLevels() {
        summaryLevelViews = new View[ StatisticsTable.summaryLevelLiterals.length ];
        for ( int i = 0; i < summaryLevelViews.length; i++ ) {
            summaryLevelViews[ i ] = null;
        }

    }
    /**
     * Matches the level literal ignoring case and returns -1 when none matches. A duplicate still
     * returns the slot index, but the first view registered keeps the slot and this view becomes
     * invalid.
     */
    private int setSummaryLevelView( View inputView ) {
        int i;
        String levelLiteral = getLevelLiteral( inputView.getName() );
        for ( i = 0; i < StatisticsTable.summaryLevelLiterals.length; i++ ) {
            if ( StatisticsTable.summaryLevelLiterals[ i ].equalsIgnoreCase( levelLiteral )  ) {
                if ( summaryLevelViews[ i ] != null ) {
                    DdmlLogger.println( "Error: Duplicate summary view \"" + inputView.getName() + "\"." );
                    valid = false;
                } else {
                    summaryLevelViews[ i ] = inputView;
                }
                return i;
            }
        }
        return -1;
    }
    
    protected boolean handleChild( Element inputChild, Element view ) {

        if ( inputChild.getName().equals( "summary-day" ) ||
                inputChild.getName().equals( "summary-week" ) ||
                inputChild.getName().equals( "summary-month" ) ||
                inputChild.getName().equals( "summary-hour" ) ) {
            if ( checkSummaryViewName( inputChild.getAttributeValue( "name" ), inputChild.getName() ) ){
                SummaryView summaryView = new SummaryView( view );
                summaryView.setSummaryLevel( getLevelLiteral( inputChild.getAttributeValue( "name" ) ) );
                setSummaryLevelView( summaryView );
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the last character of the name, e.g. "SALES_D" gives "D". A null or empty name
     * throws.
     */
    public static String getLevelLiteral( String viewName ){
        return viewName.substring(viewName.length()-1);

    }

    /**
     * Returns true only for a known summary tag whose name equals this view's name with its level
     * suffix swapped. For example, base "SALES_H" and literal "D" require "SALES_D". The tag match
     * ignores case; the name match does not.
     */
    protected boolean checkSummaryViewName( String summaryViewName, String inputTag ) {

        if ( summaryViewName == null ) {
            DdmlLogger.println("Error: Missing name attribute in <" + inputTag + "> tag.");
            valid = false;
            return false;
        }

        // The loop starts at 1, so the tag at index 0 is never accepted.
        for ( int i = 1; i < StatisticsTable.summaryLevelTags.length; i++ ) {
            // Check if input tag is a difined summary level view i.e. exist in the summaryLevelTags
            if ( StatisticsTable.summaryLevelTags[ i ] == null ) continue;
            if ( StatisticsTable.summaryLevelTags[ i ].equalsIgnoreCase( inputTag ) ) {
                if ( summaryViewName.equals( name.substring( 0, name.length() - StatisticsTable.summaryLevelLiterals[ i ].length() ) +
                        StatisticsTable.summaryLevelLiterals[ i ] ) ) {
                    return true;
                } else {
                    DdmlLogger.println("Error: Summary view name: " + summaryViewName + " does not match base view name.");
                    valid = false;
                    return false;
                }
            }
        }
        // Reached when no tag from index 1 onwards matches.
        DdmlLogger.println( "Internal Error: Unknown summary tag: \"" + inputTag + "\"."  );
        valid = false;
        return false;
    }
    
    public String getDBMSSpecificDDL( String dbms, String version, boolean usePartition, String delimiter, String indentation, boolean inScript, String installationType ) {
        StringBuffer createViewsStrBuf = new StringBuffer();
        // Each summary view's DDL applies its own filters. Summary statements are appended even
        // when the base view yields an empty string.
        createViewsStrBuf.append( super.getDBMSSpecificDDL( dbms, version, usePartition, delimiter, indentation, inScript, installationType ) );
        // Start from the granularity level of the view and get all coarfer levels.
        for ( int i = firstLevel + 1; i < summaryLevelViews.length; i++ ) {
            if ( summaryLevelViews[ i ] != null ) {
                createViewsStrBuf.append( delimiter );
                createViewsStrBuf.append( summaryLevelViews[ i ].getDBMSSpecificDDL( dbms, version, usePartition, delimiter, indentation, inScript, installationType ) );

            }
        }
        return createViewsStrBuf.toString();
    }
    
    /**
     * Unlike the other drop methods, no dbms, installation type or version filter applies here.
     * The base view is dropped first, then each coarser level in slot order.
     */
    public String getDBMSSpecificDropDDL( String dbms, String version, String delimiter, String indentation, boolean inScript, String installationType ) {
        StringBuffer dropView = null;
        if ( dbms.equalsIgnoreCase("mssql") ) {
        	// On mssql the drop is guarded, so a view that does not exist raises no error.
        	dropView = new StringBuffer("IF OBJECT_ID('")
        		.append( name )
        		.append( "') IS NOT NULL DROP VIEW " )
        		.append( name );
         }
        else {
        	dropView = new  StringBuffer( "DROP VIEW " + name );
        }
        
        // Add the end of statement indicator on demand
        if( inScript == true ) {
            dropView.append( Table.getDBMSSpecificEndOfStatementIndicator( dbms, version ) + delimiter );
        }
        // Start from the granularity level of the view and get all coarfer levels.
        for ( int i = firstLevel + 1; i < summaryLevelViews.length; i++ ) {
            if ( summaryLevelViews[ i ] != null ) {
                if ( inScript == false ) {
                    dropView.append( delimiter );
                }
                if ( dbms.equalsIgnoreCase("mssql") ) {
                	dropView.append( new StringBuilder( "IF OBJECT_ID('" )
            			.append( summaryLevelViews[i].getName() )
            			.append( "')" )
            			.append( " IS NOT NULL DROP VIEW " )
            			.append( summaryLevelViews[i].getName() )
            			.toString() );
                 }
                else {
                	
                	dropView.append( "DROP VIEW " + summaryLevelViews[ i ].getName() );
                	
                }
                // Add the end of statement indicator on demand
                if( inScript == true ) {
                    dropView.append( Table.getDBMSSpecificEndOfStatementIndicator( dbms, version ) + delimiter );
                }

            }
        }
        
        return dropView.toString();
    }

}
