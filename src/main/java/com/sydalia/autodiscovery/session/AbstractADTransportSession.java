/*
 * Base for transport sessions that holds the connection properties and the last-used time, leaving
 * the transport itself to subclasses. connectAndLogin runs the subclass connect step and then its
 * post-login hook, in that order. close hands the session back to the pool, whereas physicalClose
 * disconnects. Message-code requests are wrapped in an I3DetectorCommand and sent through the
 * subclass's command method, with the subclass default timeout when none is given.
 */
package com.sydalia.autodiscovery.session;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.ivp.IVPSupportable;
import com.sydalia.autodiscovery.shared.session.ConnectionProperties;

import java.util.Date;
import java.util.Properties;

/**
 * This abstract class provides for two basic ADTransportSession:
 * - I3Listener based session
 * - InfraSessionWrapper session.
 */
public abstract class AbstractADTransportSession implements IVPSupportable, ADTransportSession {

	protected ConnectionProperties m_connectionProperties;
	/**
	 * Null until setLastTimeUsed is first called; the pool sets it when the session is returned.
	 */
	private Date m_lastTimeUsed;

	protected AbstractADTransportSession(ConnectionProperties connectionProperties) {
		m_connectionProperties = connectionProperties;		
	}

	/**
	 * Builds a status snapshot; an InfraSessionWrapper adds its infra session type as an extra
	 * entry.
	 */
	public Properties getSessionStatus(){
		Properties prop = new Properties();
		prop.put("hostName",  getHostName());
		prop.put("Session", this.toString());
		prop.put("Last time used", getLastTimeUsed());
		prop.put("Is connected", new Boolean(isConnected()));				
		if (this instanceof InfraSessionWrapper) {
			prop.put("Infra Session Type", ((InfraSessionWrapper) this).getInfraSessionType());
		}
		return prop;
	}
	
	/**
	 * Wraps the message code and its input in an I3DetectorCommand and runs it.
	 */
	public String runCommandByMsgCode(String msgCode, String cmdInput, long timeout) throws ADException {
		I3DetectorCommand legacyCommand = new I3DetectorCommand(msgCode, cmdInput);
		return this.runCommandByMsgCode(legacyCommand, timeout);
	}
	
	public String runCommandByMsgCode(String msgCode, String cmdInput) throws ADException {
		// The timeout comes from the subclass through getDefaultSessionTransportSessionTimeout.
		return this.runCommandByMsgCode(msgCode, cmdInput, this.getDefaultSessionTransportSessionTimeout());
	}
	
	abstract protected long getDefaultSessionTransportSessionTimeout();

	public String toString() {
		// Ends with a newline, so log lines that embed a session break after it.
		return getSessionType() + ":" + m_connectionProperties.toString() + "\n";
	}

	public String getHostName() {
		return m_connectionProperties.getHostName();
	}

	public Integer getServerId() {
		return m_connectionProperties.getServerId();
	}
	
	public String getHostOSType() {
		return m_connectionProperties.getHostOSType(); 
	}

	public void setLastTimeUsed() {
		m_lastTimeUsed = new Date();
	}
	
	public Date getLastTimeUsed() {
		return m_lastTimeUsed;
	}
	
	public abstract boolean isConnected();
	
	public abstract String runCommandByMsgCode(I3DetectorCommand cmd, long timeout) throws ADException;
	
	public void connectAndLogin() throws ADException {
		// If connectAndLogin0 throws, postLoginActions is skipped and the exception reaches
		// getSession.
		connectAndLogin0();
		postLoginActions();
	}
	
	public abstract void connectAndLogin0() throws ADException;
	
	protected abstract void postLoginActions() throws ADException;
	
	/**
	 * Does not disconnect: the session goes back to the pool, which may keep it, or close it once
	 * full or when invalid. Use physicalClose to disconnect.
	 */
	public void close() throws ADException {
		ADTransportSessionPool.getInstance().returnSession(this);
	}
	
	public abstract void physicalClose() throws ADException;
	
	public abstract String getWorkingDir();
	
	public abstract String getSessionType();

}
