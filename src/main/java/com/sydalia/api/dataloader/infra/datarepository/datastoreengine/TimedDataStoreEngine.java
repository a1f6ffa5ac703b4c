package com.sydalia.api.dataloader.infra.datarepository.datastoreengine;

/**
 * A store whose rows carry an update time, so a repository reloads only after a change.
 */
public interface TimedDataStoreEngine extends DataStoreEngine {
    /**
     * @param prevMaxUpdateTime the value this call returned last time
     * @return the latest update time of the stored rows; prevMaxUpdateTime when it cannot be read.
     */
    public long getMaxUpdateTime(long prevMaxUpdateTime);
}
