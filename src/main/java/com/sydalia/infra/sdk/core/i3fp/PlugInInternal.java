/*
 * Plugs an SDK technology into the infrastructure, taking its code from the request's tech_code
 * parameter and reading everything else from the registry under registry/external/<code>.
 * doInternal first builds admin dialog entities from the technology's ETD entities and English
 * titles, and adds them. It then adds a technology row named after its app tier unless one already
 * exists, and finally clears the UI message cache. Every helper reads the code from m_techCode, so
 * serverClassFunction must set it before doInternal runs. The result is written to the response as
 * +OK or as a +FAIL block with the reason and stack trace.
 */
package com.sydalia.infra.sdk.core.i3fp;

import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.DbTechnologyType;
import com.sydalia.infra.dialogs.setup.AdminEntity;
import com.sydalia.infra.dialogs.setup.TechnologyAdminEntities;
import com.sydalia.infra.dialogs.setup.TechnologyAdminUIConstants;
import com.sydalia.infra.roles.core.SystemPermissionComponents;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.TechnologyCodeSdk;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.setup.ScriptInputHandler;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.File;
import java.io.PrintStream;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

public class PlugInInternal implements ServerClassInterface
{
    public static final String SERVICE_ID = "in-plug-in-internal" ;
    
    private String  m_techCode ;
    
	
	@Override
	public void serverClassFunction( final ServerClassDataInterface data ) throws PssInternalException
	{
	    ScriptInputHandler handler = new ScriptInputHandler( data.getInputStream() ) ;
	    
	    // Stored in the field because every registry path and generated name below is built from
	    // it.
	    m_techCode = handler.getParameterValue( "tech_code" , true ) ;

	    ResourceTypeTechnology.isPreservedTechnology( m_techCode , true ) ;
	    
        PrintStream out = new EnhancedOutputStream( data.getOutputStream() ).getUtf8PrintStream() ;
        
        try
        {
            doInternal() ;
            
            // Success writes +OK with no line end. Only PssInternalException becomes the +FAIL
            // reply; any other exception leaves this method.
            out.print( "+OK" ) ;
        }
        catch ( PssInternalException e )
        {
        	out.println( "+FAIL"  ) ;
    		// The %reason% placeholder pairs with the +PARAM line that follows, which carries the
    		// exception message.
    		out.println( "+ErrorCode:Error in infra internal plug-in %reason%"  ) ;
    		out.println( "+PARAM reason=" + e.getMessage() ) ;

    		e.printMessageStackTrace( out ) ;
        }
	}
	
	public void doInternal() throws PssInternalException
	{
        createDialogsConfiguration() ;
        
        insertTechnology() ;
        
        // Runs only after both setup steps succeed; if either throws, the cache is left untouched.
        UiMessageConstants.clearCache() ;
	}
	
	private void insertTechnology() throws PssInternalException
	{
		final String appTierName = getAppTierName() ;
		final TechnologyCode technologyCode = new TechnologyCodeSdk( m_techCode ) ;
		
		// An existing technology with this code ends the method, so a rerun neither adds a
		// duplicate row nor repeats the permission update.
		if ( DbTechnology.loadByCode( technologyCode , false ) != null )
		{
			return ;
		}
		
		DbTechnology dbTechnology = new DbTechnology( technologyCode , true ) ;
		
		// The app tier name read from the registry serves as both the description and the name.
		dbTechnology.setDescription( appTierName ) ;
		
		dbTechnology.setI3Based( "SD" ) ;
		dbTechnology.setName( appTierName ) ;
		dbTechnology.setShowToUser( true ) ;
		dbTechnology.setShowInTree( true ) ;
		dbTechnology.setSprSupport( false ) ;
		dbTechnology.setType( DbTechnologyType.loadByCode( "AP" , true ) ) ;
		
		dbTechnology.add() ;
		
		// Permissions are updated only after the new technology has been added.
		updateSystemPermissions() ;
	}
	
	private void updateSystemPermissions() throws PssInternalException
    {
        SystemPermissionComponents.addSdkTechnology();
    }

