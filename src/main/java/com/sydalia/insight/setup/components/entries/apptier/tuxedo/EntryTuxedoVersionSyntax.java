package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.versions.FactoryTuxedoVersion;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

/**
 * Syntax-priority check on tuxedo-version. The value must be non-empty, and it must be one of the
 * version codes the factory currently lists.
 */
public class EntryTuxedoVersionSyntax extends CollectionEntryNoResponse {

    public EntryTuxedoVersionSyntax(SetupProcess p_setupProcess) throws PssInternalException {
        super(p_setupProcess);
        addScope("tuxedo-version");
    }

    @Override
    protected void execute() throws PssInternalException {
        // The emptiness check comes first, so an empty value is reported as empty rather than as a
        // code that is not allowed.
        getParameters().validateNotEmpty("tuxedo-version", true);
        // Codes are read from the factory on every run, so a version added to the factory is
        // accepted here without changes to this entry.
        LinkedList<String> versions = new FactoryTuxedoVersion().getAllVersionsCodes();
        getParameters().validateCollection("tuxedo-version", true, versions, true);
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return(CollectionEntryPriority.SYNTAX);
    }
}
