/*
 * Collects the path of the web server configuration file as web-configuration-file, with an empty
 * string as the default. The entry depends on web-type and is enabled only in install mode, and
 * only when the web server type found through CollectorInstallConfiguration enables a
 * configuration file. EntryWebConfigurationFileVerify later requires the value to be non-empty for
 * some types. EntryWebDetectedSite can fill it from the detector's configFile output.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;

public class EntryWebConfigurationFile extends CollectionEntryDetectOneField
{
    /********************************************************************************************/
    /*** Constructor                                                                          ***/
    /********************************************************************************************/
    public EntryWebConfigurationFile( SetupProcess process ) throws PssInternalException
    {
        super( process );
        this.addScope( "web-type" );
    }
    /********************************************************************************************/
    /*** Overwritten methods                                                                  ***/
    /********************************************************************************************/
    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "web-configuration-file";
    }
    
    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // The empty default leaves the field blank until detection or the user supplies a path.
        this.getDefaults().setDefaultValue( "web-configuration-file" , "" );
    }

    @Override
    protected boolean isEnabled() throws PssInternalException
    {
    	// Any mode other than install disables the entry, whatever the server type.
    	if ( (this.getSetupProcess().getMode() instanceof SetupModeInstall) )
		{
    		SetupParameters	params = this.getParameters();
    		
    		CollectorInstallConfiguration	config = CollectorInstallConfiguration.getInstance();
    		WebServerType	webServerType = config.getWebServerType( params );
               
    		if ( webServerType.isConfigFileEnabled() )
    			return true;
    		return false;
        }
		
        return false;
    }
    
}
