package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Setup process entry revolves around the PsoftExt add-on of the SqlServer product.
 * <p>
 * This entry class is a dedicated syntax verifier for the PsoftExt add-on of the SqlServer product.
 * </p>
 */
public class EntrySqlServerSyntaxOptionalAddonPsoft extends CollectionEntryNoResponse
{
    /**
     * Default constructor.
     * @param process
     *  The parent setup process.
     * @throws PssInternalException
     *  an unexpected failure.
     */
    public EntrySqlServerSyntaxOptionalAddonPsoft (SetupProcess process) throws PssInternalException
    {
        // Scoped to the single flag it checks.
        super (process);
       addScope ("install-psoft-extension");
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
        // Checks only the format of the flag. EntrySqlServerPsoftValidate checks it again before
        // reading it and applying the interpoint rule.
        getParameters().validateBoolean("install-psoft-extension", true);
    }
}
