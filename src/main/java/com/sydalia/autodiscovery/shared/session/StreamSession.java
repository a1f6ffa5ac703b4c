package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.logger.Level;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Extension for AbstractSession which gives basic functionality of Streams Sessions (like ssh, telnet etc.)
 */
public abstract  class StreamSession extends AbstractSession 
{
	/**
	 * -p creates missing parent directories and does not fail when the directory already exists.
	 */
	private static final String CREATE_DIR_COMMAND = "mkdir -p";

	/**
	 * Session reader thread
	 */
	protected SessionReaderThread m_sessionReaderThread;
	
	/**
	 * Constructor
	 * @param connectionProperties
	 * @param sessionType
	 */
	protected StreamSession(ConnectionProperties connectionProperties,
							String sessionType,
							SessionConfig sessionConfig) throws SessionException
	{
		super(connectionProperties,sessionType,sessionConfig);
		// One reader thread per session; a subclass constructor may replace it.
		m_sessionReaderThread = new SessionReaderThread(this);
	}
	
	/**
	 * On by default. When off, the command line is sent unwrapped, but here-document bodies are
	 * still wrapped.
	 */
	private boolean m_wrapLines = true;
	
	/**
	 * set's if the session will wrap lines or not
	 * @param wrapLines
	 */
	public void setWrapLines(boolean wrapLines)
	{
		m_wrapLines = wrapLines;
	}
	
