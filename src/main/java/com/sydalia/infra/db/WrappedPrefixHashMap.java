package com.sydalia.infra.db;

import java.util.HashMap;

/**
 * A hashmap wrapper that gets the content from another hashmap, 
 * after adding a given prefix to each requested key.
 * 
 * @param <K>
 * @param <V>
 */
public class WrappedPrefixHashMap<K, V> extends HashMap<K, V>
{
	private String m_prefix;
	private HashMap<K, V> m_original;
	
	public WrappedPrefixHashMap(HashMap<K, V> original, String prefix)
	{
		m_prefix = prefix;
		m_original = original;
	}
	
	@Override
	public V get(Object key)
	{
		return m_original.get(m_prefix + key);
	}
}