    private String getAppTierName() throws PssInternalException
	{
        final String    techConfigPath = "registry" + '/' + "external" + '/' + m_techCode + File.separatorChar + "settings" + File.separatorChar + "apptier-name" ;
        
		try
		{
			// Any exception from the lookup, not only InfraException, is wrapped so the caller
			// sees an InfraException.
			return QuickRegistry.getValue( techConfigPath ) ;
		}
		catch ( Exception e )
		{
			throw new InfraException( e , "error in getting apptier name" ) ;
		}
    }

    private void createDialogsConfiguration() throws PssInternalException
    {
        final TechnologyAdminEntities adminDefinitions = loadAdminEntities() ;
        
        try
        {
            adminDefinitions.add() ;
        }
        catch ( InfraException e )
        {
            throw new InfraException( e , "error in dialogs configuration setup " ) ;
        }
    }

    private TechnologyAdminEntities loadAdminEntities() throws PssInternalException
    {
        final String   ETD_PATH = "registry" + '/' + "external" + '/' + m_techCode + '/' + "etd" ;
        final String   ETD_APPLICATION_PATH	= ETD_PATH + '/' + "application" ;
        final String   ETD_SLA_ENTITY       = ETD_APPLICATION_PATH + '/' + "sla-entity" ;
        final String   ETD_ENTITIES_PATH    = ETD_PATH + '/' + "entities" ;
        
        try
        {
            // The range attribute is an offset added to every relative title id, both in entity
            // activity titles and in UI constants.
            final String                    resourceRange = QuickRegistry.getTree( ETD_APPLICATION_PATH ).getAttributeValue( "range" ) ;
            // The entity whose eid equals this value is the only one that gets an SLA definition
            // in loadEntityFromEtd.
            final String                    slaEntityId = QuickRegistry.getTree( ETD_SLA_ENTITY ).getAttributeValue( "eid" ) ;
            final TechnologyAdminEntities   entities = new TechnologyAdminEntities( m_techCode ,
                                                                            EnhancedString.lower( RegisteredProductPw.PRODUCT_CODE.toString() ) ,
                                                                            "ps_pwid_identifiers.xml" ,
                                                                            RegisteredProductInfrastructure.PRODUCT_CODE.toString() ,
                                                                            loadUIConstants( resourceRange ) ) ;
            
            // Each direct child of the entities element becomes one AdminEntity, taken in document
            // order.
            final Iterator<?> etdEntities = QuickRegistry.getTree( ETD_ENTITIES_PATH ).getChildren().iterator() ;
            
            while( etdEntities.hasNext() )
            {
                Element            etdEntity = ( Element ) etdEntities.next() ;
                final AdminEntity entity = loadEntityFromEtd( etdEntity , resourceRange , slaEntityId ) ;
                
                entities.setAdminEntity( entity ) ;
            }

            // The required agent code is the product code, an underscore and the technology code,
            // the same form loadUIConstants uses for the agent code.
            entities.setRequiredAgent( RegisteredProductInsight.PRODUCT_CODE.toString() , 
                                       RegisteredProductInsight.PRODUCT_CODE.toString() + '_' + m_techCode ) ;
            
            return entities ;
        }
        catch ( InfraException e )
        {
            throw new InfraException( e , "error in getting etd data from under "+ ETD_PATH ) ;
        }
        catch ( RuntimeException e )
        {
            // Runtime failures such as NullPointerException or NumberFormatException from the
            // parsing in loadEntityFromEtd and loadUIConstants are reported the same way as
            // registry errors.
            throw new InfraException( e , "error in getting etd data from under "+ ETD_PATH ) ;
        }
    }

