/*
 * Checks the format of the db2-partition value. It runs as a syntax-priority entry with no user
 * response, and its scope is tied to that one parameter.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Syntax check of the DB2 partition.
 */
public class EntryDb2PartitionSyntax extends CollectionEntryNoResponse
{
    /**
     * @param _process
     * @throws PssInternalException
     */
    public EntryDb2PartitionSyntax ( SetupProcess _process ) throws PssInternalException
    {
        super(_process);
        // Scoping to db2-partition links this check to the value that EntryDb2Partition collects,
        // or defaults to "0" when the database is not partitioned.
        addScope("db2-partition");
    }

    /**
     * Validates that the partition is an integer.
     * @throws PssInternalException
     */
    @Override
    protected void execute ( ) throws PssInternalException
    {
        getParameters().validateInteger("db2-partition", true);
    }

    @Override
    protected CollectionEntryPriority getPriority ( ) throws PssInternalException
    {
        // SYNTAX priority places this check with the other format checks in this package, such as
        // EntryDb2PortSyntax and EntryDb2SapSyntax.
        return CollectionEntryPriority.SYNTAX;
    }
}
