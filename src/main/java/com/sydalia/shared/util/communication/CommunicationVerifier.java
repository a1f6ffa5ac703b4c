/*
 * Probes remote listeners and agents by sending "PING" through ClientRequestor and checking the
 * reply. The verify methods throw on failure, while the is and can methods wrap them, log, and
 * return false. sendPingRequest stores the text after "PONG" for getFolder, and checkListenerId
 * stores whether the listener reports itself as i3FP for isI3FP. Both values reflect only the
 * latest such call on this instance. isAgentUp also keeps the last failure for getLastError.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationConsts;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.PortsData;
import com.sydalia.shared.communication.SiteConfigParms;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.jdom.Document;
import org.jdom.Element;

/**
 *  name: CommunicationVerifier
 *  description: class to verify communication to client and/or i3federation server
 */

public class CommunicationVerifier
{
    // len of answer use to ensure right answer received.
    private static final int MAX_LEN = 1000;
    
    /**
     * Set only by a successful sendPingRequest; null until then.
     */
    private  String  m_pingResultFolder;
    /**
     * Set only by checkListenerId, which runs only when verifyListener is called with pingOnly
     * false; false until then.
     */
    private  boolean m_isI3FP;
    /**
     * Handed to the requestor on each ping; it stays null unless setEncrytionFolder is called.
     */
    private String m_encryptionFolder = null;
    
    private Throwable m_lastError; // last verification error. If no error occurred - null
    
    public CommunicationVerifier() 
    {
    }
    
    public void setEncrytionFolder(String folder)
    {
        m_encryptionFolder = folder;
    }
    
    /**
     * return true (no exception) if it can send and receive data to host indicated in data
     */
    public static boolean canGetToI3FP(String remoteServerFullName, int port)
    throws CommunicationException
    {
        try
        {
            // Catches every exception, including runtime ones, so a failure of any kind yields
            // false.
            verifyGetToI3FP( remoteServerFullName, port );
            return true;
        }
        catch (Exception  e)
        {
           return false;
        }
    }

    /**
     * check that remoteServerFullName can get to i3 federation point
     */
    public static void verifyGetToI3FP(String remoteServerFullName, int port)
    throws PssInternalException
    {
        InputStream in;
        try
        {
            in = new ByteArrayInputStream( "PING".getBytes("UTF-8") );
        }
        catch(UnsupportedEncodingException e)
        {
            throw new CommunicationException("encoding problem", e );
        }
        
        ClientData      data = new ClientData( in );
        // The host and port are addressed directly, unlike the agent checks, which pass only an
        // alias.
        ClientRequestor req = new ClientRequestor("in-ping-i3fp", remoteServerFullName, port);
        data = req.sendAndReceive( data );
        

        try
        {
            
            // The reply is parsed as XML rather than compared with "PONG"; an exception from
            // parsing or from the error check falls into the catch below.
            Element result = new XmlBuilderTraced( data.getReturnedInputStream() ).getRoot();
            
            XmlAnswer.checkNoErrorAllLevels( result );
        }
        catch (Exception e)
        {
            // The failure is wrapped with error number 17624 and server and port parameters for
            // the message.
            CommunicationException communicationException = new CommunicationException("server " + remoteServerFullName + " cannot connect to i3 FocalPoint", e);
            communicationException.setErrorNumber(17624);
            communicationException.setParameter("server", remoteServerFullName);
            communicationException.setParameter("port", port);
            
            throw communicationException;
        }
    }

    /**
     * check that we can get from this server to i3 federation server
     */
    public void verifyI3FP()
    throws PssInternalException
    {
        SiteConfigParms site = new SiteConfigParms();
        // Pings the i3FP address from the site configuration with encryption turned off.
        sendPingRequest(site.getI3FPServerAddress(), site.getI3FPServerPort(), false);
    }
    
    /**
     * check if i3fp listener is up, without a onsistency check of the site.xml file
     * @return true if listener is up
     * @throws PssInternalException cannot read i3fp info.
     */
    public boolean isI3fpUp() 
    throws PssInternalException
    {
        SiteConfigParms site = new SiteConfigParms();
        // Uses the ping-only path, so no listener identity check is made.
        return isListenerUp(site.getI3FPServerAddress(), site.getI3FPServerPort());
    }
    /**
     * check that listener ( using server and port) is up
     */
    public boolean isListenerUp( DbServer server )
    throws PssInternalException
    {
        return isListenerUp(server.getFullName(), server.getPort());
    }
    
