package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Setup process entry revolves around the Storage of the SqlServer product.
 * <p>
 * This entry class is a dedicated syntax verifier for the Hitachi Storage add-on to the SqlServer product.
 * </p>
 */
public class EntrySqlServerSyntaxOptionalAddonHitachiStorage extends CollectionEntryNoResponse
{
    /**
     * Default constructor.
     * @param process
     *  The parent setup process.
     * @throws PssInternalException
     *  an unexpected failure.
     */
    public EntrySqlServerSyntaxOptionalAddonHitachiStorage (SetupProcess process) throws PssInternalException
    {
        // Scoped to the single flag it checks.
        super (process);
       addScope ("install-hitachi-storage");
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
        // Checks only the format of the flag. EntrySqlServerStorageTypeConvert turns it into the
        // storage type, where Hitachi ranks below symmetric only.
        getParameters().validateBoolean("install-hitachi-storage", true);
    }
}
