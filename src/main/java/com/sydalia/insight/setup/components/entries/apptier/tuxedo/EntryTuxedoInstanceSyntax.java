/*
 * Syntax-priority check that tuxedo-config-file and tuxedo-directory are both non-empty.
 * tuxedo-version is in scope too, but it is not validated here; EntryTuxedoVersionSyntax checks
 * it.
 */
package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryTuxedoInstanceSyntax extends CollectionEntryNoResponse {

    public EntryTuxedoInstanceSyntax(SetupProcess p_setupProcess) throws PssInternalException {
        super(p_setupProcess);
        addScope("tuxedo-config-file");
        addScope("tuxedo-directory");
        addScope("tuxedo-version");
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        // SYNTAX priority places this entry with the other syntax checks, such as
        // EntryTuxedoVersionSyntax.
        return(CollectionEntryPriority.SYNTAX);
    }

    @Override
    protected void execute() throws PssInternalException {
        // The config file is checked before the directory, so an empty config file is reported
        // first.
        getParameters().validateNotEmpty("tuxedo-config-file", true);
        getParameters().validateNotEmpty("tuxedo-directory", true);
    }
}
