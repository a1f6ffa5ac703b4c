/*
 * Opens a telnet connection through the Apache Commons Net TelnetClient and runs a scripted login
 * over it. The constructor fills any connection property left at -1 from the session configuration
 * and configures the client, so it must run before connect. login then waits for the login prompt,
 * sends the user, waits for the password prompt, sends the password, and reads the post-login
 * output with retries, failing only when that output holds a known rejection phrase. The client's
 * streams serve as the session's input and output, and close sends exit, disconnects and stops the
 * session reader thread.
 */
package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

import org.apache.commons.net.telnet.TelnetClient;

public class TelnetSession extends StreamSession
{
  /**
   * Owns the socket; getInputStream, getOutputStream and isConnected all delegate to it.
   */
  private TelnetClient m_telnetClient;

  protected TelnetSession( ConnectionProperties connectionProperties,
                           SessionConfig sessionConfig )
                           throws SessionException
  {
    super( connectionProperties, "telnet", sessionConfig );
    // -1 marks a property the caller left unset, so only those take the telnet defaults from the
    // configuration.
    if ( m_connectionProperties.getHostPort() == -1 )
    {
      m_connectionProperties.setHostPort( getSessionConfig().getTelnetPort() );
    }
    if ( m_connectionProperties.getConnectionTimeout() == -1 )
    {
      m_connectionProperties.setConnectionTimeout( 
          getSessionConfig().getTelnetConnectionTimeout() );
    }
    if ( m_connectionProperties.getSoTimeout() == -1 )
    {
      m_connectionProperties.setSoTimeout( getSessionConfig().
                                           getTelnetSoTimeout() );
    }
    m_telnetClient = new TelnetClient();
    // The default timeout and port are set here because connect passes only the host name, so the
    // client falls back to these defaults.
    m_telnetClient.setDefaultTimeout( (int)m_connectionProperties.
                                    getConnectionTimeout() );
    m_telnetClient.setDefaultPort( m_connectionProperties.getHostPort() );
  }

  protected void connect()
  throws SessionException
  {
    try
    {
      // UnknownHostException is a subclass of IOException, so its catch must stay first to keep
      // error code 7 separate from the generic code 2.
      m_telnetClient.connect( m_connectionProperties.getHostName() );
    }
    catch ( UnknownHostException unkonwHostException )
    {
      throw new SessionException(
        "Unable to perform telnet connection to host " +
        m_connectionProperties.getHostName() + " with port " +
        m_connectionProperties.getHostPort() +
        " due to unknown host exception",
        7,
        unkonwHostException );
    }
    catch ( IOException ioException )
    {
      throw new SessionException(
              "Unable to perform telnet connection to host " +
              m_connectionProperties.getHostName() + " with port " +
              m_connectionProperties.getHostPort(),
              2, ioException );
    }
  }

