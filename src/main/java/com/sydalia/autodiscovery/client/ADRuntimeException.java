package com.sydalia.autodiscovery.client;

import com.sydalia.autodiscovery.shared.util.ADLogger;

/**
 * Unchecked counterpart of ADException, for failures met where no checked exception can be
 * declared (configuration singletons, factories).
 */
public class ADRuntimeException extends RuntimeException
{
	static final long serialVersionUID = 48L;

	private int m_status = ADException.GENERAL_PROBLEM;

	public ADRuntimeException(int statusType, String message, Throwable cause)
	{
		super(message, cause);
		m_status = statusType;
	}

	public ADRuntimeException(int statusType, String resourceId, Object[] params, Throwable cause)
	{
		this(statusType, ADLogger.focalLogger.getMSGTranslation(resourceId, null, params), cause);
	}

	public int getExceptionStatus()
	{
		return m_status;
	}
}
