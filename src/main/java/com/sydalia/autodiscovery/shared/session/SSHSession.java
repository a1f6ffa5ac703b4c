package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;
import com.sshtools.j2ssh.ScpClient;
import com.sshtools.j2ssh.SftpClient;
import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.configuration.ConfigurationException;
import com.sshtools.j2ssh.configuration.ConfigurationLoader;
import com.sshtools.j2ssh.configuration.SshConnectionProperties;
import com.sshtools.j2ssh.session.SessionChannelClient;
import com.sshtools.j2ssh.transport.IgnoreHostKeyVerification;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * this class is in charge of establishing and closing a connection with the remote host using SSh
 */
public class SSHSession extends StreamSession
{
    private SshClient m_sshClient;
    private SessionChannelClient m_sessionImpl;
    private AtomicBoolean m_hasRunExit = new AtomicBoolean(false);


    private static Handler m_fileHandler = null;

    static
    {
        try
        {
            m_fileHandler = new FileHandler("logs/auto-discovery" + ".j2ssh.trc");
            m_fileHandler.setFormatter(new SimpleFormatter());
        } catch (SecurityException e)
        {
            ADLogger.sharedlogger.log(Level.WARNING, "1005028", new Object[0], e);
        } catch (IOException e)
        {
            ADLogger.sharedlogger.log(Level.WARNING, "1005028" , new Object[0], e);
        }
    }

    /**
     * Creates new SSH session
     *
     * @param properties - the connection properties needed by the session
     * @param sessionConfig - session configuration
     * @throws SessionException
     */
    protected SSHSession(ConnectionProperties properties, SessionConfig sessionConfig)
            throws SessionException
    {
        super(properties, "ssh", sessionConfig);
        ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,
                 "Initializing SSH session to server " + properties.getHostName() +
                 " with user " + properties.getUser(), null);

        try
        {
            Logger.getLogger("com.sshtools").setUseParentHandlers(false);
            Logger.getLogger("com.sshtools").removeHandler(m_fileHandler);
            Logger.getLogger("com.sshtools").addHandler(m_fileHandler);
            // convert string to level
            java.util.logging.Level level = java.util.logging.Level.parse(sessionConfig.getSSHLoggerLevel());
            Logger.getLogger("com.sshtools").setLevel(level);
        }
        catch (Exception e)
        {
            ADLogger.sharedlogger.log(Level.WARNING, "1005028" , new Object[0], e);
        }
        // if no port specified set the session configs port
        if (m_connectionProperties.getHostPort() == -1)
        {
            m_connectionProperties.setHostPort(sessionConfig.getSSHPort());
        }

        // set the connection timeout to the value specified in the session configs
        if (m_connectionProperties.getConnectionTimeout() == -1)
        {
            m_connectionProperties.setConnectionTimeout(sessionConfig.getSSHConnectionTimeout());
        }

        m_sessionContext.setTerminalOptions(" terminal: "
                + sessionConfig.getSSHTerminalTerm()
                + " cols: " + sessionConfig.getSSHTerminalCols()
                + " rows: " + sessionConfig.getSSHTerminalRows());

