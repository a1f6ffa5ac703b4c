/*
 * A session subclass that passes the label "local" and the given configuration to AbstractSession
 * and otherwise does nothing: its connect, login, close and command methods are empty, it always
 * reports itself disconnected, it gives null for the directory creation command and an empty line
 * separator.
 */
package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class LocalSession extends AbstractSession {
	protected LocalSession(ConnectionProperties properties, SessionConfig sessionConfig)
		throws SessionException{
		super(properties, "local",sessionConfig);
		
		// These getters are called and their results are discarded; the constructor stores nothing
		// itself.
		m_connectionProperties.getHostName();
        m_connectionProperties.getHostOSType();
        m_connectionProperties.getUser();
        m_connectionProperties.getPassword();
	}
	@Override
	public void close() throws SessionException {
		
	}

	@Override
	public boolean isConnected() {
		// Always false, even right after construction, since connect never does anything.
		return false;
	}

	@Override
	public void runCommand(String command, InputStream commandInputStream, long timeout, OutputStream resultOutputStream) throws SessionException {
		
	}
	
	@Override
	public void runCommand(Command command, Properties envp, String workingDir,long timeout, OutputStream resultOutputStream) throws SessionException, TimeoutException{
		
	}
	
	@Override
	protected void login() throws SessionException {
		
	}

	@Override
	protected void connect() throws SessionException {
		
	}

	@Override
	protected void postLogin() throws SessionException {
		
	}

	@Override
	protected String getDirCreateCommand() {
		// Null, not an empty string, so any caller that builds a command from it must handle null.
		return null;
	}

	@Override
	public String getLineSeparetor() {
		return "";
	}

}
