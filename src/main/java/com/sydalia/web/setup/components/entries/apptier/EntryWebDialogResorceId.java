/*
 * Collects web-dialog-resource-id, whose default is the dialog resource id that
 * CollectorInstallConfiguration holds for the current web server type. Only web-type is added as a
 * scope, because the type is all the default needs.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;

public class EntryWebDialogResorceId extends CollectionEntryDetectOneField
{
    /********************************************************************************************/
    /*** Constructor                                                                          ***/
    /********************************************************************************************/
    public EntryWebDialogResorceId( SetupProcess process ) throws PssInternalException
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

        return "web-dialog-resource-id";
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
    	SetupParameters	params = this.getParameters();
    	CollectorInstallConfiguration	config = CollectorInstallConfiguration.getInstance();
    	WebServerType	webServerType = config.getWebServerType( params );
    	String resId = webServerType.getDialogResorceId();
 
	    // The default follows the type alone: two setups with the same web-type get the same
	    // resource id.
	    this.getDefaults().setDefaultValue( "web-dialog-resource-id" , resId );
    }
}
