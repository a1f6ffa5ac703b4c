/*
 * Verifies, without a user response, that web-configuration-file is not empty when web-type equals
 * WebServerTypeCode.APACHE or WebServerTypeCode.IPLANET. Every other type passes with any value,
 * including an empty one.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebConfigurationFileVerify extends CollectionEntryNoResponse
{
    /********************************************************************************************/
    /*** Constructor                                                                          ***/
    /********************************************************************************************/
    public EntryWebConfigurationFileVerify( SetupProcess process ) throws PssInternalException
    {
        super( process );
        this.addScope( "web-type" );
        this.addScope( "web-configuration-file" );
    }
    
    /********************************************************************************************/
    /*** Overwritten methods                                                                  ***/
    /********************************************************************************************/
    @Override
    protected boolean isMandatory() throws PssInternalException
    {
        // The check is never mandatory, whatever the parameters.
        return false;
    }

    @Override
    protected void execute() throws PssInternalException
    {
        String type = this.getParameters().getParameterValue( "web-type" , true );
        // Example: web-type equal to the IPLANET code with web-configuration-file left at its
        // empty default fails validateNotEmpty, while the same empty value with any other type
        // passes.
        if ( WebServerTypeCode.APACHE.equals( type ) == true || WebServerTypeCode.IPLANET.equals( type ) == true )
        {
            this.getParameters().validateNotEmpty( "web-configuration-file" , true );
        }
    }
}
