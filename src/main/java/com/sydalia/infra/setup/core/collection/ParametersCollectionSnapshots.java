package com.sydalia.infra.setup.core.collection;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * This class keeps a collection of snapshots, in this session. Once a GUI
 * request is to go back from a certain request, the given stored parameter
 * collection is reloaded.
 */
public class ParametersCollectionSnapshots
{
    /**
     * Session name, keeps the snapshots of all processes by process name.
     */
    private static final String SESSION_NAME_SET = "PARAMETERS_COLLECTION_SNAPSHOT__ALL"; //$NON-NLS-1$

    /**
     * Snapshots of this set.
     */
    private LinkedList<ParametersCollectionSnapshot> m_snapshots;

    /**
     * Ctor.
     */
    public ParametersCollectionSnapshots()
    {
        m_snapshots = new LinkedList<ParametersCollectionSnapshot>();
    }

    /**
     * Loads self from session.
     * 
     * @param guiApi
     *            An instance.
     * @param process
     *            Process to load from.
     * @param resetSession
     *            When true, session is always reset.
     * @return An instance.
     * @throws PssInternalException
     */
    private static ParametersCollectionSnapshots loadSelf(GuiApiProgress guiApi, 
        SetupProcess process, boolean resetSession) throws PssInternalException
    {
        HashMap<String, ParametersCollectionSnapshots> all = trackAll(guiApi, resetSession);
        ParametersCollectionSnapshots snapshots = all.get(process.getName());
        if (snapshots == null)
        {
            snapshots = new ParametersCollectionSnapshots();
            all.put(process.getName(), snapshots);
        }
        return snapshots;
    }
    
    /**
     * Loads a collection of all snapshots.
     * 
     * @param guiApi
     *            An instance.
     * @param resetSession
     *            When true, session is always reset.
     * @return An instance.
     * @throws PssInternalException
     */
    private static HashMap<String, ParametersCollectionSnapshots> trackAll(
        GuiApiProgress guiApi, boolean resetSession) throws PssInternalException
    {
        // A reset replaces the whole map, dropping the snapshots of every process in the session,
        // not just this one.
        HashMap<String, ParametersCollectionSnapshots> all = (HashMap<String, ParametersCollectionSnapshots>) guiApi.getSessionObject(
            SESSION_NAME_SET, false);
        if (resetSession == true || all == null)
        {
            all = new HashMap<String, ParametersCollectionSnapshots>();
            guiApi.setSessionObject(SESSION_NAME_SET, all);
        }
        return all;
    }

    /**
     * Loads parameters collection from snapshots.
     * 
     * @param progressApi
     *            Collection request.
     * @param request
     *            Gui request.
     * @param process
     *            A process for which to load.
     * @param resetSession
     *            When true, session is always reset.
     * @return Initialized parameters collection, process and gui api are updated.
     * @throws PssInternalException
     */
    public static ParametersCollection load(GuiApiProgress progressApi, Element request,
        SetupProcess process, boolean resetSession) throws PssInternalException
    {
        ParametersCollectionSnapshots self = loadSelf(progressApi, process, resetSession);
        return self.getByRequest(progressApi, request, process);
    }

    /**
     * Reverts the current snapshot for the given process, by removing the last
     * snapshot for it.
     * 
     * @param progressApi
     *            Collection request.
     * @param process
     *            Used to identify the process's snapshot to revert.
     * @throws PssInternalException
     */
    public static void revert(GuiApiProgress progressApi, SetupProcess process)
        throws PssInternalException
    {
        ParametersCollectionSnapshots self = loadSelf(progressApi, process, false);
        self.revert();
    }
    
    /**
     * @see #revert(GuiApiProgress, SetupProcess).
     * 
     * @throws PssInternalException
     */
    private void revert() throws PssInternalException
    {
        ParametersCollectionSnapshot last = m_snapshots.getLast();
        m_snapshots.remove(last);
    }
    
    /**
     * Gets a snapshot by request information. When a snapshot of the request
     * exists, all snapshots taken after it are dropped; otherwise a new
     * snapshot is taken.
     * 
     * @param progressApi
     *            Collection request.
     * @param request
     *            Gui request.
     * @param process
     *            Used to identify the process's snapshot to create.
     * @return The ParametersCollection for request.
     * @throws PssInternalException
     */
    private ParametersCollection getByRequest(GuiApiProgress progressApi, 
        Element request, SetupProcess process) throws PssInternalException
    {
        ParametersCollection collection = null;
        Iterator<ParametersCollectionSnapshot> iterator = m_snapshots.iterator();
        // Snapshots are kept in request order. For A, B, C with the current request B, B's
        // collection is reused and C is removed, leaving A, B.
        while (iterator.hasNext())
        {
            ParametersCollectionSnapshot snapshot = iterator.next();
            if (collection != null)
            {
                // drop snapshots taken after the matching one
                iterator.remove();
                continue;
            }
            String snapshotRequestId = snapshot.getRequestId();
            String parallelRequestId = progressApi.getRequestId();
            // The match uses the current request id of the progress API. The request element is
            // not consulted.
            if (snapshotRequestId.equals(parallelRequestId) == true)
            {
                collection = snapshot.getCollection();
                SetupLogger.trace("rollback to request " + progressApi.getRequestId()); //$NON-NLS-1$
                SetupLogger.getLogger().fine(
                    "before rollback to request " + progressApi.getRequestId() //$NON-NLS-1$
                        + " " + toString()); //$NON-NLS-1$
            }
        }

        if (collection == null) // New snapshot, i.e. a new request case.
        {
            collection = getByNewRequest(progressApi, request, process);
        }
        // Always runs, for both a reused and a new collection. Entries then work on the caller's
        // process with the carried-over parameters.
        collection.updateSetupProcess(process, progressApi);
        SetupLogger.getLogger().fine(
            "snapshot status " + progressApi.getRequestId() + " " //$NON-NLS-1$ //$NON-NLS-2$
                + toString());
        return collection;
    }
    
    /**
     * Gets a snapshot by request, for a new request information.
     * 
     * @param progressApi
     *            Collection request.
     * @param request
     *            Gui request.
     * @param process
     *            Used to identify the process's snapshot to create.
     * @return The ParametersCollection for request.
     * @throws PssInternalException
     */
    private ParametersCollection getByNewRequest(GuiApiProgress progressApi, 
        Element request, SetupProcess process) throws PssInternalException
    {
        ParametersCollection collection;
        // The first request starts from an empty collection. Later ones continue from the newest
        // snapshot.
        if (m_snapshots.isEmpty() == true)
        {
            collection = new ParametersCollection(process);
        }
        else
        {
            ParametersCollectionSnapshot last = m_snapshots.getLast();
            collection = last.getCollection();
            /*
             * A new copy of the collection is created, so the previous
             * snapshot is not affected by later changes.
             */
            collection = collection.deepClone();
        }
        /*
         * Process and parameters are updated by the caller.
         */
        m_snapshots.addLast(new ParametersCollectionSnapshot(collection, progressApi.getRequestId()));
        return collection;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("requests in buffer are:\n"); //$NON-NLS-1$
        for (ParametersCollectionSnapshot snapshot : m_snapshots)
        {
            builder.append(snapshot);
            builder.append("\n"); //$NON-NLS-1$
        }
        return builder.toString();
    }
}
