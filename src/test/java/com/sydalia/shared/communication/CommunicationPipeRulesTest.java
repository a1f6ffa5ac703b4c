/*
 * Runs the piped streams with a real writer thread while the test thread reads. The reader is told
 * which thread writes, through setActiveWriteThread, before that thread starts. The tests check
 * these cases: close ends the stream, a dead writer breaks it, an idle read times out, a reader
 * close releases a blocked writer, and a second writer is refused.
 */
package com.sydalia.shared.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import org.junit.Test;

/**
 * The pipe that carries a request run in the local JVM from the runner thread to the caller.
 */
public class CommunicationPipeRulesTest
{
	/**
	 * Byte values follow i * 7 cut to a byte, so neighbouring bytes differ and a lost or doubled
	 * chunk shows up in the array comparison.
	 */
	private static byte[] pattern(int size)
	{
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte) (i * 7);
		return data;
	}

	/**
	 * Reads in 5000-byte chunks until read returns -1, so it returns only after the writer has
	 * closed the pipe.
	 */
	private static byte[] readAll(CommunicationPipedInputStream in) throws IOException
	{
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[5000];
		int amount;
		while ((amount = in.read(buffer)) != -1)
			result.write(buffer, 0, amount);
		return result.toByteArray();
	}

	@Test
	public void dataLargerThanThePipeArrivesWholeAndCloseEndsIt() throws Exception
	{
		final byte[] data = pattern(150000);
		CommunicationPipedInputStream in = new CommunicationPipedInputStream();
		final CommunicationPipedOutputStream out = new CommunicationPipedOutputStream(in);
		Thread writer = new Thread()
		{
			public void run()
			{
				try
				{
					// One bulk write of 100000 bytes and then single-byte writes cover both write
					// paths. The 150000 bytes do not fit in the pipe at once, so the writer waits
					// while the reader drains it.
					out.write(data, 0, 100000);
					for (int i = 100000; i < data.length; i++)
						out.write(data[i]);
					out.close();
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
			}
		};
		// Registering the writer before it starts lets the reader tell a live writer from a dead
		// one from the first read on.
		in.setActiveWriteThread(writer);
		writer.start();
		assertArrayEquals(data, readAll(in));
		// Once the end has been reached, a further read keeps returning -1.
		assertEquals(-1, in.read());
		writer.join();
	}

	@Test
	public void writerThatDiesWithoutClosingBreaksThePipeAfterItsData() throws Exception
	{
		CommunicationPipedInputStream in = new CommunicationPipedInputStream();
		final CommunicationPipedOutputStream out = new CommunicationPipedOutputStream(in);
		Thread writer = new Thread()
		{
			public void run()
			{
				try
				{
					out.write(new byte[] { 1, 2, 3 }, 0, 3);
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
			}
		};
		in.setActiveWriteThread(writer);
		writer.start();
		// Joining first makes sure the writer is dead before any read. The three bytes it wrote
		// still come out, and only the next read reports the broken pipe with "dead" in its
		// message.
		writer.join();
		byte[] buffer = new byte[10];
		assertEquals(3, in.read(buffer));
		try
		{
			in.read(buffer);
			fail("a dead writer must break the pipe");
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("dead"));
		}
	}

	@Test
	public void readerGivesUpAfterTheTimeoutWithoutData() throws Exception
	{
		CommunicationPipedInputStream in = new CommunicationPipedInputStream();
		new CommunicationPipedOutputStream(in);
		// Nothing is written and no writer thread is registered, so the read can end only by the
		// 300 ms timeout, and it must not end earlier than that.
		in.setTimeout(300);
		long start = System.currentTimeMillis();
		try
		{
			in.read();
			fail("an idle pipe must time out");
		}
		catch (InterruptedIOException e)
		{
			assertTrue(System.currentTimeMillis() - start >= 300);
		}
	}

	@Test
	public void aWriterWaitingOnAFullPipeFailsWhenTheReaderCloses() throws Exception
	{
		CommunicationPipedInputStream in = new CommunicationPipedInputStream();
		final CommunicationPipedOutputStream out = new CommunicationPipedOutputStream(in);
		// A one-slot array carries the writer's IOException out of the thread to the assertion.
		final IOException[] failure = new IOException[1];
		Thread writer = new Thread()
		{
			public void run()
			{
				try
				{
					out.write(pattern(70000), 0, 70000);
				}
				catch (IOException e)
				{
					failure[0] = e;
				}
			}
		};
		in.setActiveWriteThread(writer);
		// As a daemon, a writer stuck on the full pipe cannot keep the JVM alive if the test
		// fails.
		writer.setDaemon(true);
		writer.start();
		// Polls until at least 64000 bytes wait in the pipe, so the writer of 70000 bytes is
		// blocked on the full pipe when the reader closes.
		while (in.available() < 64000)
			Thread.sleep(10);
		in.close();
		// The join is bounded, so a writer still blocked after 5 seconds fails the assertion
		// instead of hanging the run.
		writer.join(5000);
		assertFalse("the writer still waits", writer.isAlive());
		assertNotNull(failure[0]);
	}

	@Test(expected = IOException.class)
	public void aPipeTakesOneWriterOnly() throws Exception
	{
		CommunicationPipedInputStream in = new CommunicationPipedInputStream();
		// The first output stream connects to the input, and connecting a second one to the same
		// input throws IOException.
		new CommunicationPipedOutputStream(in);
		new CommunicationPipedOutputStream(in);
	}
}
