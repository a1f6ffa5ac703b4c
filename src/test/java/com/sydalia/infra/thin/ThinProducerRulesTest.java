package com.sydalia.infra.thin;

import static org.junit.Assert.assertEquals;

import com.sydalia.infra.thin.core.client.ThinProducer;
import com.sydalia.infra.thin.core.client.ThinRows;

import org.junit.After;
import org.junit.Test;

/**
 * A thin client queues rows for its next send only while the server has turned smartlink on:
 * before any answer, rows given as bytes are dropped like rows given as text.
 */
public class ThinProducerRulesTest
{
	@After
	public void reset()
	{
		ThinRows.reset();
	}

	@Test
	public void rowsAreDroppedWhileSmartlinkIsNotKnown() throws Exception
	{
		ThinRows.reset();
		ThinProducer producer = new ThinProducer();
		producer.addRowForNextSend("data-test", "9.5.0", "a,b");
		producer.addRowForNextSend("data-test", "9.5.0", "a,b".getBytes("UTF-8"));
		assertEquals(1, ThinRows.getInstance(producer).getPackages(null, true).length);
	}
}