    /**
     * A missing "data" child throws NullPointerException. A non-numeric range, "plural-tid" or
     * "length" throws NumberFormatException. loadAdminEntities wraps both in an InfraException.
     */
    private AdminEntity loadEntityFromEtd( final Element etdEntityDefinition , final String resourceRange , final String slaEntityId )
    {
        /*
         *  load required attributes from etd
         */
        final String   etdEntityId = etdEntityDefinition.getAttributeValue( "eid" ) ;
        // dbColumn goes into the second generated name: with tech code ABC, eid 3 and dbcolumn
        // COL, the names are ABC3N_STRING_VALUE and PW_ABC3N_COL_N.
        final String   dbColumn = etdEntityDefinition.getChild( "data" ).getAttributeValue( "dbcolumn" ) ;
        
        // create the AdminEntity with all required data
        final AdminEntity entity = new AdminEntity( etdEntityId , m_techCode + etdEntityId + "N_STRING_VALUE" ,
                                                    "PW_" + m_techCode + etdEntityId + "N_" + dbColumn + "_N" , "" );

        // set all other optional belongs to this entity
        final String   etdEntityPluralTitleId = etdEntityDefinition.getAttributeValue( "plural-tid" ) ;
        // The activity title is the range plus the plural title id, prefixed with t: range 5000
        // and plural-tid 12 give t5012.
        final String   activityTitle = "t" + new Integer( new Integer( resourceRange ) + new Integer( etdEntityPluralTitleId )).toString() ;
        final int      etdEntityLength = new Integer(  etdEntityDefinition.getAttributeValue( "length" ) ) ;
        
        // Only the entity matching the SLA entity id gets an SLA definition, with the activity
        // title for both titles and the entity length.
        if ( etdEntityId.equals( slaEntityId ) )
        {
            entity.setSlaDefinition( activityTitle , activityTitle , 4 , 
            			"t13101" , 1000 , etdEntityLength ) ;
        }
        
        final String   etdEntityGroupingTitleId = etdEntityDefinition.getAttributeValue( "grouping-tid" ) ;
        
        // A non-empty grouping-tid turns on grouping, which is defined with the activity title and
        // the entity length.
        if ( etdEntityGroupingTitleId != null && !etdEntityGroupingTitleId.isEmpty() )
        {
            entity.setGroupingDefinition( activityTitle , etdEntityLength ) ;
        }
            
        return entity ; 
    }


    private TechnologyAdminUIConstants loadUIConstants( final String resourceRange ) throws PssInternalException
    {
        final Element                       titles = loadTitlesFromFile() ;
        // If the titles tree has no t child, this is null and detach throws a
        // NullPointerException, which loadAdminEntities wraps.
        final Element                       techTitle = titles.getChild( "t" ) ;
        
        // Detaching the first t child removes it from the tree, so the scan below does not also
        // treat the technology name as a numbered constant.
        techTitle.detach() ;
        
        final String                        techName = techTitle.getText() ;
        final ElementFilter                 tCodeFilter = new ElementFilter( "t" ) ;
        // Finds t elements at any depth under the titles root, not just direct children.
        final Iterator<?>                   iterator = titles.getDescendants( tCodeFilter ) ; 
        final TechnologyAdminUIConstants    languageConstants = new TechnologyAdminUIConstants( m_techCode , 
                                                                                                techName , 
                                                                                                RegisteredProductInsight.PRODUCT_CODE.toString() + '_' + m_techCode , 
                                                                                                techName + " agent" ) ;
        
        while ( iterator.hasNext() )
        {
            Element product = ( Element ) iterator.next() ;
            final String id = product.getAttributeValue( "id" ) ;
            final String value = product.getText() ;

            // A relative id becomes absolute by adding the range: range 5000 and id 7 give t5007,
            // the same scheme as activity titles.
            final String absoluteId = "t" + new Integer( new Integer( resourceRange ).intValue() + new Integer( id ).intValue() ).toString() ;
            
            languageConstants.setConstant( absoluteId , value ) ;
        }

        return languageConstants ;
    }


    private Element loadTitlesFromFile() throws PssInternalException
    {
        // Registry path of the English titles tree; its first t child holds the technology name.
        final String   SDK_TITLES_FILE = "registry" + '/' + "external" + '/' + m_techCode + File.separatorChar + "titles-en" ;
        
        try
        {
            final Element titles = QuickRegistry.getTree( SDK_TITLES_FILE ) ;
            
            return titles ;
        }
        catch ( InfraException e )
        {
            throw new InfraException( e , "error in loading " + SDK_TITLES_FILE ) ; 
        }
    }


}
