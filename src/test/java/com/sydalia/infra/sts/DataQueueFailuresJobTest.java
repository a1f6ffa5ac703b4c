package com.sydalia.infra.sts;

import static org.junit.Assert.assertEquals;

import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.collector.DataQueue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A unit that the main server pulls and no consumer acknowledges goes to the failures folder on
 * the pull after its last retry, with the shipped registry's settings; a unit over the pull's byte
 * cap is pulled too.
 */
public class DataQueueFailuresJobTest
{
	@Test
	public void aUnitPulledPastItsRetriesIsWrittenToTheFailuresFolder() throws Exception
	{
		MainServerTestSupport.start();
		DataQueue queue = DataQueue.getGeneralInstance();
		queue.addToQueue("1797517539690_301", "unacknowledged".getBytes("UTF-8"), false);
		int retries = StsRegistrySettings.getInstance().getSettingInt("max-send-data-retries");
		for (int pull = 0; pull <= retries; pull++)
			queue.sendQueue(new ByteArrayOutputStream());
		File failed = new File(DataQueue.GENERAL_FAILURES_FOLDER, "1797517539690_301");
		assertEquals("unacknowledged", failed.isFile() ? new String(Files.readAllBytes(failed.toPath()), "UTF-8") : "no " + failed);
	}

	@Test
	public void aUnitOverThePullCapIsSentAloneSoItCanUseUpItsRetries() throws Exception
	{
		MainServerTestSupport.start();
		DataQueue queue = DataQueue.getSmartlinkInstance();
		int cap = (int) StsRegistrySettings.getInstance().getSettingLong("pull-max-bytes-per-interval");
		queue.addToQueue("1797517539690_302", new byte[cap], false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		queue.sendQueue(out);
		assertEquals("UNITS$LF$\n".length() + cap, out.size());
	}
}