        try
        {
            ConfigurationLoader.initialize(false);
        }
        catch (ConfigurationException e)
        {
            ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,
                    "Unable to initialize SSH ConfigurationLoader. Check commons-logging.jar file exist", null, e);
            throw new SessionException(
                    "Unable to initialize SSH ConfigurationLoader. Check commons-logging.jar file exist",
                    6, e);
        }

        m_sshClient = new SshClient();
        m_sshClient.setSocketTimeout((int) m_connectionProperties.getConnectionTimeout());
    }


    /**
     * Creates connection (with user and host).
     * Initialize the session.
     *
     * @throws com.sydalia.autodiscovery.shared.SessionException
     *          - if connection failed
     *          - if could not start the shell
     *          - if unknown host exception occurred
     *          - if IO exception occurred
     *          - if Interrupted exception occurred
     */
    @Override
    protected void connect()
            throws SessionException
    {
        SshConnectionProperties sshProperties = new SshConnectionProperties();
        sshProperties.setHost(m_connectionProperties.getHostName());
        sshProperties.setPrefPublicKey("ssh-dss");
        sshProperties.setPort(m_connectionProperties.getHostPort());
        int result = AuthenticationProtocolState.FAILED;

        try
        {
            // Connect to the host
            m_sshClient.connect(sshProperties, new IgnoreHostKeyVerification());

            // Create a password authentication instance and autenticate
            PasswordAuthenticationClient pwd = new PasswordAuthenticationClient();
            pwd.setUsername(m_connectionProperties.getUser());
            pwd.setPassword(m_connectionProperties.getPassword());
            result = m_sshClient.authenticate(pwd);

            // If auth' succesfull start m_session impl
            if (result == AuthenticationProtocolState.COMPLETE)
            {
                m_sessionImpl = m_sshClient.openSessionChannel();

                // request pseudo terminal with empty terminal modes
                if (!m_sessionImpl.requestPseudoTerminal(
                        getSessionConfig().getSSHTerminalTerm(),
                        getSessionConfig().getSSHTerminalCols(),
                        getSessionConfig().getSSHTerminalRows(),
                        0, 0, ""))
                {
                    throw new SessionException("Unable to get a pseudo terminal",
                            6);
                }

                // start shell
                if (!m_sessionImpl.startShell())
                {
                    ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "SSH Shell has failed to start", null);
                    throw new SessionException("Failed to start the users shell",
                            6);
                }
                ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "SSH Shell has started successfully", null);
            }
            // else authrization failed
            else
            {
                throw new SessionException(
                        "\nSSH Session failed to connect for user:" + m_connectionProperties.getUser() + " authentication result is: " + result,
                        6);
            }
        }
        // catch exceptions
        catch (UnknownHostException e)
        {
            ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,
                    "Unable to connect session through SSH due to UnknownHostException", null, e);
            throw new SessionException(
                    "Unable to connect session through SSH due to unknown host exception",
                    6, e);
        }
        catch (IOException e)
        {
            ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,
                    "Unable to connect session through SSH due to IOException", null, e);
            throw new SessionException(
                    "Unable to authenticate session through SSH due to IOException",
                    6, e);
        }
    }


    @Override
    protected void login() throws SessionException
    {
    }


    @Override
    public boolean isConnected()
    {
        return m_sshClient.isConnected();
    }


    /**
     * returns the output stream of the underlying SSH session channel
     *
     * @return the output stream associated with the session, or null if no channel is open
     */
    @Override
    protected OutputStream getOutputStream()
    {
        if (m_sessionImpl!=null)
        {
            return m_sessionImpl.getOutputStream();
        }
        return null;
    }


    /**
     * returns a InputStream which corresponds to the input stream of the StreamSession
     *
     * @return the input stream associated with the session
     */
    @Override
    public InputStream getInputStream()
    {
        return m_sessionImpl.getInputStream();
    }

    /**
     * returns a SftpClient which corresponds to the SftpClient of the StreamSession
     *
     * @return the SftpClient
     */
    public SftpClient getSftpClient() throws CopyFileException
    {
        SftpClient rcSftpClient = null;
        try
        {
            rcSftpClient = m_sshClient.openSftpClient();
        }
        catch (IOException ex)
        {
            Object[] resourceArgs = {this};
            ADLogger.sharedlogger.log(Level.CONFIG, "1005049", resourceArgs, ex);
            throw new CopyFileException("1005049", resourceArgs, 9, ex);
        }
        return rcSftpClient;

    }

    /**
     * returns a ScpClient opened on the SSH client of this session
     *
     * @return the ScpClient
     */
    public ScpClient getScpClient() throws CopyFileException
    {
        ScpClient rcScpClient = null;
        try
        {
            rcScpClient = m_sshClient.openScpClient();
        }
        catch (IOException ex)
        {
            Object[] resourceArgs = {this};
            ADLogger.sharedlogger.log(Level.WARNING, "1005050", resourceArgs, ex);
            throw new CopyFileException("1005050", resourceArgs, 9, ex);
        }
        return rcScpClient;
    }

 
    @Override
    public void close() throws SessionException
    {
        try
        {
            if ( ADLogger.finerActive(ADLogger.sharedlogger) ) {
                ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,
                        "session " + this + " is going to be closed " +
                                "m_sessionImpl is " + ((m_sessionImpl != null) ? "existing+" + m_sessionImpl.isOpen() : "null"), null);
            }
            // make sure we are connected
            if (m_sshClient.isConnected()) {
                // exit the shell and disconnect
                if (m_sessionImpl != null && m_sessionImpl.isOpen() && m_hasRunExit.compareAndSet(false, true)) {
                    // change status so other threads in same session won't run exit again
                    m_hasRunExit.set(true);

                    // send exit command and wait for it to execute
                    runCommand("exit", 4000, new StringBuffer());

                    // give the exit command 0.3 seconds before disconnecting
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }

                // disconnect the session
                m_sshClient.disconnect();
            }
        } // catch all exceptions
        catch (Exception exception)
        {
            ADLogger.sharedlogger.log(Level.SEVERE, "1005016",
                    new Object[]{m_connectionProperties.getHostName(), m_connectionProperties.getHostPort() + ""},
                    exception);
            try{
               m_sshClient.disconnect();
            }  catch(Exception ex2){
                
            	ADLogger.sharedlogger.log(Level.WARNING, "1005016",
                        new Object[]{m_connectionProperties.getHostName(), m_connectionProperties.getHostPort() + ""},
                        ex2);
            }
        	m_sessionImpl = null;

        } finally {
            // stop the session reader thread
            m_sessionReaderThread.exit();
        }
    }

    @Override
    protected long getPostLoginTimeout()
    {
        return getSessionConfig().getSSHPostLoginTimeout();
    }

    /**
     * returns the platform line separator for SSH connection, which is "\r\n"
     * @return line separator defined for this platform
     */
    @Override
    public String getLineSeparetor()
    {
        return "\r\n";
    }
}
