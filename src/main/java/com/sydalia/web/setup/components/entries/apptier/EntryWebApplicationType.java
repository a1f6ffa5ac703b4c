/*
 * Collects web-application-used, the application on the selected web server, as a choice from a
 * list. Both the list and any preselected default come from CollectorInstallConfiguration: the web
 * server type is looked up from the parameters, then its server version, whose applications supply
 * the names. The entry is shown only in install mode, when that version enables an applications
 * list. Its scopes grow to include web-server-version whenever the server type has a version list,
 * so the version is known before the list is built.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.Application;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;
import com.sydalia.web.setup.components.configuration.WebServerVersion;

import java.util.List;

public class EntryWebApplicationType extends CollectionEntryDetectList
{
    /********************************************************************************************/
    /*** Constructor                                                                          ***/
    /********************************************************************************************/
    public EntryWebApplicationType( SetupProcess process ) throws PssInternalException
    {
    	super( process );
    	this.addScope( "web-type" );
    	this.addScope( "collector-server-machine-name" ); 
    }

    /********************************************************************************************/
    /*** Overwritten methods                                                                    ***/
    /********************************************************************************************/
    @Override
    protected boolean isScopeExist( boolean isMandatory ) throws PssInternalException
    {    
    	// The scope set lives on this object across calls, so the forced scope is dropped first.
    	// Otherwise a web type that no longer has a version list would still wait on
    	// web-server-version.
    	this.removeScope( "web-server-version" ); // Undo force scopes
    	
    	// The base scopes, including web-type, must exist before getWebServerType reads the type
    	// from the parameters, so a missing one stops the check here.
    	if ( !super.isScopeExist( isMandatory ) )
    		return false;
    	
    	CollectorInstallConfiguration config = CollectorInstallConfiguration.getInstance();
    	WebServerType webServerType = config.getWebServerType( this.getParameters() );
    	if ( webServerType.isVersionListEnabled() )
    	{
    		this.addScope( "web-server-version" );
    	}
    	
    	// Checked a second time so that the newly added web-server-version scope must also exist.
    	return super.isScopeExist( isMandatory );
    }    
    
	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return( "web-application-used" );
	}
	
	@Override
	protected boolean isDefaultMustBeFromList()
	{
		// Any default must be one of the names returned by getList.
		return( true );
	}
	
	@Override
	protected List<String> getList() throws PssInternalException
	{
		SetupParameters	params = this.getParameters();
		CollectorInstallConfiguration	config = CollectorInstallConfiguration.getInstance();
		WebServerType	type = config.getWebServerType( params );
		WebServerVersion	version = type.getWebServerVersion( params );

		// The names come from the applications of the selected server version, reached through the
		// web type and then the version chosen in the parameters.
		return( version.getApplicationNamesList() );
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
		SetupParameters	params = this.getParameters();
		CollectorInstallConfiguration	config = CollectorInstallConfiguration.getInstance();
		WebServerType	type = config.getWebServerType( params );
		WebServerVersion	version = type.getWebServerVersion( params );

		// The first application flagged as selected becomes the default and the loop stops, so
		// later selected ones are ignored. If none is selected, no default is set here.
		for ( Application application : version.getApplicationsList() )
		{
			if ( application.isSelected() )
			{
				this.getDefaults().setDefaultValue( this.getRequiredField() ,  application.getName() );
				break;
			}
		}				
		super.handleDefaults(); // Make sure default value is in list - it will set the first value is needed
	}

	@Override
    protected boolean isEnabled() throws PssInternalException
    {
		// Outside install mode the entry is always disabled, whatever the version says.
		if ( (this.getSetupProcess().getMode() instanceof SetupModeInstall) )
		{
	        SetupParameters	params = this.getParameters();    
	    	CollectorInstallConfiguration	config = CollectorInstallConfiguration.getInstance();
	    	WebServerType	type = config.getWebServerType( params );
	    	WebServerVersion	version = type.getWebServerVersion( params );
			
	    	return( version.isApplicationsListEnabled() );
		}
		
        return( false );
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
    	SetupParameters	params = this.getParameters();    
        // Mandatory only when the base class says so and the web server type has a version list. A
        // type without a version list never requires an application.
        return (super.isMandatory() && CollectorInstallConfiguration.getInstance().getWebServerType( params ).isVersionListEnabled()); 
    }
}
