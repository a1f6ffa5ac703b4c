package com.sydalia.autodiscovery.shared.util;

import java.util.Map;

public class MapUtils
{

	/**
	 * remove every key contained in arr from the map; does nothing if the map is null
	 */
	public static void removeArray(Map<?, ?> map, Object[] arr)
	{
		// Keys that are not in the map are ignored. When the map is not null, arr must not be
		// null.
		if (map != null)
		{
			for (int i = 0;i< arr.length;i++)
			{
				map.remove(arr[i]);
			}
		}
	}

	/**
	 * transforms the map into a string with following structure key<delimiterBetweenKeyValue>value<delimiterBetweenKeys> etc...
	 * @param map
	 * @param delimiterBetweenKeyValue - string which serves a delimiter between a key and value
	 * @param delimiterBetweenKeys - string which serves a delimiter between between keys
	 * @return the resulting string, empty if the map is null
	 */
	public static String mapToString(Map<?, ?> map, String delimiterBetweenKeyValue, String delimiterBetweenKeys)
	{
		// Each pair, the last one included, is followed by delimiterBetweenKeys. {a=1, b=2} with
		// "=" and ";" gives "a=1;b=2;" in the map's iteration order. Null keys and values print as
		// "null".
		StringBuffer resultSB = new StringBuffer();
		if (map != null)
		{
			Object[] setArray = map.entrySet().toArray();
			for (int i = 0; i < setArray.length; i++)
			{
				Map.Entry<?, ?> tmpEntry = (Map.Entry<?, ?>)setArray[i];
				resultSB.append(tmpEntry.getKey() + delimiterBetweenKeyValue + tmpEntry.getValue() + delimiterBetweenKeys);
			}
		}
		return resultSB.toString();
	}
}
