/*
 * Gives two LRU queues the same node 11; getQueue builds them with the same first argument and
 * expirations 5 and 3600 * 1000. After a 50 ms sleep, cleanAll must drop the node from the first
 * queue only, so each queue applies its own expiration.
 */
package com.sydalia.infra.sts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalia.infra.sts.core.collector.lru.LruDataNode;
import com.sydalia.infra.sts.core.collector.lru.LruDataQueue;
import com.sydalia.infra.sts.core.collector.lru.LruDataQueues;

import org.junit.Test;

/**
 * The dictionary hashes of each LRU queue expire after that queue's own expiration.
 */
public class LruDataQueuesTest
{
	@Test
	public void eachQueueExpiresItsOwnNodes() throws Exception
	{
		LruDataQueue shortLived = LruDataQueues.getQueue(1, 5);
		LruDataQueue longLived = LruDataQueues.getQueue(1, 3600 * 1000);
		shortLived.add(new LruDataNode(11));
		longLived.add(new LruDataNode(11));

		Thread.sleep(50);
		LruDataQueues.cleanAll();

		assertFalse(shortLived.contains(11));
		assertTrue(longLived.contains(11));
	}
}
