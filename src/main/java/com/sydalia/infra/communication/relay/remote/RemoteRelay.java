/*
 * Opens a listening socket on a configured port and, once started as a thread, accepts connections
 * in an endless loop. Each accepted socket is handed to its own RemoteClientRequest thread. The
 * port is read from a registry key when this JVM is an i3fp machine that is not the main JVM, and
 * from the site configuration otherwise. The constructor fails with an InfraException if the port
 * cannot be bound.
 */
package com.sydalia.infra.communication.relay.remote;

import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

public class RemoteRelay extends Thread {
    /**
     * Stays 0 until the constructor has read the configured port.
     */
    private int       serverPort = 0;
    private ServerSocket server = null;
    
    /**
     * Read configuration data from the Registry and use it to start the i3fp relay server.
     */
    public RemoteRelay() throws PssInternalException, IOException {
        //get the server port from the registry
    	if(iAmProxyServer()){
    		RelayLogger.config(1000071, new Object[] { "Server is proxy." });
    		serverPort = QuickRegistry.getValueInt("/registry/products/infrastructure/relay/settings/port");
    	}
    	else{
    		RelayLogger.config(1000071, new Object[] { "Server is not a proxy." });
    		serverPort = new SiteConfigParms().getI3FPServerPort();
    	}
    	
    	RelayLogger.config(1000071, new Object[]{"Server port is " + serverPort});
        
        try {
        	RelayLogger.config(1000071, new Object[]{"Starting server socket. port is " + serverPort});
            // Binding happens here in the constructor, so a port already in use fails before the
            // thread is started.
            this.server = new ServerSocket(serverPort);
            RelayLogger.config(1000071, new Object[]{"Socket on port " + serverPort + " was opened successfully."});
        } catch (BindException e) {
            // Only BindException is wrapped with the port number; other IOExceptions propagate as
            // declared.
            throw new InfraException(e, "cannot listen on port(" + serverPort + ")");
        }
    }
    
    /**
     * True only when both hold: the site configuration marks this as an i3fp machine and the JVM
     * is not the main one.
     */
    private boolean iAmProxyServer() throws PssInternalException{
    	SiteConfigParms siteConfigParms = new SiteConfigParms();
    	if (siteConfigParms.isI3fpMachine() && !MainThread.isMainJvm()) 
    		return true;
    	return false;
    }

    public void run() {
        this.acceptLoop();
    }

    private void acceptLoop() {
    	RelayLogger.info(1000058,new Object[] { new Integer(serverPort) });

        // Any Throwable, including Errors, is printed and logged, and the loop goes on accepting;
        // the server socket is never closed here.
        while (true) {
            try {
                //wait for Client to connect
                Socket client = server.accept();

                //do each request in a separate thread.
                RemoteClientRequest t = new RemoteClientRequest(client);
                // Each request runs on its own thread, so a slow client does not hold up accept.
                t.start();

            } catch (Throwable e) {
                e.printStackTrace();
                RelayLogger.warning(1000056, null, e);
            }
        }
    }
}
