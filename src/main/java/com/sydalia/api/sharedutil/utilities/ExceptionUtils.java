package com.sydalia.api.sharedutil.utilities;

import java.util.Collection;

public class ExceptionUtils
{
	/**
	 * True when exceptionClass is one of the classes or a subclass of one of them.
	 */
	public static boolean isOneOfAny(Collection<Class<?>> exceptionClasses, Class<?> exceptionClass)
	{
		for (Class<?> candidate : exceptionClasses)
		{
			if (candidate.isAssignableFrom(exceptionClass))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks the cause chain; each link is tested with isOneOfAny.
	 */
	public static boolean isChainOneOfAny(Collection<Class<?>> exceptionClasses, Throwable exception)
	{
		Throwable current = exception;
		while (current != null)
		{
			if (isOneOfAny(exceptionClasses, current.getClass()))
			{
				return true;
			}
			if (current.getCause() == current)
			{
				break;
			}
			current = current.getCause();
		}
		return false;
	}
}