  protected void login()
  throws SessionException
  {
    SessionConfig config = getSessionConfig();
    try
    {
      ADLogger.sharedlogger.log( Level.FINEST, ADLogger.NO_RESOURCE, 
        "TelnetSession: waiting for login", null );
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Waiting for the prompt is best effort: on timeout only a message is logged and the user
      // name is still sent, and the text read is used only for logging.
      readInputUntil( config.getTelnetLoginPrompt(),
        config.getTelnetLoginTimeout(), m_telnetClient.getInputStream(), baos);
      StringBuffer resultStringBuffer = new StringBuffer();
      resultStringBuffer.append( baos.toString() );
      ADLogger.sharedlogger.log( Level.FINEST, ADLogger.NO_RESOURCE, 
              "TelnetSession: result of input is:" +
              resultStringBuffer.toString(), null );
    }
    catch ( TimeoutException sessionException )
    {
      ADLogger.sharedlogger.log( Level.FINER, ADLogger.NO_RESOURCE, 
        "Unable to get login prompt:" + config.getTelnetLoginPrompt() +
        " after timeout of:" + getSessionConfig().getTelnetLoginTimeout() +
        ". Though, the user name will be send", null );
    }
    ADLogger.sharedlogger.log( Level.FINER, ADLogger.NO_RESOURCE, 
      "Sending to login user name:" + 
      m_connectionProperties.getUser(), null );
    sendCommand( m_connectionProperties.getUser() );

    try
    {
      ADLogger.sharedlogger.log( Level.FINEST, ADLogger.NO_RESOURCE, 
        "TelnetSession: waiting for password", null );
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      readInputUntil( config.getTelnetPasswordPrompt(),
        config.getTelnetPasswordTimeout(), 
        m_telnetClient.getInputStream(), baos );
      StringBuffer resultStringBuffer = new StringBuffer();
      resultStringBuffer.append( baos.toString() );
      ADLogger.sharedlogger.log( Level.FINEST, ADLogger.NO_RESOURCE, 
        "TelnetSession: result of output from password is:" +
        resultStringBuffer.toString(), null );
    }
    catch ( TimeoutException sessionException )
    {
      ADLogger.sharedlogger.log( Level.FINER, ADLogger.NO_RESOURCE, 
        "Unable to get password prompt:" + config.getTelnetPasswordPrompt() +
        " after timeout of:" + getSessionConfig().getTelnetPasswordTimeout() +
        ". Though, the password will be send", null );
    }
    ADLogger.sharedlogger.log( Level.FINER, ADLogger.NO_RESOURCE, 
      "Sending the password to \"password:\"", null );
    sendEncryptedCommand( m_connectionProperties.getPassword(),
      null, true );

    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Attempts share one buffer, so output keeps accumulating; if the retry count is zero or
      // less no read happens, the buffer stays empty, and login returns as a success.
      int retries = config.getTelnetPoslLoginRetries();
      while ( retries > 0 )
      {
        --retries;
        try
        {
          // A timeout just ends this attempt, keeping whatever bytes arrived before it.
          readInputUntil( config.getTelnetPostLoginTimeout(), 
                          m_telnetClient.getInputStream(), 
                          baos );
        }
        catch ( TimeoutException e )
        {}
        // A lone CRLF does not count as a reply; for example, a first read of "\r\n" retries, and
        // a second "\r\n" makes the buffer "\r\n\r\n", which no longer matches and ends the loop.
        if ( baos.size() > 0 && 
             !baos.toString().equalsIgnoreCase( "\r\n" ) )
        {
          break;
        }
        ADLogger.sharedlogger.log( Level.FINEST, ADLogger.NO_RESOURCE, 
          "TelnetSession: No input was found after post login, " +
          "going to try again. retry counter is:" + 
          retries, null );
      }
      StringBuffer resultStringBuffer = new StringBuffer();
      // Decoded with the configured encoding; an unsupported encoding becomes a SessionException
      // with code 1.
      resultStringBuffer.append( baos.toString( config.getEncoding() ) );
      ADLogger.sharedlogger.log( Level.FINEST, ADLogger.NO_RESOURCE, 
        "TelnetSession: return from login check:" +
        resultStringBuffer.toString(), null );
      // Both phrases are matched after lowercasing, so any capitalisation counts, and output with
      // neither phrase is taken as a successful login.
      if ( EnhancedString.lower( resultStringBuffer.toString() ).indexOf( 
            "login incorrect" ) < 0 
           && EnhancedString.lower( resultStringBuffer.toString() ).indexOf( 
               "invalid login" ) < 0 )
      {
        // no explicit failure - assume success 
        return;
      }
      ADLogger.sharedlogger.log( Level.SEVERE, "1005011", new Object[]{
        resultStringBuffer.toString() } );
      // Code 3 marks a rejected login, distinct from the connection error codes 2 and 7.
      throw new SessionException( "Unable to login due to login failure (\"login incorrect\" or \"invalid login\")",
                                3 );
    }
    catch ( UnsupportedEncodingException e )
    {
      throw new SessionException(
          "Unable to read input stream due to unsupported encoding exception for encoding:" +
          getSessionConfig().getEncoding(),
          1, e );
    }
  }

  protected OutputStream getOutputStream()
  {
    return m_telnetClient.getOutputStream();
  }

  public void close()
  throws SessionException
  {
    try
    {
      // The check avoids building the message string when FINER output is off.
      if ( ADLogger.finerActive( ADLogger.sharedlogger ) )
      {
        ADLogger.sharedlogger.log( Level.FINER, ADLogger.NO_RESOURCE, 
            "session " + this + " is going to be closed", null );
      }
      // exit is sent only on a live connection; a failure to send it is ignored so the disconnect
      // still happens.
      if ( m_telnetClient.isConnected() )
      {
        try
        {
          sendCommand( "exit" );
          try
          {
            // The 300 ms pause gives the exit command time to go out before the socket is closed.
            Thread.sleep( 300 );
          }
          catch ( InterruptedException e )
          {}
        }
        catch ( SessionException e )
        {
          // nothing to do here
        }
        m_telnetClient.disconnect();
      }
    }
    catch ( Exception exception )
    {
      // Errors while closing are logged with host and port instead of thrown, and the finally
      // block stops the reader thread in every case.
      ADLogger.sharedlogger.log( Level.SEVERE, "1005003", new Object[]{
          m_connectionProperties.getHostName(), m_connectionProperties.
            getHostPort() + "" }, exception );
    }
    finally
    {
      (m_sessionReaderThread).exit();
    }
  }

  public InputStream getInputStream()
  {
    return m_telnetClient.getInputStream();
  }

  protected long getPostLoginTimeout()
  {
    return getSessionConfig().getTelnetPostLoginTimeout();
  }

  public boolean isConnected()
  {
    return m_telnetClient.isConnected();
  }
}
