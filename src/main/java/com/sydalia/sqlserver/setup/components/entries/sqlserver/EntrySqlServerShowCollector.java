/*
 * Exposes one detected setup field, "sqlserver-show-collector", whose value comes only from the
 * current edition's add-server permission, so it shows whether a server other than the focal one
 * can be picked for the SQL Server collector.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.edition.FactoryEdition;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySqlServerShowCollector extends CollectionEntryDetectOneField {
    public EntrySqlServerShowCollector(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }
    
    @Override
    protected String getRequiredField() throws PssInternalException {
        return "sqlserver-show-collector";
    }
    
    /**
     * Nothing is cached here; each call asks FactoryEdition again for the current edition.
     */
    @Override
    protected String getValue() throws PssInternalException {
        // Same condition that enables server selection in EntrySqlServerGetServers, stored as the
        // text "true" or "false".
        boolean value = FactoryEdition.getEdition().isAddServerAllowed();
        return Boolean.toString(value);
    }
}
