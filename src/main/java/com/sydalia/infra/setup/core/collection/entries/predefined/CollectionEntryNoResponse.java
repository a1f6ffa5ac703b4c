package com.sydalia.infra.setup.core.collection.entries.predefined;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntry;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * This class defines collection entry that provides NO response.
 * <p>
 * The use of CollectionEntryNoResponse is the same as CollectionEntry - the only thing omitted is the invoke() function.<br>
 * User should rather overload the execute() method.
 *
 *
 */
public abstract class CollectionEntryNoResponse extends CollectionEntry
{
    /**
     * Class constructor.
     *
     * @param process
     *            setup process which the collection entry is part of
     *
     * @throws PssInternalException
     */
    public CollectionEntryNoResponse( SetupProcess process ) throws PssInternalException
    {
        super( process );
    }

    /**
     * Performs the work of the collection entry.
     *
     * @throws PssInternalException
     *
     * @see CollectionEntry for more info
     */
    protected abstract void execute() throws PssInternalException;

    /**
     * Runs {@link #execute()} and provides no response.
     *
     * @return always null
     *
     * @see CollectionEntry#invoke()
     */
    @Override
    public Element invoke() throws PssInternalException
    {
        // Any exception from execute() propagates unchanged, so a failed run never reaches the
        // null return.
        execute();
        // Every entry of this kind returns a null Element, so callers of invoke() must accept a
        // null response.
        return null;
    }
}
