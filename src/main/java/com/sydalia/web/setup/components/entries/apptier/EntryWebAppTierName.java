/*
 * Supplies the default app-tier name for web instances. A fixed name is used when
 * web-application-used matches WebApplicationTypeEnum.PEOPLESOFT; otherwise the name comes from
 * the base class EntryAppTierName.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierName;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.types.WebApplicationTypeEnum;

public class EntryWebAppTierName extends EntryAppTierName
{
    /********************************************************************************************/
    /*** Constructor                                                                          ***/
    /********************************************************************************************/
    public EntryWebAppTierName( SetupProcess process ) throws PssInternalException
    {
        super( process );
    }

    /********************************************************************************************/
    /*** Overwritten methods                                                                  ***/
    /********************************************************************************************/
    public static String getDefaultApptierName( SetupProcessAppTier process ) throws PssInternalException
    {	
        // This static method hides EntryAppTierName.getDefaultApptierName rather than overriding
        // it, so Java selects it only when the call names EntryWebAppTierName. Example: with
        // web-application-used matching PEOPLESOFT the result is Web_PeopleSoft. Any other value
        // returns whatever the base class computes for the same process.
        String applicationUsed = process.getParameters().getParameterValue( "web-application-used" , false );
        if ( WebApplicationTypeEnum.PEOPLESOFT.equals( applicationUsed ) == true )
        {
        	return "Web_PeopleSoft";
        }
    	return EntryAppTierName.getDefaultApptierName( process );
    }
}
