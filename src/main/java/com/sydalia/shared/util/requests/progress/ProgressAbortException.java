package com.sydalia.shared.util.requests.progress;

/**
 * Thrown through the running request when its progress is aborted, to unwind it. It is the normal
 * end of an aborted request, not an error.
 */
public class ProgressAbortException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ProgressAbortException(Throwable cause)
	{
		super("progress aborted", cause);
	}

	/**
	 * True when the throwable or one of its causes is an abort.
	 */
	public static boolean isAbortException(Throwable e)
	{
		for (Throwable current = e; current != null; current = current.getCause())
		{
			if (current instanceof ProgressAbortException)
				return true;
			if (current.getCause() == current)
				return false;
		}
		return false;
	}
}
