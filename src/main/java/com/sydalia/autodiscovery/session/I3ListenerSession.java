package com.sydalia.autodiscovery.session;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.ivp.IVPMessage;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.session.ConnectionProperties;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.Env;
import com.sydalia.autodiscovery.shared.util.I3Util;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.topology.Topology;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * This class represents a session object to use when connecting to an agent using the i3listener
 * (as opposed to some other via transport protocol such as ITL)
 */
public class I3ListenerSession extends AbstractADTransportSession
{
    // protected I3ListenerSession //
    protected I3ListenerSession( ConnectionProperties properties )
    {
        super( properties );
    } // end I3ListenerSession //

    @Override
    public ArrayList<IVPMessage> generateIVPMessages()
    {
        // This transport carries only i3 commands, so it produces no IVP messages, and callers get
        // null rather than an empty list.
        return null; // can't send messages to the I3 guy -- only I3 commands which are discussed below
    } // end generateIVPMessages //

    @Override
    public boolean isConnected()
    {
        // Stays false on any SessionException, so a failed probe is logged and reported as "not
        // connected" instead of being thrown.
        boolean rc = false;
        String output = null;

        try
        {
            ADConfig adConfig = ADConfig.getADConfig();
            StringWriter writer = new StringWriter();
            String hostName = m_connectionProperties.getHostName();
            Integer serverId = m_connectionProperties.getServerId();
            // The probe sends no input, so the sender substitutes a single space. It uses the
            // configured probe message code and the listener timeout.
            sendMessageByI3Communication(
                serverId,
                hostName,
                "IN", // productCode
                adConfig.getI3ListenerSessionIsConnectedMsgCode(),
                null, // commandInput
                false, // isXMLFormat
                adConfig.getI3ListenerSessionTimeout(),
                writer );

            output = writer.toString();

            // Only the start of the reply is compared, so extra text after the expected reply
            // still counts as connected. Unlike command output, this reply is not trimmed first.
            if( output.startsWith( adConfig.getI3ListenerSessionIsConnectedReply() ) )
            {
                rc = true;
            }

        }
        catch( SessionException ex )
        {
            ADLogger.focalLogger.log( Level.WARNING, "1005101", new Object[] { this }, ex );
        }
        return rc;
    } // end isConnected //

    @Override
    public String runCommandByMsgCode( I3DetectorCommand command, long timeout ) throws ADException
    {
        ADLogger.focalLogger.log( Level.FINER,
                ADLogger.NO_RESOURCE,
                "requested to run command " + command + " on host: " + m_connectionProperties.getHostName()
                        + " with timeout: " + timeout, null );

        String output = null;
        // Declared outside the try so the catch block can put the host into the ADException.
        String hostName = "";
        try
        {
            StringWriter writer = new StringWriter();
            hostName = m_connectionProperties.getHostName();
            Integer serverId = m_connectionProperties.getServerId();
            sendMessageByI3Communication( 
                serverId,
                hostName,
                "IN", // productCode
                command.getMsgCode(),
                command.getInputStream(),
                command.getIsXmlInputStream(),
                timeout,
                writer );

            // Leading and trailing whitespace is removed, so a reply of only whitespace becomes
            // "".
            output = writer.toString().trim();
            ADLogger.focalLogger.log( Level.FINER,
                    ADLogger.NO_RESOURCE,
                    "run command: " + command + " has returned: " + output, null );
        }
        catch( SessionException ex )
        {
            // Statuses 4 and 6 from the sender pass through unchanged into the ADException. Every
            // other status is reported as 2.
            int exceptionType = 2;
            if( ex.getExceptionStatus() == 4 )
                exceptionType = 4;
            else if( ex.getExceptionStatus() == 6 )
                exceptionType = 6;
            throw new ADException( "1005228", new Object[] { command.getMsgCode(), hostName,
                    Long.valueOf( timeout ) }, exceptionType, ex );
        }

        return output;
    } // end runCommandByMsgCode //

    @Override
    public void connectAndLogin0() throws ADException
    {
        if( !isConnected() )
        {
            // Login opens nothing here. It only probes the listener and fails with status 6 if the
            // probe does not get the expected reply.
            throw new ADException( "1005230", new Object[] { getHostName() }, 6 );
        }
    } // end connectAndLogin0 //

