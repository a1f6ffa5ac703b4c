/*
 * Serializes a HashMap while dropping entries that cannot be serialized. writeExternal
 * trial-writes each value and key into an ObjectOutputStream over a NullOutputStream, keeps only
 * the entries that write without an exception, and writes the survivors as one plain HashMap.
 * readExternal reads that HashMap back and copies its entries into this map.
 */
package com.sydalia.shared.util.collection;

import com.sydalia.shared.util.streams.NullOutputStream;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;

public class SafeSerializedHashMap<MyKey,MyValue> extends HashMap<MyKey,MyValue> implements Externalizable
{
	/**
	 * Externalizable deserialization creates the instance through this public no-argument
	 * constructor before readExternal runs.
	 */
	public SafeSerializedHashMap()
	{
	}

	/**
	 * Read external implementation for safe serialization.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// The object read must be the HashMap that writeExternal wrote.
		HashMap<MyKey,MyValue> map = (HashMap<MyKey,MyValue>)in.readObject();
		// The entries are added to whatever this map already holds.
		putAll(map);
	}

	/**
	 * Write external implementation for safe serialization.
	 * Entries that fail to serialize are skipped.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		NullOutputStream nullStream = new NullOutputStream();
		ObjectOutput objectBuffer = new ObjectOutputStream(nullStream);

		HashMap<MyKey,MyValue> keysToSerialize = new HashMap<MyKey,MyValue>();

		Iterator<MyKey> keys = keySet().iterator();
		while(keys.hasNext())
		{
			MyKey key = keys.next();
			MyValue object = get(key);
			try
			{
				// The value is written before its key, and a failure on either drops the whole
				// entry.
				objectBuffer.writeObject(object);
				objectBuffer.writeObject(key);
				keysToSerialize.put(key,object);
			}
			catch (Exception e)
			{
				CollectionLogger.getLogger().config("1002040", "serialize failed", null, e);
			}
		}
		out.writeObject(keysToSerialize);
	}
}
