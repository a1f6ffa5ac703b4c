package com.sydalia.infra.setup.core.collection.entries;

import static org.junit.Assert.assertEquals;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.shared.exception.PssInternalException;

import org.junit.Test;

/**
 * The entries of a setup process sit in one sorted set: several entries of one class and
 * priority, as a process adds them once per server, must all stay in it, and their order must not
 * depend on the side the comparison starts from.
 */
public class CollectionEntriesRulesTest
{
    @Test
    public void entriesOfOneClassAndPriorityAreAllKeptAndOrderedBothWays() throws Exception
    {
        SetupProcess process = new SetupProcessDummy(null);
        CollectionEntry first = new Step(process);
        CollectionEntry second = new Step(process);
        assertEquals(0, first.compareTo(first));
        assertEquals(-Integer.signum(first.compareTo(second)), Integer.signum(second.compareTo(first)));

        CollectionEntries entries = new CollectionEntries();
        entries.addEntry(first);
        entries.addEntry(second);
        entries.addEntry(first);
        assertEquals(2, entries.getAllEntriesByClass(Step.class).size());
    }

    private static class Step extends CollectionEntryNoResponse
    {
        Step(SetupProcess process) throws PssInternalException
        {
            super(process);
        }

        @Override
        protected void execute()
        {
        }
    }
}
