package com.sydalia.api.sharedutil.utilities;

import java.nio.charset.StandardCharsets;

public class Hashing
{
	private static final long FNV_OFFSET = 0xcbf29ce484222325L;
	private static final long FNV_PRIME = 0x100000001b3L;

	/**
	 * A 64-bit FNV-1a hash of the UTF-8 bytes, so equal keys always give equal values across
	 * runs. A null key hashes as the empty string.
	 */
	public static long hashKey(String key)
	{
		long hash = FNV_OFFSET;
		if (key == null)
		{
			return hash;
		}
		byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++)
		{
			hash ^= (bytes[i] & 0xff);
			hash *= FNV_PRIME;
		}
		return hash;
	}
}
