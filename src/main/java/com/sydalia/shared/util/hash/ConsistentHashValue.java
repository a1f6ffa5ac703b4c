package com.sydalia.shared.util.hash;

import java.nio.charset.StandardCharsets;

/**
 * A 64-bit hash of a text that is the same in every JVM and release (FNV-1a over the UTF-8
 * bytes), so names built from it stay the same.
 */
public class ConsistentHashValue
{
	private static final long OFFSET_BASIS = 0xcbf29ce484222325L;
	private static final long PRIME = 0x100000001b3L;

	public static long getHashValue(String text)
	{
		long hash = OFFSET_BASIS;
		for (byte b : text.getBytes(StandardCharsets.UTF_8))
		{
			hash ^= (b & 0xff);
			hash *= PRIME;
		}
		return hash;
	}
}
