package com.sydalia.api.sharedutil.utilities;

import java.util.Collection;

/**
 * Unchecked failure of the API layer.
 */
public class ApiRTException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ApiRTException(String message)
	{
		super(message);
	}

	public ApiRTException(Throwable cause)
	{
		super(cause);
	}

	public ApiRTException(String message, Throwable cause)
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