    /**
     * check that listener is up : this is done by sending and receiving meaningfull answer
     */
    public boolean isListenerUp( String serverFullName, int port )
    throws PssInternalException
    {
        try
        {
            verifyListener( serverFullName, port );
            return true;
        }
        catch (Exception e)
        {
            // The failure is only logged at fine level and not rethrown.
            new CommunicationLogger("IN").logFine("listener (" + serverFullName + ":" + port + ")" +"is down", e);
            return false;
        }
    }
    
    /**
     * verify that something ( listener ) is listening on that address
     */
    public void verifyListener( DbServer server )
    throws PssInternalException
    {
        verifyListener(server.getFullName(), server.getPort());
    }
    
    public void verifyListener( String serverFullName, int port )
    throws PssInternalException
    {
        // Ping only, unencrypted; the identity check is skipped.
        verifyListener( serverFullName, port, true, false );
    }
        
    /**
     * verify that something ( listener ) is listening on that address
     */
    public void verifyListener( String serverFullName, int port, boolean pingOnly, 
                                boolean ensureSameEncryption )
    throws PssInternalException
    {
        // ensureSameEncryption is passed as the requestor's encrypt flag.
        sendPingRequest( serverFullName, port, ensureSameEncryption );
        
        if( pingOnly )
            return;
        
        // A second round trip, made only when pingOnly is false.
        checkListenerId( serverFullName, port );
    }
    
    
    /**
     * is agent up method differs from verifyAgentUp since is_agent_up
     * return false in case of error
     */
    public boolean isAgentUp( String agentAlias )
    {
        try
        {
            verifyAgentUp( agentAlias );
            // Cleared on success, so getLastError reports only the outcome of the latest isAgentUp
            // call.
            m_lastError = null;
            return true;
        }
        catch (Exception ex )
        {
            // Set here on failure and cleared on success, so it holds only the latest call's
            // failure.
            m_lastError = ex;
            new CommunicationLogger("IN").logFine("check agent status returned error", ex);
            return false;
        }
    }
    
    /**
     * Updated only by isAgentUp; direct calls to verifyAgentUp leave it unchanged.
     */
    public Throwable getLastError()
    {
        return m_lastError;
    }
    /**
     * check that agent is up by sending and recieving message
     */
    public void verifyAgentUp( String agentAlias )
    throws CommunicationException
    {
        verifyAgentUp(agentAlias,null);
    }
        
    public void verifyAgentUp( String agentAlias, Integer connectTimeOut)
    throws CommunicationException
    {
        ClientRequestor requestor;
        
        try
        {
            // The requestor is built from the alias alone, with no explicit port.
            requestor = new ClientRequestor("in-ping-pong", agentAlias);
            verifyAgentUp( requestor, connectTimeOut );
        }
        catch (Exception e)
        {
            // Any failure, including one from building the requestor, is reported as the agent
            // being down.
            throw new CommunicationException( "agent (" + agentAlias + ") is down", e );
        }
    }
    
    /**
     * 
     * @param productCode
     * @return true if ping successfull with the product agent (using in product ip at new ports)
     */
    public boolean isLocalProductUp(String productCode)
    {
        ClientRequestor requestor;
        try
        {
            // The port comes from PortsData for this product, and the target is the configured
            // local bind address.
            int port =  new PortsData().getProductPort(productCode);
            
            requestor = new ClientRequestor("in-ping-pong", SiteConfigParms.getLocalBindAddress(), port);
            verifyAgentUp( requestor );
            return true;
            
        }
        catch (Exception e)
        {
            new CommunicationLogger("IN").logFine("check agent status returned error", e);
            return false;
        }
    }
    
    private void verifyAgentUp( ClientRequestor requestor )
    throws PssInternalException, IOException
    {
        verifyAgentUp( requestor, null );
    }
    
      
    private void verifyAgentUp( ClientRequestor requestor, Integer connectTimeOut )
    throws PssInternalException, IOException
    {
        ClientData   data;
        
        String ping = "PING";
        data = new ClientData( new ByteArrayInputStream( ping.getBytes("UTF-8") ) );
        
        // The request timeout is always 30000 ms; the connect timeout is changed only when a value
        // is given.
        requestor.setTimeout( 30 * 1000 );
        
        if( connectTimeOut != null )
            requestor.setConnectTimeOut(connectTimeOut.intValue());
        
        data = requestor.sendAndReceive( data );
        
        EnhancedInputStream ein = new EnhancedInputStream( data.getReturnedInputStream() );
        
        // The whole reply is loaded into memory, but only its leading "PONG" is checked.
        String result = ein.loadToString();
        
        if( !result.startsWith( "PONG") )
            throw new CommunicationException( "listener is not i3 listener. ping result is (" + result +  ")" ); 
        
    }

