package com.sydalia.infra.setup.core.collection.entries;

import com.sydalia.infra.setup.core.types.Priority;

/**
 * Order in which the entries of a collection are scanned, lowest value first: the parallelism
 * check, then the entries that fix or bypass values, the syntax checks, the dependency checks,
 * the high ones, the normal ones, and last the version and support-matrix checks that need the
 * detected values.
 */
public class CollectionEntryPriority extends Priority
{
    public static final CollectionEntryPriority PARALLELISM = new CollectionEntryPriority(10f);
    public static final CollectionEntryPriority VALUES_BYPASS_SERVER = new CollectionEntryPriority(20f);
    public static final CollectionEntryPriority VALUES_BYPASS = new CollectionEntryPriority(30f);
    public static final CollectionEntryPriority SYNTAX = new CollectionEntryPriority(40f);
    public static final CollectionEntryPriority DEPENDENCIES = new CollectionEntryPriority(50f);
    public static final CollectionEntryPriority HIGHER = new CollectionEntryPriority(60f);
    public static final CollectionEntryPriority HIGH = new CollectionEntryPriority(70f);
    public static final CollectionEntryPriority NORMAL = new CollectionEntryPriority(100f);
    public static final CollectionEntryPriority VERSION_MATCH = new CollectionEntryPriority(110f);
    public static final CollectionEntryPriority SUPPORT_MATRIX = new CollectionEntryPriority(120f);

    private CollectionEntryPriority(float priority)
    {
        super(priority);
    }
}
