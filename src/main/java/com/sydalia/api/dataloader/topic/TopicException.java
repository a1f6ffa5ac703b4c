package com.sydalia.api.dataloader.topic;

import com.sydalia.api.sharedutil.utilities.ApiException;

/**
 * Failure of a topic subscriber while a topic is activated.
 */
public class TopicException extends ApiException
{
	private static final long serialVersionUID = 1L;

	public TopicException()
	{
		super((String) null);
	}

	public TopicException(String message)
	{
		super(message);
	}

	public TopicException(Throwable cause)
	{
		super(cause);
	}
}
