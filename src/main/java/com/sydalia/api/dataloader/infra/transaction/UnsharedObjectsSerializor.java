package com.sydalia.api.dataloader.infra.transaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes collections element by element with writeUnshared, so every element is written whole
 * even when the same stream wrote it before. The format is the element count, then the elements
 * (for a map: key, then value).
 */
public class UnsharedObjectsSerializor
{
	public static void writeList(Collection<?> list, ObjectOutputStream out) throws IOException
	{
		out.writeInt(list.size());
		Iterator<?> iter = list.iterator();
		while (iter.hasNext())
		{
			out.writeUnshared(iter.next());
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> void readList(List<T> list, ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		int size = in.readInt();
		for (int i = 0; i < size; i++)
		{
			list.add((T) in.readObject());
		}
	}

	public static void writeMap(Map<?, ?> map, ObjectOutputStream out) throws IOException
	{
		out.writeInt(map.size());
		Iterator<? extends Map.Entry<?, ?>> iter = map.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<?, ?> entry = iter.next();
			out.writeUnshared(entry.getKey());
			out.writeUnshared(entry.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	public static <K, V> void readMap(Map<K, V> map, ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		int size = in.readInt();
		for (int i = 0; i < size; i++)
		{
			K key = (K) in.readObject();
			V value = (V) in.readObject();
			map.put(key, value);
		}
	}
}
