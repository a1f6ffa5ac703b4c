/*
 * Collects web-application-used-version, the version of the chosen application, from a list built
 * by walking CollectorInstallConfiguration. The walk goes from web server type to server version
 * to the application named in the parameters, whose version names form the choices. The entry
 * depends on web-type, the collector server and web-application-used, plus web-server-version when
 * the type has a version list. It is shown only in install mode when the application enables a
 * version list. It is mandatory only when the server type has a version list and its version has
 * an applications list.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.Application;
import com.sydalia.web.setup.components.configuration.ApplicationVersion;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;
import com.sydalia.web.setup.components.configuration.WebServerVersion;

import java.util.List;

public class EntryWebApplicationVersion extends CollectionEntryDetectList
{
    /********************************************************************************************/
    /*** Constructor                                                                          ***/
    /********************************************************************************************/
    public EntryWebApplicationVersion( SetupProcess process ) throws PssInternalException
    {
    	super( process );
    	this.addScope( "web-type" );
    	this.addScope( "collector-server-machine-name" ); 
    	// The application is looked up from web-application-used, so that parameter must be
    	// present before this entry can build its list or defaults.
    	this.addScope( "web-application-used" );
    }

    /********************************************************************************************/
    /*** Overwritten methods                                                                    ***/
    /********************************************************************************************/
    @Override
    protected boolean isScopeExist( boolean isMandatory ) throws PssInternalException
    {    
    	// Dropped on every call because the scope set persists on this object. A type switched to
    	// one without a version list must not keep this requirement.
    	this.removeScope( "web-server-version" ); // Undo force scopes
    	
    	// Stops before the configuration lookup while web-type or any other base scope is still
    	// missing.
    	if ( !super.isScopeExist( isMandatory ) )
    		return false;
    	
    	CollectorInstallConfiguration config = CollectorInstallConfiguration.getInstance();
    	WebServerType webServerType = config.getWebServerType( this.getParameters() );
    	if ( webServerType.isVersionListEnabled() )
    	{
    		this.addScope( "web-server-version" );
    	}
    	
    	// Re-checks with web-server-version added, so the server version is known before getList
    	// reads it.
    	return super.isScopeExist( isMandatory );
    }
    
	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return( "web-application-used-version" );
	}
	
	@Override
	protected boolean isDefaultMustBeFromList()
	{
		return( true );
	}
	
	@Override
	protected List<String> getList() throws PssInternalException
	{
		SetupParameters	params = this.getParameters();
		CollectorInstallConfiguration	config = CollectorInstallConfiguration.getInstance();
		WebServerType	type = config.getWebServerType( params );
		WebServerVersion	version = type.getWebServerVersion( params );
		// getApplication resolves the application from the parameters. handleDefaults and the
		// static isEnabled follow this same chain.
		Application		application = version.getApplication( params );

		return( application.getApplicationVersionNames() );
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
		SetupParameters	params = this.getParameters();
		CollectorInstallConfiguration	config = CollectorInstallConfiguration.getInstance();
		WebServerType	type = config.getWebServerType( params );
		WebServerVersion	version = type.getWebServerVersion( params );
		Application		application = version.getApplication( params );

		String value = null;
		// Unlike the application entry, this loop does not break, so when several versions are
		// flagged as selected the last one wins. Example: selected flags on the second and fourth
		// versions leave the fourth's name as the default.
		for ( ApplicationVersion appver : application.getApplicationVersions() )
		{
			if ( appver.isSelected() )
			{
				value = appver.getName();
			}
		}				
		
		// With no selected version, nothing is written here and the base handleDefaults below
		// decides the value.
		if ( value != null )
			this.getDefaults().setDefaultValue( "web-application-used-version" ,  value );
		
		super.handleDefaults(); // Make sure default value is in list - it will set the first value is needed
	}
	
	/**
	 * Static, so the same test can run from parameters alone without an entry object. The
	 * install-mode check lives only in the instance isEnabled below.
	 */
	public static boolean isEnabled( SetupParameters params ) throws PssInternalException
	{                
    	boolean return_flag = false;    	
    	
    	CollectorInstallConfiguration	config = CollectorInstallConfiguration.getInstance();
    	WebServerType	type = config.getWebServerType( params );
    	WebServerVersion	version = type.getWebServerVersion( params );
    	Application		application = version.getApplication( params );
        
        if ( application.isVersionListEnabled() )
        {
        	return_flag = true;
        }
        
        return return_flag;
	}
	
	@Override
    protected boolean isEnabled() throws PssInternalException
    {
        if ( (this.getSetupProcess().getMode() instanceof SetupModeInstall) )
        {
        	// Delegates to the static check, passing this entry's parameters.
        	return( EntryWebApplicationVersion.isEnabled( this.getParameters() ) );
        }
		
        return( false );
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
    	SetupParameters	params = this.getParameters();    
    	CollectorInstallConfiguration	config = CollectorInstallConfiguration.getInstance();
    	WebServerType	webType = config.getWebServerType( params );
        // All three conditions must hold. Example: a type with a version list whose version has no
        // applications list makes the entry optional.
        return (super.isMandatory() && webType.isVersionListEnabled() 
        		&& webType.getWebServerVersion( params ).isApplicationsListEnabled() ); 
    }
}
