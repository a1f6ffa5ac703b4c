/*
 * A File whose equality and hash use the absolute path, plus an in-memory lock flag guarded by the
 * object's own monitor. lock waits until the flag is clear, lock(long) waits at most once and
 * reports whether it got the flag, and unLock clears the flag and wakes one waiter. The flag
 * coordinates only threads that share the same SafeFile instance; it does not lock the file on
 * disk.
 */
package com.sydalia.shared.util.locking;

import java.io.File;
import java.io.IOException;

public class SafeFile extends File
{
	private boolean bLocked = false;

	public SafeFile(String name)
	{
		super(name);
	}

	public SafeFile(String name, boolean bArchive)
	{
		super(name);
	}

	public SafeFile(String dir, String name, boolean bArchive)
	{
		super(dir, name);
	}

	public SafeFile(SafeFile dir, String name, boolean bArchive)
	{
		super(dir, name);
	}

	/**
	 * Only the path is copied, so the new object starts unlocked even if the source is locked.
	 */
	public SafeFile(File file)
	{
		super(file.getPath());
	}

	public int hashCode()
	{
		return getAbsolutePath().hashCode();
	}

	public boolean equals(Object that)
	{
		return this.getAbsolutePath().equals(((File) that).getAbsolutePath());
	}

	public synchronized void lock()
	{
		if (bLocked)
		{
			// The flag is rechecked after every wake-up, because another thread may have retaken
			// it first and wait can also return without a notify.
			do
			{
				try
				{
					wait();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			while (bLocked);
		}
		bLocked = true;
	}

	public synchronized boolean lock(long milliSeconds)
	{
		if (bLocked)
		{
			try
			{
				wait(milliSeconds);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			// Only one wait is made. If the waiter is woken early but another thread has already
			// retaken the flag, it still returns false.
			if (bLocked)
				return false;
		}
		bLocked = true;
		return true;
	}

	public synchronized void unLock()
	{
		if (bLocked)
		{
			bLocked = false;
			// notify wakes a single waiter, which then rechecks the flag itself.
			notify();
		}
	}

	public synchronized boolean isLocked()
	{
		return bLocked;
	}

	public synchronized boolean createNewFile() throws IOException
	{
		return super.createNewFile();
	}

	public synchronized boolean delete()
	{
		return super.delete();
	}

	public synchronized void deleteOnExit()
	{
		super.deleteOnExit();
	}
}
