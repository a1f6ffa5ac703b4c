package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.CollectionEntryForceAdvancedForFocal;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySqlServerForceAdvancedForFocal extends CollectionEntryForceAdvancedForFocal
{
    public EntrySqlServerForceAdvancedForFocal(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected String getFocalDefaultServerName() throws PssInternalException
    {
        // Goes through the SQL Server default-server entry, so a server that fails the focal check
        // counts as having no default here.
        return getEntries().getFirstEntryByClass(EntrySqlServerFocalDefaultServer.class).getDefaultServerName();
    }
}
