package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.UserResponse;

/**
 * Monitor between a request waiting for the user and the request that brings the user's answer,
 * or an error when the user's session ended.
 */
public class ErrorSignal
{
	private UserResponse m_userResponse = null;
	private PssInternalException m_error = null;
	private boolean m_gotResult = false;

	public synchronized void setUserResponse(UserResponse userResponse)
	{
		m_userResponse = userResponse;
		m_gotResult = true;
		notifyAll();
	}

	public synchronized void setError(PssInternalException error)
	{
		m_error = error;
		m_gotResult = true;
		notifyAll();
	}

	public synchronized boolean gotResult()
	{
		return m_gotResult;
	}

	/**
	 * @throws PssInternalException the error given instead of an answer
	 */
	public synchronized UserResponse getUserResponse() throws PssInternalException
	{
		if (m_error != null)
			throw m_error;
		return m_userResponse;
	}
}
