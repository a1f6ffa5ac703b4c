package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

import java.util.LinkedList;

/**
 * Setup process entry revolves around the Storage of the SqlServer product.
 * <p>
 * This entry class verifies that the selected storage type is one of the supported types,
 * and drops the symmetric DB file default when symmetric mapping is not selected.
 * </p>
 */
public class EntrySqlServerStorageTypeValidate extends CollectionEntryNoResponse
{
    /**
     * Default constructor.
     * @param process
     *  The parent setup process.
     * @throws PssInternalException
     *  an unexpected failure.
     */
    public EntrySqlServerStorageTypeValidate (SetupProcess process) throws PssInternalException
    {
        super (process);
       addScope ("install-storage-type");
    }

    /** @see com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse#getPriority() */
    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
        return CollectionEntryPriority.SYNTAX;
    }

    /** @see com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse#execute() */
    @Override
    protected void execute() throws PssInternalException
    {
        // The accepted values: the empty string, produced when the storage entry is disabled, plus
        // the four codes offered by EntrySqlServerStorageType. A new storage type must be added
        // both here and there.
        LinkedList<String> list = new LinkedList<String> ();
        list.add("");
        list.add(RegisteredProductSqlServer.INSTALLATION_HP.getCode());
        list.add(RegisteredProductSqlServer.INSTALLATION_HITACHI.getCode());
        list.add(RegisteredProductSqlServer.INSTALLATION_WINDOWS.getCode());
        list.add(RegisteredProductSqlServer.INSTALLATION_SYMMETRIC_MAPPING.getCode());
        getParameters().validateCollection("install-storage-type", true, list, true); 
        String type = getParameters().getParameterValue("install-storage-type", true);
        // A symmetric DB file default is kept only for the symmetric mapping type.
        if (!RegisteredProductSqlServer.INSTALLATION_SYMMETRIC_MAPPING.getCode().equals(type)) getDefaults().removeDefaultValue("install-symmetric-db-file");
    }
}
