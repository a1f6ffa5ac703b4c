package com.sydalia.shared.loader;

import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The partitions a load writes to, by table: while the load runs they are to be locked for share
 * so that no maintenance job drops them.
 */
public class PartitionLockManagerHolder {
    private final Hashtable<String, Set<String>> m_partitionsForShare = new Hashtable<String, Set<String>>();

    public synchronized void addOnePartitionNameForShare(String partitionName, String tableName) {
        Set<String> partitions = m_partitionsForShare.get(tableName);
        if (partitions == null) {
            partitions = new LinkedHashSet<String>();
            m_partitionsForShare.put(tableName, partitions);
        }
        partitions.add(partitionName);
    }
}
