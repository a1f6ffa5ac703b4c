/*
 * Checks, without asking the user anything, that a requested extended-information collection is
 * supported by the web server type. When it is not, it raises an InfraException built from
 * UiMessage 17650. The check is scoped on web-type and web-detected-collect-extended-information
 * and is skipped when install-instrumentation is false.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;

public class EntryWebCollectExtendedInformationValidate extends CollectionEntryNoResponse
{

    /********************************************************************************************/
    /*** Constructor                                                                          ***/
    /********************************************************************************************/
    public EntryWebCollectExtendedInformationValidate( SetupProcess process ) throws PssInternalException
    {
        super( process );
        this.addScope( "web-type" );
        this.addScope( "web-detected-collect-extended-information" );
    }
    
    /********************************************************************************************/
    /*** Overwritten methods                                                                  ***/
    /********************************************************************************************/
    @Override
    protected boolean isMandatory() throws PssInternalException
    {
        // The base decision is respected first; install-instrumentation is consulted only after
        // it.
        if ( !super.isMandatory() )
            return false;
        
        // With install-instrumentation false the entry is not mandatory, whatever the extended
        // flag holds.
        if ( this.getParameters().getParameterValueAsBoolean( "install-instrumentation" , true ) == false )
            return false;
        
        return true;
    }
    
    @Override
    protected void execute() throws PssInternalException
    {
        SetupParameters params = this.getParameters();
        // The value is validated as a boolean before it is read as one below.
        params.validateBoolean( "web-detected-collect-extended-information" , true );
        // Get value 
        boolean isExtended = params.getParameterValueAsBoolean( "web-detected-collect-extended-information" , true );

        CollectorInstallConfiguration config = CollectorInstallConfiguration.getInstance();
        WebServerType webServerType = config.getWebServerType( params );
        boolean isSupported = webServerType.isExtendedEnabled( params );
        
        // Only the combination of requested but unsupported raises the error. A false value is
        // always accepted, and true is accepted whenever isExtendedEnabled returns true.
        if ( isExtended == true && isSupported == false )
        {
            UiMessage msg = new UiMessage( 17650 );
            // The message carries the parameter name, so the error points at
            // web-detected-collect-extended-information.
            msg.setParameter( "parameter-name" , "web-detected-collect-extended-information" );
            throw new InfraException( msg );
        }
    }
}
