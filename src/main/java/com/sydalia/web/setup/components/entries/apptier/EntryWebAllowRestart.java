/*
 * Collects the web-allow-restart setting through the one-field detector base class and lets the
 * user edit it. Its default comes from the web server type: true only when web-type equals
 * WebServerTypeCode.IIS, false for every other value.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebAllowRestart extends CollectionEntryDetectOneField
{
    /********************************************************************************************/
    /*** Constructor                                                                          ***/
    /********************************************************************************************/
    public EntryWebAllowRestart( SetupProcess process ) throws PssInternalException
    {
        super( process );
        // handleDefaults reads web-type, so web-type is registered as a scope this entry depends
        // on.
        this.addScope( "web-type" );

    }
    /********************************************************************************************/
    /*** Overwritten methods                                                                  ***/
    /********************************************************************************************/

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "web-allow-restart";
    }
    
    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        // Editing stays allowed for every web server type, including the case where the default is
        // true.
        return true;
    }    

    @Override
    protected void handleDefaults() throws PssInternalException
    {
    	String webType = this.getParameters().getParameterValue( "web-type" , true );
    	// Example: web-type equal to WebServerTypeCode.IIS gives a default of true. Any other
    	// type, such as WebServerTypeCode.APACHE, takes the else branch and gives false.
    	if ( WebServerTypeCode.IIS.equals( webType ) == true )
    	{
    		this.getDefaults().setDefaultValue( "web-allow-restart" , true );
    	}
    	else
    	{
    		this.getDefaults().setDefaultValue( "web-allow-restart" , false );
    	}

    }
}
