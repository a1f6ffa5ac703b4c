package com.sydalia.api.sharedutil.utilities;

import java.util.Collection;

/**
 * Checked failure of the API layer.
 */
public class ApiException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ApiException(String message)
	{
		super(message);
	}

	public ApiException(Throwable cause)
	{
		super(cause);
	}

	public ApiException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * True when this exception or any cause in its chain is an instance of one of the classes.
	 */
	public boolean isA(Collection<Class<?>> exceptionClasses)
	{
		return ExceptionUtils.isChainOneOfAny(exceptionClasses, this);
	}
}
