package com.sydalia.infra.communication.core.client;

import com.sydalia.infra.communication.core.KeepAliveSetter;
import com.sydalia.infra.communication.core.streams.SocketTimeoutSafeInputStream;
import com.sydalia.shared.communication.CommunicationConsts;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
* Sends an HTTP POST request over a plain socket and gives access to the response stream.
**/
public class Connector
{
    private ConnectorInputStream result = null;
    private Socket socket;
    private InputStream fromServer;
    private OutputStream toServer;
    private int contentLength;
    private String host;
    private int port;
    private String url;
    private int m_timeout;
    private Integer m_dataLength;
    private Integer m_connectTimeOut;

    /** ctor.
    @param theHost    the host to connect to.
    @param thePort    the TCP port to connect to.
    @param theUrl   the HTTP URL in the destination host.
    @param timeout  socket read time out in milliseconds.
    @param dataLength the length of the data that will be sent, or null if unknown.
    @param connectTimeOut connect time out in milliseconds, or null to connect without one.
    */
    public Connector(String theHost, int thePort, String theUrl, int timeout, 
                     Integer dataLength, Integer connectTimeOut) throws IOException
    {
        host = theHost;
        port = thePort;
        url = theUrl;
        m_timeout = timeout;
        m_connectTimeOut = connectTimeOut;
        // createSocket reads host, port and m_connectTimeOut, so these must be assigned before
        // this call.
        socket = createSocket();
        socket.setSoTimeout(timeout);
        KeepAliveSetter.setKeepAlive(socket, CommunicationConsts.PRODUCTCODE_INFRA);
        toServer = new BufferedOutputStream(socket.getOutputStream());
        fromServer = new BufferedInputStream(socket.getInputStream());
        m_dataLength = dataLength;
    }

    private Socket createSocket() throws IOException
    {
        Socket mySocket;
        // With a connect timeout, the socket is created unconnected and then connected with that
        // limit. Without one, the constructor connects using the system default. A value of 0
        // means wait without limit.
        if (m_connectTimeOut != null)
        {
            mySocket = new Socket();
            mySocket.connect(new InetSocketAddress(host, port), m_connectTimeOut);
        }
        else
        {
            mySocket = new Socket(host, port);
        }
        
        return mySocket;
    }
    
    public InputStream getInputStream() throws IOException
    {
        // Each call wraps the same socket stream anew and replaces result. The header is parsed on
        // the first read through the new wrapper.
        SocketTimeoutSafeInputStream timeoutSafe = new SocketTimeoutSafeInputStream(fromServer, socket, m_timeout);
        result = new ConnectorInputStream(timeoutSafe);
        return result;
    }

    public OutputStream getOutputStream() throws IOException
    {
        return new ConnectorOutputStream(this, toServer, m_dataLength);
    }

    void close() throws IOException
    {
        // Closing the socket also closes both streams taken from it.
        socket.close();
    }

    void setContentLength(int len)
    {
        contentLength = len;
    }

    void sendHeader() throws IOException
    {
        // Content-length is whatever setContentLength stored last, or 0 if it was never set, so
        // setContentLength must be called before this.
        String header = "POST " + url + " HTTP/1.1" + "\r\n" +
            "User-Agent: PreciseCommunication" + "\r\n" +
            "Host: " + host + ":" + port + "\r\n" +
            "Accept: */*" + "\r\n" +
            "Content-type: application/x-precise" + "\r\n" +
            "Content-length: " + contentLength + "\r\n" +
            "\r\n";
        toServer.write(header.getBytes("UTF-8"));
        // Flushes so the header reaches the server at once instead of waiting in the buffer.
        toServer.flush();
    }

    /* return an HTTP response header field */
    public String getHeaderField(String name) throws IOException
    {
        // Reads the header of the stream from the latest getInputStream call. result is null until
        // that method has been called.
        return result.getHeaderField(name);
    }
}
