package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Extension for AbstractSession which gives basic functionality of Streams Windows Sessions (like ssh, telnet etc.)
 */
public abstract class StreamSessionWindows extends StreamSession {
	
	protected static final String CREATE_DIR_COMMAND = "mkdir";
	
	/*
	 * (non-Javadoc)
	 * @see com.sydalia.autodiscovery.shared.session.StreamSession#getDirCreateCommand()
	 */
	protected String getDirCreateCommand() {
		return CREATE_DIR_COMMAND;
	}
	
	protected StreamSessionWindows(ConnectionProperties connectionProperties,
									String sessionType,
									SessionConfig sessionConfig) throws SessionException {
		super(connectionProperties, sessionType, sessionConfig);
		// Replaces the reader created by the StreamSession constructor with the Windows variant
		// before any read uses it.
		m_sessionReaderThread = new SessionReaderThreadWindows(this);
	}
	
	/**
	 * Post login required operation for session are going to take place here
	 * @throws SessionException
	 */
	protected void postLogin() throws SessionException {
		sendCommand("cmd");
		sendCommand("prompt " + getPrimaryPrompt());
		syncPromptSession(false,m_sessionConfig.getSyncPromptPostLoginTimeout());
	}

	protected String getPrimaryPrompt() {
		String prompt = m_sessionContext.getPrimaryPrompt();
		// In cmd's prompt command a bare > would be taken as output redirection, so it is written
		// as $G, which cmd displays as >.
		return EnhancedString.lower(prompt.replace(">","$G"));	//NOPMD
	}

	protected void syncPromptSessionBySpecialOutput(long timeout) throws SessionException, TimeoutException 
	{
		// we can not be sure if we are inside the cmd.exe shell or cygwin hence we
		// send "cmd" first to run native Windows commands and then run a test command

		sendCommand("cmd");

		long now = System.currentTimeMillis() % 10000;
		String expr = "echo " + now;
		sendCommand(expr);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The token needs now followed by the line separator and the prompt. So the echoed line
		// "echo 4321" does not end the read; only the printed 4321 followed by the prompt does.
		readInputUntil(now + getLineSeparetor() + m_sessionContext.getPrimaryPrompt(), timeout,getInputStream(),baos);
		ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "StreamSession: ending sync propmt session. result after waiting for expr is:"+baos.toString(), null);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sydalia.autodiscovery.shared.session.StreamSession#getNewLineCharacter()
	 */
	protected String getNewLineCharacter() {
		return "\r\n";
	}
	
	public void sendCommand(String line,InputStream commandInputStream)	throws SessionException
	{
		// pause after each command before the next one is sent
		sendCommand(line, commandInputStream, true, false);
		try {
			Thread.sleep(4000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

}
