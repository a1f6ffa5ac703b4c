/*
 * Declares an entry that collects the single field web-apache-configuration-file with the
 * one-field detector base class. It adds no scopes and overrides no defaults, so it relies wholly
 * on the base behaviour.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebApacheConfigurationFile extends CollectionEntryDetectOneField
{
    /********************************************************************************************/
    /*** Constructor                                                                          ***/
    /********************************************************************************************/
    public EntryWebApacheConfigurationFile( SetupProcess process ) throws PssInternalException
    {
        super( process );
    }
    /********************************************************************************************/
    /*** Overwritten methods                                                                  ***/
    /********************************************************************************************/
    @Override
    protected String getRequiredField() throws PssInternalException
    {
        // EntryWebDetectedSite maps the detector output apacheConfigFile to this same parameter,
        // but only when web-type is WebServerTypeCode.ORACLE_AS.
        return "web-apache-configuration-file";
    }

}
