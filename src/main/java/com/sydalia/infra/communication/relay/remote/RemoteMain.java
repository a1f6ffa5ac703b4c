package com.sydalia.infra.communication.relay.remote;

import com.sydalia.infra.communication.relay.RelayLogger;

/**
 * <p>Title: Insight</p>
 * <p>Description: Main method</p>
 */
public class RemoteMain extends Thread {

    /**
     * Main method asks the implementation class to start waiting for Insight Servers
     */
    public void run() {

        try {
            RelayLogger.config(1000071, new Object[] { "Starting relay client thread." });
            RemoteRelay server = new RemoteRelay();

            RemoteController cont = new RemoteController();

            RelayLogger.config(1000071, new Object[] { "Starting remote controller." });
            cont.startRemoteController();

            RelayLogger.config(1000071, new Object[] { "Starting remote relay." });
            server.start();
        } catch (Exception x) {
            RelayLogger.severe(1000057, null, x);
        }
    }

}
