package com.sydalia.autodiscovery.session;

import com.sydalia.autodiscovery.client.ADException;

import java.util.Date;
import java.util.Properties;

/**
 * A connection to one host over which AD runs detectors and probes by message code, through the
 * host's i3 listener or through an infra (ssh, telnet, cpp) session.
 */
public interface ADTransportSession
{
	public String getHostName();

	public Integer getServerId();

	public String getHostOSType();

	public String getSessionType();

	public String getWorkingDir();

	/**
	 * @return the injector that copied files on this session last, or null
	 */
	public String getLastUsedInjector();

	public boolean isConnected();

	public void connectAndLogin() throws ADException;

	/**
	 * Runs the message code on the host with the given input.
	 * @return the output of the command
	 */
	public String runCommandByMsgCode(String msgCode, String cmdInput, long timeout) throws ADException;

	/**
	 * As above, with the session's default timeout.
	 */
	public String runCommandByMsgCode(String msgCode, String cmdInput) throws ADException;

	public String runCommandByMsgCode(I3DetectorCommand cmd, long timeout) throws ADException;

	/**
	 * Gives the session back to the pool.
	 */
	public void close() throws ADException;

	/**
	 * Disconnects from the host.
	 */
	public void physicalClose() throws ADException;

	public void setLastTimeUsed();

	public Date getLastTimeUsed();

	public Properties getSessionStatus();
}
