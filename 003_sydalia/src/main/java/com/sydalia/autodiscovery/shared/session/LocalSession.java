package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.ITLException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.util.Env;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Session to the machine this JVM runs on: commands run as child processes of the local shell
 * (sh -c, or cmd /c on Windows), with standard error merged into the output, and files are
 * copied on the local file system.
 */
public class LocalSession extends AbstractSession {
	private boolean m_connected = false;

	protected LocalSession(ConnectionProperties properties, SessionConfig sessionConfig)
		throws SessionException{
		super(properties, "local",sessionConfig);
		
		m_connectionProperties.getHostName();
        m_connectionProperties.getHostOSType();
        m_connectionProperties.getUser();
        m_connectionProperties.getPassword();
	}
	@Override
	public void close() throws SessionException {
		m_connected = false;
	}

	@Override
	public boolean isConnected() {
		return m_connected;
	}

	@Override
	public void runCommand(String command, InputStream commandInputStream, long timeout, OutputStream resultOutputStream) throws SessionException, TimeoutException {
		runProcess(new ProcessBuilder(shellCommand(command)), commandInputStream, timeout, resultOutputStream, command);
	}
	
	@Override
	public void runCommand(Command command, Properties envp, String workingDir,long timeout, OutputStream resultOutputStream) throws SessionException, TimeoutException{
		ProcessBuilder builder = new ProcessBuilder(shellCommand(command.getCommandwithArgs()));
		if (workingDir != null) {
			builder.directory(new File(workingDir));
		}
		if (envp != null) {
			for (Enumeration<?> keys = envp.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				builder.environment().put(key, envp.getProperty(key));
			}
		}
		runProcess(builder, command.getInputStream(), timeout, resultOutputStream, command.getCommandwithArgs());
	}

	/**
	 * Copies the file into targetDir, creating the folder when it is missing. The timeout and the
	 * ascii flag do not apply to a local copy.
	 */
	@Override
	public void copyFile(String sourceFile, String targetDir, boolean isAscii, long timeout) throws SessionException, TimeoutException {
		File source = new File(sourceFile);
		if (!source.isFile()) {
			throw new SessionException("Unable to inject file " + sourceFile + " to " + targetDir + " on host "
				+ m_connectionProperties.getHostName(), ITLException.COPY_FILE_PROBLEM,
				new CopyFileException("File " + sourceFile + " does not exists", ITLException.FILE_NOT_EXISTS));
		}
		try {
			File target = new File(targetDir);
			Files.createDirectories(target.toPath());
			Files.copy(source.toPath(), new File(target, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new SessionException("Unable to inject file " + sourceFile + " to " + targetDir + " on host "
				+ m_connectionProperties.getHostName(), ITLException.COPY_FILE_PROBLEM, e);
		}
	}

	private static List<String> shellCommand(String command) {
		List<String> cmd = new ArrayList<String>();
		if (Env.isLocalOSWindows()) {
			cmd.add("cmd");
			cmd.add("/c");
		} else {
			cmd.add("sh");
			cmd.add("-c");
		}
		cmd.add(command);
		return cmd;
	}

	/**
	 * Runs the process, feeds it the input stream and copies its output (standard error included)
	 * to resultOutputStream. A timeout of 0 or less waits without limit; on a timeout the process
	 * is destroyed.
	 */
	private void runProcess(ProcessBuilder builder, final InputStream commandInputStream, long timeout,
			final OutputStream resultOutputStream, String command) throws SessionException, TimeoutException {
		if (!m_connected) {
			throw new SessionException("Unable to run command: " + command + " since the session is closed", ITLException.COMMUNICATION_PROBLEM);
		}
		builder.redirectErrorStream(true);
		final Process process;
		try {
			process = builder.start();
		} catch (IOException e) {
			throw new SessionException("Unable to run command: " + command, ITLException.GENERAL_PROBLEM, e);
		}
		Thread writer = new Thread("LocalSession input") {
			public void run() {
				try (OutputStream stdin = process.getOutputStream()) {
					if (commandInputStream != null) {
						commandInputStream.transferTo(stdin);
					}
				} catch (IOException e) {
					// the process ended before reading all its input
				}
			}
		};
		Thread reader = new Thread("LocalSession output") {
			public void run() {
				try (InputStream stdout = process.getInputStream()) {
					byte[] buffer = new byte[getSessionConfig().getReaderThreadBufferSize()];
					int read;
					while ((read = stdout.read(buffer)) != -1) {
						if (resultOutputStream != null) {
							resultOutputStream.write(buffer, 0, read);
						}
					}
				} catch (IOException e) {
					// the stream closes when the process is destroyed
				}
			}
		};
		writer.start();
		reader.start();
		try {
			boolean ended = true;
			if (timeout > 0) {
				ended = process.waitFor(timeout, TimeUnit.MILLISECONDS);
			} else {
				process.waitFor();
			}
			if (!ended) {
				process.destroyForcibly();
				throw new TimeoutException("Unable to run command: " + command + " with timeout of: " + timeout);
			}
			reader.join();
		} catch (InterruptedException e) {
			process.destroyForcibly();
			throw new SessionException("Interrupted while running command: " + command, ITLException.GENERAL_PROBLEM, e);
		}
	}
	
	@Override
	protected void login() throws SessionException {
		
	}

	@Override
	protected void connect() throws SessionException {
		m_connected = true;
	}

	@Override
	protected void postLogin() throws SessionException {
		
	}

	@Override
	protected String getDirCreateCommand() {
		return Env.isLocalOSWindows() ? "mkdir" : "mkdir -p";
	}

	@Override
	public String getLineSeparetor() {
		return "";
	}

}
