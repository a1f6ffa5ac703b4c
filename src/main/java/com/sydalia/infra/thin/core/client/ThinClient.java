/*
 * Sends framed requests to the thin server over mutual TLS. The constructor loads the client key
 * store, which holds the client's own key, and the listener key store, which holds the trusted
 * server certificate, into one SSLContext. Each send opens a new socket, tunnelled through a proxy
 * when one is configured. It writes a package count followed by every ThinPackage, optionally
 * reads one framed response of at most 1024 bytes, and closes the socket. sendAndReceiveParameters
 * parses the response, lets the producer adjust its common time, and turns a non-zero error-code
 * into an exception.
 */
package com.sydalia.infra.thin.core.client;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.thin.core.ThinStreamer;
import com.sydalia.infra.thin.core.client.log.ThinClientLoggerInfra;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class ThinClient {
	
	public static final String REQUEST_TYPE = "type";
	
	private SSLSocketFactory m_sslfactory;
	private String m_server;
	private int m_port;
	/**
	 * The indicator file is checked only in the constructor, so creating it later has no effect on
	 * an existing instance.
	 */
	private boolean m_logDebugOn;
	private String m_debugOutFile;
	private static final String DEBUG_INDICATION = "thin_client_debug.ind";
	private String m_proxyHost;
	private Integer m_proxyPort;
	private Proxy.Type m_proxyProtocol;

	/**
	 * This flag is static, so the first successful send is logged once per JVM rather than once
	 * per instance.
	 */
	private static volatile boolean m_sendOkLogged = false;
	
	public ThinClient(
			String server, int port, String folder, String storeClientPath, String storeClientClearPassword, String storeClientType,
			String storeListenerPath, String storeListenerClearPassword, String storeListenerType,
			String proxyHost, Integer proxyPort, String proxyProtocol
			) throws PssInternalException {
		m_server = server;
		m_port = port;
		m_logDebugOn = new File(folder+"/"+DEBUG_INDICATION).exists();
		m_debugOutFile = folder+"/precise_thin_client.out";
		
		m_proxyHost = proxyHost;
		m_proxyPort = proxyPort;
		// valueOf runs outside the try below and needs a valid Proxy.Type name even without a
		// proxy. A null throws NullPointerException and an unknown name throws
		// IllegalArgumentException.
		m_proxyProtocol = Proxy.Type.valueOf(proxyProtocol);
		
		try{
			setup(storeClientPath, storeClientClearPassword,storeClientType, storeListenerPath, 
				storeListenerClearPassword, storeListenerType);
		}catch (Exception e){
			throw new InfraException(e, "failed initialize");
		}
	}
	
	private void setup(
			
			String storeClientPath, String storeClientClearPassword, String storeClientType,
			String storeListenerPath, String storeListenerClearPassword, String storeListenerType

			) throws Exception {
		
		KeyStore clientKeyStore = KeyStore.getInstance(storeClientType);
		
		char[] storeArrayClients = storeClientClearPassword.toCharArray();
		try (FileInputStream clientIn = new FileInputStream(storeClientPath)) {
			clientKeyStore.load(clientIn, storeArrayClients);
		}
		
		char[] storeArrayListener = storeListenerClearPassword.toCharArray();
		KeyStore listenerKeyStore = KeyStore.getInstance(storeListenerType);
		try (FileInputStream listenerIn = new FileInputStream(storeListenerPath)) {
			listenerKeyStore.load(listenerIn, storeArrayListener);
		}
		
		String defaultAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(defaultAlgorithm);
		// The store password is also used as the key password, which matches ThinKeysCommand
		// giving both the same value.
		kmf.init(clientKeyStore, storeArrayClients);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(defaultAlgorithm);
		// Only certificates in the listener store are trusted for the server.
		tmf.init(listenerKeyStore);
		
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		m_sslfactory = ctx.getSocketFactory();
	}
	
	private void logDebug(String message) throws PssInternalException {
		if (!m_logDebugOn){
			return;
		}
		new EnhancedFile(m_debugOutFile).createWithData("\n"+message+" "+
				new EnhancedTime().getTimeForTextMessage(true), true);
	}
	
	private SSLSocket startSocketToProxy() throws Exception {

	    InetSocketAddress proxyAddr = new InetSocketAddress(m_proxyHost, m_proxyPort);
	    //make sure we try to connect directly to server through proxy
	    Socket underlying = new Socket(new Proxy(m_proxyProtocol, proxyAddr));
	    try {
	    underlying.connect(new InetSocketAddress(m_server, m_port));
	    
		//with autoClose set to true the underlying socket is closed together with the SSL socket
	    logDebug("before create socket");
		// Passing the server host and port lets the TLS layer use the real peer rather than the
		// proxy.
		return (SSLSocket) m_sslfactory.createSocket(underlying, m_server, m_port, true);
	    } catch (Exception e) {
	    	// The plain socket is closed on failure because no SSL socket exists yet to own it.
	    	underlying.close();
	    	throw e;
	    }
	}
	
	public SSLSocket createSocket() throws Exception {
		
		try{
			SSLSocket socket;
			logDebug("before create socket");
			// A proxy is used only when the host is non-empty and the port is set; otherwise the
			// connection is direct.
			if (!(new EnhancedString(m_proxyHost)).isEmptyOrNull()
					&& m_proxyPort!=null){
				socket = startSocketToProxy();
			} else {
				socket = (SSLSocket) m_sslfactory.createSocket(m_server, m_port);
			}
			logDebug("after create socket");
			return socket;
		} catch (Exception e){
			InfraException infraException = new InfraException(e, "connect to "+
					m_server+":"+m_port+" failed");
			throw infraException;
		}
	}
	
	private String send(boolean readResponse, int timeout, ThinPackage... datas) throws PssInternalException {
		long startTime = System.currentTimeMillis();
		try{
			SSLSocket sslsocket = createSocket();
			// The timeout applies to reads, and under the Socket API zero means waiting
			// indefinitely.
			sslsocket.setSoTimeout(timeout);
			return send(readResponse, sslsocket, datas);
		} catch (Exception e){
			// The elapsed time is in milliseconds and covers both connecting and sending.
			long diff = System.currentTimeMillis()-startTime;
			String message = "send to " +m_server+":"+m_port+" failed, " 
					+ "started at "+new EnhancedTime(startTime).getTimeForTextMessage(true)
					+ " time passed "+diff;

			throw new InfraException(e, message);
		}
		
	}

	public Parameters sendAndReceiveParameters(ThinProducer producer,
			int timeout, ThinPackage... datas) throws PssInternalException {
		String response = send(true, timeout, datas);
		// The receive time is taken before parsing so that parsing time does not skew the
		// producer's common time.
		long receivedTime = System.currentTimeMillis();
		Parameters parameters = Parameters.fromStringWithSeparator(response);
		producer.updateCommonTime(parameters, receivedTime);
		// A non-zero error-code turns the server's error-message into an exception.
		if (parameters.getParameterValueAsInteger("error-code",true).intValue() != 0){
			String message = parameters.getParameterValue("error-message",true);
			throw new InfraException(null, "failed, server error is: "+message);
		}
		if (!m_sendOkLogged){
			ThinClientLoggerInfra.getLogger().info("First send completed successfully");
			m_sendOkLogged = true;
		}
		return parameters;
	}
	
	private String send(boolean readResponse, SSLSocket sslsocket, ThinPackage... datas) throws Exception  {
		logDebug("before send data");
		
    	OutputStream output = sslsocket.getOutputStream();

		InputStream input = null;
		
		try {
			
			if (readResponse){
				input = sslsocket.getInputStream();
			}
			
			// The header carries the number of packages, not bytes. For example, two packages give
			// "0000000002".
			ThinStreamer.writeAmount(output, datas.length);
			for (ThinPackage data : datas) {
				data.write(output);
			}
			
			if (!readResponse){
				return null;
			}
			
        	// A response header over 1024 fails in verifyAmount before any body is read.
        	int maxSize = 1024;
        	
        	byte[] resultBuffer = ThinStreamer.readAmountAndBuffer(input, maxSize);
        	
        	String result = EnhancedString.fromBytes(resultBuffer);
        	
        	return result;
        	
		} finally {
			// The streams and the socket are closed on every path, including when no response is
			// read.
			output.close();
			if (input != null){
				input.close();
			}
			sslsocket.close();
			logDebug("after send data");
		}
	}
}
