package com.sydalia.infra.communication.core.streams.crypt.install;

/**
 * Outcome of a ping to a listener: answered, not reachable, or reached without a valid answer.
 */
public class PingResult
{
	private boolean m_pingOk = false;
	private boolean m_connectFailure = false;
	private String m_rootFolder = null;

	/**
	 * @param rootFolder the install root the listener answered with
	 */
	public void setSuccess(String rootFolder)
	{
		m_pingOk = true;
		m_connectFailure = false;
		m_rootFolder = rootFolder;
	}

	public void setConnectFailure()
	{
		m_pingOk = false;
		m_connectFailure = true;
	}

	public void setCommunicationFailure()
	{
		m_pingOk = false;
		m_connectFailure = false;
	}

	public boolean isPingOk()
	{
		return m_pingOk;
	}

	public boolean isConnectFailure()
	{
		return m_connectFailure;
	}

	public String getRootFolder()
	{
		return m_rootFolder;
	}
}
