/*
 * Setup entry that only verifies the distribution source, and in simulate runs it keeps its done
 * state unrecorded so that a later real run still executes it.
 */
package com.sydalia.infra.setup.components.entries.process;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDistributionSourceOk extends CollectionEntryNoResponse
{
    //C'tor
    public EntryDistributionSourceOk(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    //Overridden
    @Override
    public void setDone(boolean isDone, boolean isSimulate)
    {
        // In simulate mode the base class never sees the call, so the entry is not marked done or
        // undone.
        if (isSimulate)
        {
            //don't record the state while simulating
        }
        else
        {
            super.setDone(isDone, isSimulate);
        }
    }
    
    @Override
    protected void execute() throws PssInternalException
    {
        // Any exception thrown by the verification propagates and fails the entry.
        DistributionSource.verifyDistributionSourceOk();
    }
}
