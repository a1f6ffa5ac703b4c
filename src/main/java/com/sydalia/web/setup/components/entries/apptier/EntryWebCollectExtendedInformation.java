/*
 * Collects whether extended information should be gathered, as the boolean
 * web-detected-collect-extended-information with an editable default of false. The entry depends
 * on web-type and install-instrumentation, and also on web-server-version when the server type has
 * a version list. That last scope uses the same remove-then-add step as the application entries.
 * The entry is enabled only when the web server type reports extended collection as enabled for
 * the current parameters.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;

public class EntryWebCollectExtendedInformation extends CollectionEntryDetectOneField
{
    /********************************************************************************************/
    /*** Constructor                                                                          ***/
    /********************************************************************************************/
    public EntryWebCollectExtendedInformation( SetupProcess process ) throws PssInternalException
    {
        super( process );
        this.addScope( "web-type" );
        this.addScope( "install-instrumentation" );
    }
    
    /********************************************************************************************/
    /*** Overwritten methods                                                                  ***/
    /********************************************************************************************/
    @Override
    protected boolean isScopeExist( boolean isMandatory ) throws PssInternalException
    {    
    	// Clears the scope a previous call may have added, since the scope set persists on this
    	// object.
    	this.removeScope( "web-server-version" ); // Undo force scopes
    	
    	if ( !super.isScopeExist( isMandatory ) )
    		return false;
    	
    	CollectorInstallConfiguration config = CollectorInstallConfiguration.getInstance();
    	WebServerType webServerType = config.getWebServerType( this.getParameters() );
    	if ( webServerType.isVersionListEnabled() )
    	{
    		this.addScope( "web-server-version" );
    	}
    	
    	return super.isScopeExist( isMandatory );
    }    
    
    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "web-detected-collect-extended-information";
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // The default is false whatever the server type.
        this.getDefaults().setDefaultValue( "web-detected-collect-extended-information" , false );
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }    

    
    @Override
    protected boolean isEnabled() throws PssInternalException
    {
    	boolean return_flag = false;
    	// Parameters are taken from the setup process here rather than through
    	// this.getParameters(), and are passed both to the type lookup and to isExtendedEnabled.
    	SetupParameters params = this.getSetupProcess().getParameters();
    	CollectorInstallConfiguration	config = CollectorInstallConfiguration.getInstance();
    	WebServerType	type = config.getWebServerType( params );
    
    	// The returned flag is simply the result of isExtendedEnabled for these parameters.
    	if ( type.isExtendedEnabled( params ) ) 
		{
    		return_flag = true;
		}
   
    	return return_flag;
  
    }   
}
