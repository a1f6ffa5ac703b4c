/*
 * Measures transfer speed to a server by writing a generated file to it and then deleting it, all
 * within a time limit. The file size and the limit come from two setup registry settings that the
 * constructor reads once. ThreadTimedCommand runs performTimedWork and takes its limit from
 * getTimeout. TransferRateCheck starts this worker and waits for it, and on timeout it reports
 * getRequiredSpeedPerSecond to the user.
 */
package com.sydalia.infra.setup.core.files;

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
	/**
	 * Timeout read from the registry; getRequiredSpeedPerSecond divides it by 1000, treating it as
	 * milliseconds.
	 */
	private long m_timeout;
	/**
	 * Target length of the generated content, in characters.
	 */
	private long m_size;
 
	public TransferRateCheckWorker(DbServer p_server) throws PssInternalException
	{
		m_server = p_server;
	
		m_timeout = SetupRegistrySettings.getInstance().getSettingLong("communication-rate-check-timeout");
		m_size = SetupRegistrySettings.getInstance().getSettingLong("communication-rate-check-size");
	}
	
	@Override
	protected long getTimeout() throws PssInternalException
	{
		return m_timeout;
	}

	@Override
	protected void performTimedWork() throws Exception
	{
		MainThread.setMainThread(true);
		
		// generate a 1K string
		String oneK = "123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789X";
		
		// generate the file to transfer
		StringBuilder stringData = new StringBuilder();
		// Whole copies of the fixed chunk are appended until the length reaches m_size, so the
		// content is rounded up to a multiple of the chunk length; a size of zero or less leaves
		// it empty.
		while (stringData.length() < m_size)
		{
			stringData.append(oneK);
		}
		
		// A random numeric suffix keeps separate checks from sharing one file name.
		String fileName = "psin_communication_rate_check_" + Math.abs(new Random().nextLong());
		
		// transfer the file
		FilesHandler handler = new FilesHandler(m_server);
		// The transfer and the delete that follows both count toward the same timeout.
		handler.transferFileFromString(stringData.toString(), fileName);
		
		// delete the file
		handler.deleteFile("distribution/" + fileName);
	}

	public long getRequiredSpeedPerSecond()
	{
		// Integer division: a timeout of 20000 gives 20 seconds, so a size of 10,000,000 gives
		// 500,000 per second; a timeout of 25500 also gives 25 seconds.
		return m_size / (m_timeout / 1000);
	}
}