	/**
	 * Create a thread which will read from the input stream into the output stream.
	 * This method will block until endingReadToken value is read from input or method is timed out 
	 * @param endingReadToken - token which indicated the end of stream
	 * @param readTimeout - if this timeout exceeds the session result is set to timeout.
	 *                      <code>0</code> denotes no timeout
	 * @param inputStream - InputStream
	 * @param outputStream
	 */
	public void readInputUntil(String endingReadToken, long readTimeout, 
							   InputStream inputStream, OutputStream outputStream) 
	throws SessionException, TimeoutException
	{
		// The same reader thread serves every read; each call replaces its token and streams
		// before reading starts.
		m_sessionReaderThread.setParams(endingReadToken, inputStream, outputStream,m_sessionLogger);
		try
		{	
			// The reader is started while this thread holds its monitor, and notify() on it needs
			// that same monitor. So a reader that finishes at once cannot signal before wait()
			// below releases the monitor.
			synchronized(m_sessionReaderThread)
			{
				ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "StreamSession starts a new reading session with endingReadToken:"+endingReadToken, null);
				m_sessionReaderThread.startReading();
				ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "StreamSession going to wait until timeout of " +readTimeout, null);
				long remainingSleepTime = readTimeout;
				long startTime = System.currentTimeMillis();
				// wait() can return on a notify or spuriously, so every wakeup re-checks
				// isFinished() and the remaining time.
				while(true)
				{
					m_sessionReaderThread.wait(remainingSleepTime);
					long endTime = System.currentTimeMillis();
					// The remaining time is measured from the first wait, not the last wakeup.
					// With readTimeout 5000 and a wakeup after 2000 ms, the next wait is 3000 ms.
					long passedTime = endTime - startTime;
					// without a timeout keep waiting indefinitely
					remainingSleepTime = readTimeout == 0 ? 0 : readTimeout - passedTime;
					// The time check applies only when readTimeout is nonzero, since wait(0) waits
					// forever. It also breaks before a negative value could reach wait(), which
					// rejects negatives.
					if (m_sessionReaderThread.isFinished() || (remainingSleepTime <= 0 && readTimeout != 0))
					{
						break;						
					}
					ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "StreamSession Thread woke up but the reader thread hasn't finished nor timeout has arrived (remaining sleep time:"+remainingSleepTime+"). maybe system behaviour", null);
				}
				ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "StreamSession woke up from waiting", null);
			}
		}
		catch(InterruptedException e)
		{	
			// An interrupt ends the wait early. If the reader has not finished, the check below
			// reports it as a timeout.
			ADLogger.sharedlogger.log(Level.CONFIG, "1005006", new Object[]{this}, e);
		}
		// Reached after a timeout or an interrupted wait. The reader is stopped before the caller
		// gets a TimeoutException.
		if (!m_sessionReaderThread.isFinished())
		{
			ADLogger.sharedlogger.log(Level.CONFIG, "1005007", new Object[]{this, endingReadToken, Long.toString(readTimeout)});
			ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "StreamSession: going to stop reader thread", null);
			m_sessionReaderThread.stopReading();
			ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "StreamSession: reader thread was stopped", null);
			throw new TimeoutException("Timeout exception is thrown. reader thread of session "+this+" is interrupted " +
					 "since ending token "+endingReadToken+" wasn't found in output or hasn't finish the reading " +
					 "in "+readTimeout+" milliseconds.");
		}
		// A finished reader can still have failed; its exception is rethrown as it is.
		if (m_sessionReaderThread.hasError())
		{
			//nothing to do with this exception but to throw it up
			//TimeoutException is handled before
			ADLogger.sharedlogger.log(Level.WARNING, "1005008", new Object[]{this}, m_sessionReaderThread.getException());
			throw m_sessionReaderThread.getException();
		}
	}

	/**
	 * Create a thread which will read from the input stream into the output stream.
	 * This method will block until the primary prompt	value is read from input or method is timed out 
	 * @param readTimeout - if this timeout exceeds the session result is set to timeout.
	 *                      <code>0</code> denotes no timeout
	 * @param inputStream - InputStream
	 * @param outputStream
	 * @throws SessionException
	 * @throws TimeoutException
	 */
	public void readInputUntil(long readTimeout, InputStream inputStream, OutputStream outputStream) 
	throws SessionException, TimeoutException
	{
		readInputUntil(m_sessionContext.getPrimaryPrompt(), readTimeout, inputStream,outputStream);
	}

	/**
	 * Post login required operation for session are going to take place here
	 * @throws SessionException
	 */
	protected void postLogin()	throws SessionException
	{
		List<String> commandsList = m_sessionContext.getPostLoginCommandsList();
		// No output is read between post-login commands, only a fixed pause. Whatever they print
		// is consumed by the prompt sync below.
		for (int i = 0; i < commandsList.size(); i++)
		{
			sendCommand(commandsList.get(i));
			try
			{
				Thread.sleep(m_sessionConfig.getSendCommandSleepTime());
			}
			catch(InterruptedException ie)
			{
				ADLogger.sharedlogger.log(Level.WARNING, "1005032", new Object[]{commandsList.get(i)}, ie);
			}
		}			
		// PS1 becomes the primary prompt, so every command ends with a known token. PS2 is emptied
		// so continuation lines from wrapped commands or here-documents add no secondary prompt to
		// the output.
		sendCommand("PS1='"+m_sessionContext.getPrimaryPrompt()+"';PS2=''");
		// Probe only, no Ctrl-C, with the post-login timeout.
		syncPromptSession(false,m_sessionConfig.getSyncPromptPostLoginTimeout());
	}

	/**
	 * Runs given command
	 * @param command
	 * @param envp
	 * @param workingDir
	 * @param timeout - timeout in milliseconds. <code>0</code> value indicates no timeout
	 * @param resultOutputStream - stream to which standard output of the command will be written
	 * @throws SessionException
	 * @throws TimeoutException
	 */
	public void runCommand(Command command, Properties envp, String workingDir, long timeout, OutputStream resultOutputStream) 
		throws SessionException, TimeoutException
	{
		// Holds the caller's original timeout for error messages, since timeout shrinks after each
		// setup step.
		long commnadTimeout = timeout;
		if (workingDir != null)
		{
			long startTime = System.currentTimeMillis();
			runCommand("cd " + workingDir, (InputStream) null, timeout, (OutputStream) null);
			long endTime = System.currentTimeMillis();
			// calculate the new timeout after "cd" if it is needed
			if (timeout != 0)
			{
				// Subtracts the time the cd took: a 5000 ms timeout with a cd taking 1200 ms
				// leaves 3800 ms.
				timeout = startTime - endTime + timeout;
				if (timeout < 0)
				{
					throw new TimeoutException("Unable to run command: " + command.getCommandwithArgs() + ". Timeout of " + commnadTimeout + " ms occured on \"cd\" command for setting the working dir to:" + workingDir);
				}
			}
		}

		// Keys and values must be Strings. All pairs go out in no fixed order as one line
		// "k1=v1;export k1;k2=v2;export k2;", run as its own command before the real one.
		if (envp != null)
		{
			Enumeration<?> envpEnum = envp.keys();
			StringBuffer sb = new StringBuffer();
			while (envpEnum.hasMoreElements())
			{
				String key = (String) envpEnum.nextElement();
				String value = (String) envp.get(key);
				sb.append(key + "=" + value + ";export " + key + ";");
			}		
			long startTime = System.currentTimeMillis();
			runCommand(sb.toString(), (InputStream) null, timeout, (OutputStream) null);
			long endTime = System.currentTimeMillis();
			// calculate the new timeout after "cd" & "env variables" if it is needed
			if (timeout != 0)
			{
				// Same deduction for the variable assignment step.
				timeout = startTime - endTime + timeout;
				if (timeout < 0)
				{
					throw new TimeoutException("Unable to run command: " + command.getCommandwithArgs() + ". Timeout of " + commnadTimeout + " ms occured on \"cd\" command for setting the environment variables");						
				}
			}
		}

		// Runs with whatever budget the cd and variable steps left.
		runCommand(command.getCommandwithArgs(), command.getInputStream(), timeout, resultOutputStream);
	}

	/**
	 * Runs a given command with given timeout
	 * @param command - command string to be run
	 * @param commandInputStream input for the command 
	 * @param timeout timeout in milliseconds for command to run
	 * @param resultOutputStream stream to which standard output of the command will be written
	 * @throws SessionException if problem occured while running the command
	 * @throws TimeoutException if timeout occured while running the command
	 */
	public void runCommand(String command, InputStream commandInputStream, long timeout, OutputStream resultOutputStream) 
	throws SessionException, TimeoutException
	{
		long startTime = System.currentTimeMillis();
		ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "going to run command:"+command+" timeout is:"+timeout, null);
		try
		{
			sendCommand(command,commandInputStream);
			// The command's output is collected until the primary prompt reappears.
			readInputUntil(m_sessionContext.getPrimaryPrompt(), timeout,
						   getInputStream(),resultOutputStream);
		}
		catch(TimeoutException t)
		{
			// A timed-out command can still hold the shell; the sync sends Ctrl-C so the next
			// command finds a prompt. Even when the sync works, the caller still gets a
			// TimeoutException.
			try
			{
				syncPromptSession();//raises exception when the session couldn't sync
				throw new TimeoutException("Unable to run command: "+command+" with timeout of: " +timeout,t.getCause());
			}
			catch(SessionException se)
			{
				//the session is no longer valid. i won't be able to recover it
				//closing it and throwing an Sessionexception to inform about this problem
				ADLogger.sharedlogger.log(Level.SEVERE, "1005030", new Object[]{command, new Long(timeout), this, command});
				// A session whose prompt cannot be resynced is closed before the SessionException
				// is thrown.
				close();
				throw new SessionException("Unable to run command: "+command+" with timeout of: " +timeout+
										   " because of a severe problem trying to sync the session prompt.\nThe session is invalid and is going to be closed"
										   ,se.getExceptionStatus(),se.getCause());
			}
		}
		catch(SessionException se)
		{
			// Rewrapped with the command and timeout, keeping the status and cause.
			throw new SessionException("Unable to run command: "+command+" with timeout of: " +timeout,se.getExceptionStatus(),se.getCause());
		}
		// Written only when the command succeeded.
		ADLogger.performanceLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Running command: "+command+" execution time is: "+(System.currentTimeMillis()-startTime)+" milliseconds", null);
	}

	/**
	 * Syncing with prompt.
	 * This is a synchronous method.
	 * Sends CTRL-C and then an expr command and waits
	 * for expr result prompt (expr 1 + timestamp)
	 * @throws SessionException
	 */
	public void syncPromptSession()	throws SessionException
	{
		syncPromptSession(true,m_sessionConfig.getSyncPromptTimeout());
	}
	
	/**
	 * Syncing with prompt.
	 * This is a blocking <b>but-timed-out-after-m_sessionConfig.getSyncPromptTimeout()</b> method.
	 * Based on the argument this method either sends CTRL-C before the expr command or only the expr command and waits
	 * for expr result prompt (expr 1 + timestamp) 
	 * @param useInterruptProcess true if use ctrl+c else use expr 
	 * @throws SessionException
	 */
	public void syncPromptSession(boolean useInterruptProcess) throws SessionException
	{
		syncPromptSession(useInterruptProcess,m_sessionConfig.getSyncPromptTimeout());		
	}

	/**
	 * Blocking <b>but-timed-out-after-the-given-timeout</b> method.
	 * forces the session to sync it's prompt with local value
	 * based on supplied argument this can either be done by sending only expr commands or
	 * by sending control-c's and expr commands.
	 * @param useInterruptProcess true if use ctrl+c else use expr
	 * @param timeout
	 * @throws SessionException
	 */
	public void syncPromptSession(boolean useInterruptProcess, long timeout) throws SessionException
	{
		ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "starting syncPromptSession. timeout is: "+timeout+" useInterruptProcess is: "+useInterruptProcess, null);
		// Ctrl-C is tried first. If the probe then times out, Ctrl-Z plus kill is sent and the
		// probe runs again. Each probe gets the full timeout, so the worst case is about twice the
		// timeout plus the send pauses.
		if (useInterruptProcess)
		{
			try
			{
				syncPromptSessionByCtrlC();
				syncPromptSessionBySpecialOutput(timeout);				
			}
			catch(TimeoutException sessionException)
			{
				ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "syncPromptSession has got exception trying to sync with ctrl-c\n Trying to sync with ctrl-z", null);
				try
				{
					syncPromptSessionBySuspendKill(timeout);
					syncPromptSessionBySpecialOutput(timeout);
				}
				catch(TimeoutException sessionExc)
				{
					// Both attempts failed; reported with status 8, as in the branch without
					// interrupt.
					throw new SessionException("Unable to sync session prompt",8,sessionExc);					
				}				
			}
		}
		else
		{
			try
			{
				syncPromptSessionBySpecialOutput(timeout);
			}
			catch(TimeoutException e)
			{
				throw new SessionException("Unable to sync session prompt",8,e);
			}
		}
	}
	
	/**
	 * Method that will sync prompt by suspend (ctrl-z) and kill shell action
	 * @throws SessionException
	 */
	private void syncPromptSessionBySuspendKill(long timeout) throws SessionException
	{
		ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "syncPromptSessionBySuspendKill is sending ctrl-z (suspend) and kill to the session", null);		
		//sending a suspend <ctrl z> for the current job followed by two kill 
		byte[] ctrlz = new byte[1];
		// Byte 26 is ASCII Ctrl-Z, which suspends the foreground job under shell job control. kill
		// %% then targets it as the current job, first plainly and then with -9.
		ctrlz[0] = (byte)26;
		sendCommand(new String(ctrlz));
		try
		{
			//waiting for some time until the prompt will be available
			Thread.sleep(m_sessionConfig.getSendCommandSleepTime());
		}
		catch(InterruptedException ie)
		{ 
			ADLogger.sharedlogger.log(Level.WARNING, "1005031", new Object[0], ie);
		}
		//killing the process in the background
		sendCommand("kill %%;kill -9 %%");		
	}

	/**
	 * Method that will sync prompt by sending ctrl C 3 times to session
	 * @throws SessionException
	 */
	private void syncPromptSessionByCtrlC() throws SessionException
	{
		ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "syncPromptSessionByCtrlC is sending ctrl c to the session", null);
		byte[] ctrlc = new byte[1];
		// Byte 3 is ASCII Ctrl-C: one is sent, then after the pause two more back to back.
		ctrlc[0] = (byte)3;
		sendCommand(new String(ctrlc));
		try
		{
			//waiting for some time until the prompt will be available
			Thread.sleep(m_sessionConfig.getSendCommandSleepTime());
		}
		catch(InterruptedException ie)
		{
			ADLogger.sharedlogger.log(Level.WARNING, "1005029", new Object[0], ie);
		}
		sendCommand(new String(ctrlc));
		sendCommand(new String(ctrlc));
	}
	
	/**
	 * will try to sync prompt based on output printed as a result of special command ("expr 1 + <time_stamp>")
	 * @param timeout
	 * @throws SessionException
	 * @throws TimeoutException
	 */
	protected void syncPromptSessionBySpecialOutput(long timeout) throws SessionException, TimeoutException
	{
		sendCommand("echo done");
		// now is 0..9999 and the shell prints now+1, so the echoed command line cannot end the
		// read. For example, now 4321 sends "expr 1 + 4321" and waits for "4322", a line separator
		// and the prompt. Because now changes between calls, a stale probe's output does not match
		// unless two calls are an exact multiple of 10 s apart.
		long now = System.currentTimeMillis() % 10000;
		String expr = "expr 1 + " + now;
		sendCommand(expr);				
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Everything read before the token, including output of interrupted commands, lands in
		// baos and is only logged.
		readInputUntil((now+1)+getLineSeparetor()+m_sessionContext.getPrimaryPrompt(),timeout,
		                getInputStream(),baos);
		ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "StreamSession: ending sync propmt session. result after waiting for expr is:"+baos.toString(), null);
	}
	
	/**
	 * Sends a line of text to session.
	 * A new line character will automatically be added.
	 * @param line
	 * @throws SessionException - if there was error
	 */
	public void sendCommand(String line) throws SessionException
	{
		sendCommand(line, null, true, false);
	}

	/**
	 * Sends a line of text to session. 
	 * @param line - line to be sent
	 * @param addNewLine - parameter which notes if <code>getNewLineCharacter()</code>  character will be automatically added.
	 * @throws SessionException
	 */
	public void sendCommand(String line, boolean addNewLine) throws SessionException
	{
		sendCommand(line, null, addNewLine, false);
	}

	/**
	 * Sends a line of text to session.
	 * A new line character will automatically be added.
	 * In addition will send commandInputStream - which will be used by commands with << AD_ISEOF and then terminated by AD_ISEOF
	 * @param line
	 * @param commandInputStream - input for the line
	 * @throws SessionException - if there was error
	 */
	public void sendCommand(String line,InputStream commandInputStream)	throws SessionException
	{
		sendCommand(line,commandInputStream,true,false);
	}

	/**
	 * Sends an encrypted line of text to session.
	 * In addition will send commandInputStream - which will be used by commands with << AD_ISEOF and then terminated by AD_ISEOF
	 * @param line
	 * @param commandInputStream - input for the passwd
	 * @throws SessionException - if there was error
	 */
	public void sendEncryptedCommand(String line, InputStream commandInputStream, boolean addNewLine) throws SessionException
	{
		sendCommand(line, commandInputStream, addNewLine,true);		
	}

	/**
	 * Sends a line of text to session.
	 * A new line character will automatically be added.
	 * In addition will send commandInputStream - which will be used by commands with << AD_ISEOF and then terminated by AD_ISEOF
	 * @param line
	 * @param commandInputStream - input for the line
	 * @param addNewLine - parameter which notes  if a new line character will be automatically added 
	 * @param isEncrypted - parameter which notes whether this is an encrypted command (so it won't be printed to logger)
	 * @throws SessionException - if there was error
	 */
	public void sendCommand(String line, InputStream commandInputStream, boolean addNewLine,boolean isEncrypted) throws SessionException
	{
		SessionConfig sessionConfig = getSessionConfig();
		Writer resultWriter = new StringWriter();
		String writtenStr = "";

		// The stream's content is sent as a shell here-document: " << AD_ISEOF" on the line, then
		// the content, then a line holding only AD_ISEOF. An empty stream sends no here-document.
		if (commandInputStream != null)
		{
			resultWriter = new StringWriter();
			try
			{				
				StringUtils.readInputStreamToWriter(commandInputStream, resultWriter,sessionConfig.getEncoding());
			}
			catch(IOException ex)
			{
				throw new SessionException("Unable to read input stream to writer", 1, ex);
			}
			writtenStr = resultWriter.toString();
			// ESCAPE IN COMMAND_INPUT_STREAM
			writtenStr = StringUtils.replaceAll(writtenStr, "\\", "\\\\");
			writtenStr = StringUtils.replaceAll(writtenStr, "$", "\\$");
			writtenStr = StringUtils.replaceAll(writtenStr, "`", "\\`");
			int maxLineSize = sessionConfig.getMaxLineSize();
			// The body is wrapped whatever m_wrapLines says. The shell joins backslash-newline
			// back together inside an unquoted here-document.
			writtenStr = wrapLines(writtenStr,maxLineSize);
		}
		// With a here-document the newline is always added, even when addNewLine is false, because
		// the body must start on its own line.
		if (writtenStr.length() > 0)
		{			
			if (line.endsWith(getNewLineCharacter()))
			{
				//removing last "\n" from line
				line = line.substring(0, line.length() - 1) + " << AD_ISEOF"+getNewLineCharacter();				
			}
			else
			{
				line += " << AD_ISEOF"+getNewLineCharacter();
			}
		}
		else if (!line.endsWith(getNewLineCharacter()) && addNewLine)
		{
			line += getNewLineCharacter();
		}
		if (m_wrapLines)
		{
			int maxLineSize = sessionConfig.getMaxLineSize();
			line = wrapLines(line,maxLineSize);
		}
		try
		{
			OutputStream output = getOutputStream();
			if (output == null)
			{
				ADLogger.sharedlogger.log(Level.SEVERE, "1005010", new Object[]{this, line});
				throw new SessionException("unable to write command:" + line+ " to session ouputstream since it isn't available", 2);
			}			
			// For encrypted commands neither the line nor the here-document body is logged, only a
			// placeholder.
			if (isEncrypted)
			{
				if (ADLogger.finerActive(m_sessionLogger))
				{
					m_sessionLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "*** encrypted command ***", null);
				}
				if (ADLogger.finestActive(ADLogger.sharedlogger))
				{
					ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "session "+this+" is sending *** encrypted command ***", null);
				}
			}
			else
			{
				if (ADLogger.finerActive(m_sessionLogger))
				{
					m_sessionLogger.log(Level.FINER, ADLogger.NO_RESOURCE, line, null);
				}
				if (ADLogger.finestActive(ADLogger.sharedlogger))
				{
					ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "session "+this+" is sending command:"+line, null);
				}
			}
			output.write(line.getBytes(sessionConfig.getEncoding()));
			output.flush();			
			if (writtenStr.length() > 0)
			{				
				//write misc config content
				output.write(writtenStr.getBytes(sessionConfig.getEncoding()));
				output.flush();
				// The terminator starts with a newline, so AD_ISEOF stands alone even when the
				// body has no final newline.
				output.write((getNewLineCharacter() + "AD_ISEOF"+getNewLineCharacter()).getBytes(sessionConfig.getEncoding()));
				output.flush();
				// the input of an encrypted command is not written to the logs
				if (!isEncrypted)
				{
					if (ADLogger.finerActive(m_sessionLogger))
					{
						m_sessionLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "command InputStream is:"+writtenStr+"\nAD_ISEOF\n", null);
					}
					if (ADLogger.finestActive(ADLogger.sharedlogger))
					{
						ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "session "+this+" is sending command InputStream:"+writtenStr+"\nAD_ISEOF\n", null);
					}
				}
			}
		}
		catch(UnsupportedEncodingException e)
		{
			throw new SessionException("unable to write command:" + line+ " to session stream due to unsupported encoding "+sessionConfig.getEncoding(),
																2,e);
		}
		catch(IOException e)
		{
			throw new SessionException("unable to write command:" + line+ " to session stream due to IO exception",
																2,e);			
		}
	}

	/**
	 * returns the session's context.
	 * This will hold prompts and other interactive config stuff
	 * @return session's context
	 */
	public SessionContext getSessionContext()
	{
		return m_sessionContext;
	}
	
	/**
	 * wraps given command in case there are more than maxLineSize characters from last wrap
	 * In such case it will wrap the line (assuming the command is sent to linux shell)
	 * @param command
	 * @param maxLineSize - max line size before line wrapping
	 * @return the wrapped command
	 */
	private static String wrapLines(String command,int maxLineSize)
	{
		StringBuffer buf = new StringBuffer(command);
		// Inserts a backslash-newline, the shell's line continuation, every maxLineSize characters
		// so the shell rejoins the pieces. Positions index the growing buffer while the bound uses
		// the original length. maxLineSize 4 on "abcdefghij" gives "abcd\\\nef\\\nghij".
		for(int i=1;(i*maxLineSize)<command.length();i++)
		{
			int position = i * maxLineSize;			
			// Moves the split point back past backslashes and carriage returns, so an existing
			// escape or a \r\n pair is not split by the inserted continuation.
			while(((buf.charAt(position) == '\\') ||
					(buf.charAt(position) == '\r') ||
					(buf.charAt(position-1) == '\r') ||
					(buf.charAt(position - 1) == '\\'))&&							
					(position > 0))
			{
				position--;
			}
			buf.insert(position, "\\\n");
		}
		return buf.toString();
	}

	// stream related-methods
	
	protected abstract OutputStream getOutputStream();
	
	protected abstract long getPostLoginTimeout();
	
	public abstract InputStream getInputStream();
	
	/**
	 * create directory command for stream session
	 */
	protected String getDirCreateCommand() {
		return CREATE_DIR_COMMAND;
	}
	
	/**
	 * Used for the newline added to commands and around the AD_ISEOF terminator.
	 */
	protected String getNewLineCharacter() {
		return "\n";
	}
}
