package com.sydalia.autodiscovery.shared.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most maxSize entries, dropping the least recently used one when a new entry
 * would pass the limit.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V>
{
    static final long serialVersionUID = 49L;

    private int m_maxSize;

    public LRUCache(int maxSize)
    {
        super(16, 0.75f, true);
        m_maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
    {
        return size() > m_maxSize;
    }
}