    /**
     * Perform a single i3 message. Target machine will be manually specified in case of test mode,
     * otherwise by the server id or by the product code and hostname.
     * 
     * @param serverId
     *            the ID of the i3 server which should receive the message. If this value is
     *            <code>null</code>, the message is addressed by the hostname and product code.
     * @param hostname
     * @param productCode
     * @param msgCode
     * @param commandInput
     * @param isXMLFormat
     * @param timeout
     * @param resultWriter
     * @throws SessionException
     */
    private static void sendMessageByI3Communication( 
        Integer serverId,
        String hostname,
        String productCode,
        String msgCode,
        InputStream commandInput,
        boolean isXMLFormat,
        long timeout,
        Writer resultWriter ) 
        throws SessionException
    {
        InputStream inputStream = null;

        try
        {
            // Take care of the situation where the command input stream is null
            // or empty.  We'll use a single space " " as the input instead.
            if( commandInput == null 
  					|| commandInput.available() <= 0 )
            {
            	ADLogger.focalLogger.log( Level.FINER,
            			ADLogger.NO_RESOURCE,
            			"Due to empty input, input stream was changed to \" \" for msgCode: "
            			+ msgCode + " on host: " + hostname, null );
            	
            	// A null stream, or one whose available() is 0, is replaced by a single space. It
            	// is encoded with the same configured i3 encoding that is later used to decode the
            	// reply.
            	commandInput = new ByteArrayInputStream( " ".getBytes( 
            			ADConfig.getADConfig().getI3ListenerSessionI3Encoding() ) );
            }
            
            ClientData data;
            if( isXMLFormat )
            {
                // XML input is parsed before sending. If the flag is set but the input was empty,
                // the substituted " " is parsed as XML. A parse failure reaches the Throwable
                // branch and becomes status 2.
                Document doc = new SAXBuilder().build( commandInput );
                data = new ClientData( doc );
            }
            else
            {
                data = new ClientData( commandInput );
            }

            ClientRequestor requestor;
            
            // If we're running in test mode, don't rely on the i3 registry for
            // resolving the hostname into an agent port.  Instead, send the message directly
            // to the port given by AD's Topology
            if( Env.isTestMode() && !I3Util.isI3Embedded() )
            {
                // get the I3 port
                Topology topology = Topology.getInstance();
                // Test mode (outside embedded i3) skips the registry and sends straight to the
                // port Topology holds for the host. -1 means the host is not registered.
                int port = topology.getI3ListenerPort( hostname );
                if( port == -1 )
                    throw new SessionException( "Could not get the i3 listener port of " + hostname
                            + " since it is not registered in AD's Topology", 1 );

                
                requestor = new ClientRequestor( msgCode, hostname, port );
            }
            else
            {
                String alias;
                if ( serverId == null )
                {
                    // With no server id, the target is addressed by host and product, e.g. host
                    // "hostA" and code "IN" give "/server_n_code/hostA/IN".
                    alias = "/server_n_code/" + hostname + "/" + productCode;
                }
                else
                {
                    // Set only on the server-id path, before the requestor is created.
                    MainThread.setMainThread( true );

                    // Example: server id 5 gives "/server_id/5".
                    alias = "/server_id/" + serverId;
                }

                requestor = new ClientRequestor( msgCode, alias );
            }

            // The long timeout is narrowed to int, so values beyond the int range wrap when cast.
            requestor.setTimeout( (int)timeout );
            ClientData resp = requestor.sendAndReceive( data );
            
            inputStream = resp.getReturnedInputStream();
            // The whole reply is copied into the caller's writer. The caller then reads its text
            // after this method returns.
            StringUtils.readInputStreamToWriter( 
            		inputStream, resultWriter, ADConfig.getADConfig().getI3ListenerSessionI3Encoding() );
        }
        catch( CommunicationException e )
        {
            // Timeout is checked before connect failure. Timeout maps to status 4, connect failure
            // to 6, and any other communication error to 2.
            if( CommunicationConnectException.isTimeoutError( e ) )
                throw new SessionException( "Communication Exception (Interrupted) because of timeout",
                        4, e );
            else if( CommunicationConnectException.isConnectError( e ) )
                throw new SessionException( "Communication Exception was thrown", 6,
                        e );
            else
                throw new SessionException( "Communication Exception was thrown", 2, e );
        }
        catch( IOException e )
        {
            // Wrap the IOException in a SessionException
            throw new SessionException( "Unable to read input stream due to IOException",
                    2, e );
        }
        catch( Throwable e )
        {
            // Everything not caught above, including XML parse errors and runtime exceptions, is
            // reported with status 2.
            throw new SessionException( "Unable to send message to i3", 2, e );
        }
        finally
        {
            // Ensure that the returned input stream is closed
            try
            {
                // A failure to close throws status 1 from the finally block. That exception
                // replaces any exception already leaving the try block.
                if( inputStream != null )
                {
                    inputStream.close();
                    inputStream = null;
                }
            }
            catch( IOException e )
            {
                // Wrap the IOException in a SessionException
                throw new SessionException( "Unable to close input stream due to IOException",
                        1, e );
            }
        }
    } // end sendMessageByI3Communication //

    /**
     * @see com.sydalia.autodiscovery.session.AbstractADTransportSession#getDefaultSessionTransportSessionTimeout()
     */
    @Override
    protected long getDefaultSessionTransportSessionTimeout()
    {
        // The same config value serves as the timeout of the connection probe in isConnected.
        return ADConfig.getADConfig().getI3ListenerSessionTimeout();
    } // end getDefaultSessionTransportSessionTimeout //

    @Override
    public void physicalClose() throws ADException
    {
    	// there's no physical close for this session type, so do nothing
    } // end physicalClose //

    @Override
    public String getWorkingDir()
    {
        // This transport has no remote working directory.
        return null;
    } // end getWorkingDir //

    @Override
    public String getSessionType()
    {
        return "I3ListenerSession";
    } // end getSessionType //

    @Override
    public String getLastUsedInjector()
    {
        return "I3 BA";
    }
    
    /**
     * @see com.sydalia.autodiscovery.session.AbstractADTransportSession#postLoginActions()
     */
    @Override
    protected void postLoginActions() throws ADException
    {
        // nothing here
    } // end postLoginActions //
    
    // Prints the XML form of an empty UiMessage
    public static void main( String[] args )
    {
    	UiMessage uiError = new UiMessage();
    	System.out.println( new XmlPrinter( uiError.toXml() ).toString() );
    }

} // end I3ListenerSession //
