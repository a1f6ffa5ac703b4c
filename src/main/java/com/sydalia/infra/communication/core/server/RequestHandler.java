package com.sydalia.infra.communication.core.server;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.KeepAliveSetter;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * This class handle a single client request, note that a Thread is dedicated
 * only for this request, and will be freed immediately when the calling client
 * will close it's connection after running ONE command/class. 
 *
 */
public class RequestHandler implements Runnable 
{
    private Socket m_client;
    private String product;
    private String clientAddress = null;
    private int clientPort;
    private HttpInputStream m_httpIn = null;
    private MessageHandler m_handler = null;
    
    public RequestHandler(String theProduct, Socket _client)
    {
        Thread.currentThread().setName("CommunicationRequest");
        this.m_client = _client;
        product = theProduct;
    }
    
    private HttpInputStream getHttpIn() throws IOException
    {
        if (m_httpIn == null)
        {
            m_httpIn = new HttpInputStream(m_client.getInputStream(), product);
        }
        return m_httpIn;        
    }
    
    public void run() 
    {
        try {                                       
            m_client.setSoTimeout(3600000);    //after that amount of time, the blocking read operation from client will fail
            KeepAliveSetter.setKeepAlive(m_client, product); 
            
            clientAddress = makeAddress(m_client.getInetAddress());
            clientPort = m_client.getPort();
            m_handler = new MessageHandler(product);
            OutputStream out = m_client.getOutputStream();
            m_handler.handle(this, clientAddress, clientPort, getHttpIn(), out);
            
            getHttpIn().myClose(); //so the listener will know we people are no longer interested in past messages...
            
            clientAddress = null; //to save memory
            out = null;    //do not close stream - it will just kill the socket!
            
        } catch(Throwable e)
        {
            handleError(e);
        }
    }    

    public void handleError(Throwable e)
    {
        logError(e);
        sendErrorToClient(e);
    }

    private void sendErrorToClient(Throwable e)
    {
        try
        {
            httpError(m_client.getOutputStream(), e);
        } catch (Exception e1) { /*ignore it, closing stream*/ }
        
        //we must read the remaining content so it won't block the
        //error message receipt at client side...
        try 
        { 
            EnhancedInputStream ein = new EnhancedInputStream(getHttpIn());
            ein.setCloseInputOnEnd(false);
            ein.setCloseOutputOnEnd(false);
            ein.copyToNull(); 
        } 
        catch (Exception e1) { /*ignore it, closing stream*/ }
        
        try { m_client.getOutputStream().close(); } catch (IOException e1) {/*ignore it, closing stream*/}
        try { m_client.getInputStream().close(); } catch (IOException e1) {/*ignore it, closing stream*/}
    }        
    
    private String makeAddress(InetAddress address)
    {
        byte[] add = address.getAddress();
        String ret = "";
        for ( int i=0; i<add.length; i++)
        {
            ret = ret + (add[i] & 0xff) + ".";
        }
        ret = ret.substring(0,ret.length()-1);
        return ret;        
    }
    
    private void logError(Throwable e)
    {
        if (e instanceof PssInternalException)
        {
            PssInternalException pe = (PssInternalException)e;
            if (!(pe.logError()))
                return;
            if (pe.logDataExists())
            {
                new CommunicationLogger(product).logWarning(pe.getLogResource(),"Communication Server exception",pe.getLogResourceParms(),e);
                return;
            }
        }
        
        if (m_handler != null && m_handler.getQueryStringParms() != null)
        {
            String clientHostAddress =  m_handler.getQueryStringParms().getClientHost();
            if (clientHostAddress == null)
                clientHostAddress = clientAddress;
            new CommunicationLogger(product).logWarning("1000014","Communication Server exception",new String[] {clientHostAddress, m_handler.getQueryStringParms().getClientProduct(), m_handler.getQueryStringParms().getClientProcess()},e);
        }
        else { 
            new CommunicationLogger(product).logWarning("1000003","Communication Server exception",null,e);
        }
    }


    private void httpError(OutputStream out, Throwable e) throws IOException, PssInternalException
    {
        if (CommunicationConnectException.isConnectError(e))
            out.write("HTTP/1.0 502 ERROR\r\n\r\nInternal Server Error Occured\r\n".getBytes("UTF-8"));
        else
            out.write("HTTP/1.0 500 ERROR\r\n\r\nInternal Server Error Occured\r\n".getBytes("UTF-8"));

        PrintStream prn = new EnhancedOutputStream(out).getUtf8PrintStream();
        if (e instanceof PssInternalException)
        {
            PssInternalException pe = (PssInternalException)e;
            pe.printMessageStackTrace(prn);
        }
        else {
            e.printStackTrace(prn);            
        }

        prn.flush();
        out.flush();
    }
    
        
}
