/*
 * Measures throughput to a server by timing one file upload under a ThreadTimedCommand deadline.
 * The payload size and the timeout both come from registry settings. performTimedWork builds a
 * payload of at least that size, uploads it under a random name, and deletes it again.
 * getRequiredSpeedPerSecond derives from the same two settings the rate reported when the deadline
 * is missed.
 */
package com.sydalia.infra.files.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.locking.ThreadTimedCommand;

import java.util.Random;

public class TransferRateCheckWorker extends ThreadTimedCommand
	{
	private DbServer m_server;
	private long m_timeout;
	private long m_size;

	public TransferRateCheckWorker(DbServer server) throws PssInternalException
		{
		m_server = server;
		m_timeout = SetupRegistrySettings.getInstance().getSettingLong("communication-rate-check-timeout");
		m_size = SetupRegistrySettings.getInstance().getSettingLong("communication-rate-check-size");
		}

	/**
	 * The timed-command base uses this value as the deadline for performTimedWork.
	 */
	protected long getTimeout() throws PssInternalException
		{
		return m_timeout;
		}

	protected void performTimedWork() throws Exception
		{
		// Marks this worker thread as a main thread before any server work.
		MainThread.setMainThread(true);
		
		String oneK = "123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789X";
		
		StringBuilder data = new StringBuilder();
		// Whole blocks are appended until the length reaches m_size, so the payload can be larger
		// than m_size by up to one block less a character.
		while (data.length() < m_size)
			data.append(oneK);
		
		Random rand = new Random();
		// A random suffix makes it unlikely that repeated or overlapping checks use the same
		// remote name.
		String fileName = "psin_communication_rate_check_" + Math.abs(rand.nextLong());
		FilesHandler transferor = new FilesHandler(m_server);
		transferor.transferFileFromString(data.toString(), fileName);
		
		// The upload lands under distribution/, which is where the delete looks for it.
		transferor.deleteFile("distribution/" + fileName);
		}

	/**
	 * Divides the timeout by 1000, then the size by that quotient; e.g. timeout 60000 and size
	 * 6000000 give 60 and then 100000.
	 */
	public long getRequiredSpeedPerSecond()
		{
		long milli = m_timeout / 1000;
		return m_size / milli;
		}
	}
