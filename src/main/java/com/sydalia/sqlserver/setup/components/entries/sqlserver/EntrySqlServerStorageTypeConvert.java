/*
 * Turns the four separate storage add-on flags into the single install-storage-type code, checking
 * them in a fixed order: symmetric, Hitachi, HP, then Windows. The first flag found true decides
 * the code and the rest are ignored. Missing flags count as false, and when none is true the
 * storage type is left untouched.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

/**
 * Setup process entry revolves around the Storage of the SqlServer product.
 * <p>
 * This entry class converts the separate storage add-on parameters into the single storage type parameter.
 * </p>
 */
public class EntrySqlServerStorageTypeConvert extends CollectionEntryNoResponse
{
    /**
     * Default constructor.
     * @param process
     *  The parent setup process.
     * @throws PssInternalException
     *  an unexpected failure.
     */
    public EntrySqlServerStorageTypeConvert (SetupProcess process) throws PssInternalException
    {
        super (process);
    }

    /** @see com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse#execute() */
    @Override
    protected void execute() throws PssInternalException
    {
        // Example: with install-hp-storage and install-symmetric both true, this branch wins and
        // the stored type is the symmetric mapping code.
        if (getParameters().getParameterValueAsBooleanWithDefault("install-symmetric", false))
        {
            setParameterAndForceDefaults("install-storage-type", 
                RegisteredProductSqlServer.INSTALLATION_SYMMETRIC_MAPPING.getCode());
            // Returning here keeps a later, lower-precedence flag from overwriting the chosen
            // code.
            return;
        }
        if (getParameters().getParameterValueAsBooleanWithDefault("install-hitachi-storage", false))
        {
            setParameterAndForceDefaults("install-storage-type", 
                RegisteredProductSqlServer.INSTALLATION_HITACHI.getCode());
            return;
        }
        if (getParameters().getParameterValueAsBooleanWithDefault("install-hp-storage", false))
        {
            setParameterAndForceDefaults("install-storage-type", 
                RegisteredProductSqlServer.INSTALLATION_HP.getCode());
            return;
        }
        if (getParameters().getParameterValueAsBooleanWithDefault("install-windows-storage", false))
        {
            setParameterAndForceDefaults("install-storage-type", 
                RegisteredProductSqlServer.INSTALLATION_WINDOWS.getCode());
            return;
        }
    }

    /** @see com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse#getPriority() */
    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
        // Uses the same SYNTAX priority as the boolean flag checks and the storage type validator.
        return CollectionEntryPriority.SYNTAX;
    }
}