    private void sendPingRequest( String serverFullName, int port, boolean encrypt )
    throws PssInternalException
    {
        
        ClientData   data;
        
        try
        {
            String ping = "PING";
            data = new ClientData( new ByteArrayInputStream( ping.getBytes("UTF-8") ) );
        }
        catch(UnsupportedEncodingException e)
        {
            throw new CommunicationException("encoding problem", e );
        }

        ClientRequestor requestor = new ClientRequestor("in-ping-pong", serverFullName, port);
        
        requestor.setTimeout( 30 * 1000 );
        requestor.setEncrypt( encrypt );
        requestor.setEncryptionFolder( m_encryptionFolder );
        
        data = requestor.sendAndReceive( data );
        
        InputStream in = data.getReturnedInputStream();
      
        // At most MAX_LEN bytes are read: the loop stops at end of stream or when the buffer is
        // full, and any longer reply is ignored.
        byte[] buffer = new byte[MAX_LEN];
        int got = 0;
        
        try
        {
            int left = buffer.length;
            
            for(int n; (n = in.read(buffer, got, left) ) != -1;)
            {
                got += n;
                left -= n;
                
                if(left <= 0) 
                    break;
            }
            
            // The stream is closed only on the normal path.
            in.close();
        }
        catch (IOException e)
        {
            throw new CommunicationException("io error during result - might be port is busy", e);
        }
        
        // Decoded with the platform default charset.
        String result = new String(buffer, 0, got);
        
        // Only the prefix is checked; the text after the first four characters becomes the ping
        // result folder, so "PONG/opt/x" yields "/opt/x".
        if( !result.startsWith( "PONG") )
            throw new CommunicationException("the port is busy (got a result that was different from PONG. result was("+result+") )" ); 
        
        // the rest of the answer after PONG is the folder
        m_pingResultFolder = result.substring(4);
    }
    
    private void checkListenerId(String serverFullName, int port)
    throws PssInternalException
    {
        // Sends the document <request id="check"/>.
        Document request = new Document( new Element("request").setAttribute("id", "check") );
        
        ClientData   data;
     
        data = new ClientData(request);
        
        ClientRequestor requestor = new ClientRequestor("in-check-listener-id", serverFullName, port);
        
        // Always unencrypted, whatever the earlier ping used.
        requestor.setEncrypt(false);
        data = requestor.sendAndReceive( data );
        
        String allData = null;
        String result;
        try
        {
            // allData is declared outside the try block so that the error message can include the
            // raw reply when parsing fails.
            allData = new EnhancedInputStream(data.getReturnedInputStream()).loadToString();
            Element root = XmlBuilder.loadString(allData).getRoot();
            // A reply with no is-i3fp child makes getChild return null, and the resulting
            // exception is wrapped below.
            result = root.getChild("is-i3fp").getText(); 
        }
        catch (Exception e)
        {
            String error = "error during building xml result - might be port is busy.";
            if(allData != null)
                error += ". received data is \n" + allData;
            throw new CommunicationException(error, e );
        }
                
        // Only the exact text "0" means not i3FP; any other text, even an empty one, counts as
        // i3FP.
        if( result.equals("0") )
            m_isI3FP = false;
        else
            m_isI3FP = true;
    }

    public String getFolder()
    {
        return m_pingResultFolder;
    }
    
    public boolean isI3FP()
    {
        return m_isI3FP;
    }
    
    /**
     * return true if machine is supposed to be i3 FP machine according to the site configuration.
     * If the i3fp configuration file does not exist, defaultForNewServer is returned.
     */
    public boolean isI3fpMachine(boolean defaultForNewServer)
    throws PssInternalException
    {
        String filePath = CommunicationConsts.PATH_CONFIG + File.separator + "i3fp.xml";

        // The default is returned before SiteConfigParms is built, so a missing i3fp.xml never
        // reaches the site configuration.
        if(!new File(filePath).exists())
            return  defaultForNewServer;
        
        SiteConfigParms siteConfigParms = new SiteConfigParms();
     
        if(siteConfigParms.isI3fpMachine())
            return true;
        
        return false;
     }
}
