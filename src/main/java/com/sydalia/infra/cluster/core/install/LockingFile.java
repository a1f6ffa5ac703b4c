/*
 * Wraps an exclusive lock on a file, taken through the FileChannel of a read-write
 * RandomAccessFile, which creates the file if needed. lock either blocks or tries once and keeps
 * the channel open while the lock is held; release frees the lock and closes its channel. The lock
 * is held per JVM, so callers within one process need their own serialization.
 */
package com.sydalia.infra.cluster.core.install;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class LockingFile
	{
	private String m_path;
	private FileLock m_lock=null;
	
	public LockingFile(String path)
		{
		m_path=path;
		}
	
	public boolean lock(boolean wait) throws PssInternalException
		{
		FileChannel channel=null;
		try
			{
			File file=new File(m_path);
			channel=new RandomAccessFile(file,"rw").getChannel();
			if (wait)
				{
				m_lock=channel.lock();
				return true;
				}
			// tryLock returns null when another process holds the lock; the channel is then closed
			// and lock returns false.
			m_lock=channel.tryLock();
			if (m_lock==null)
				{
				channel.close();
				}
			}
		catch (Exception e)
			{
			closeQuietly(channel);
			InfraException infraException=new InfraException(e,"failed locking file "+m_path);
			throw infraException;
			}
		if (m_lock==null)
			{
			return false;
			}
		return true;
		}
	public void release() throws PssInternalException
		{
		if (m_lock==null)
			{
			return;
			}
		try
			{
			m_lock.release();
			// The channel is reached through the lock because it is not kept in a field.
			m_lock.channel().close();
			m_lock=null;
			}
		catch (IOException e)
			{
			InfraException infraException=new InfraException(e,"failed releasing lock on file "+m_path);
			throw infraException;
			}
		}
	
	private static void closeQuietly(FileChannel channel)
		{
		if (channel==null)
			{
			return;
			}
		try
			{
			channel.close();
			}
		catch (IOException ignored)
			{
			}
		}
	}
