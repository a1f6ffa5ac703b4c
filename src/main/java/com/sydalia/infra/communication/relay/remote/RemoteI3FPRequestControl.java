/*
 * Keeps control connections and uses them to ask the remote side to open new answer connections.
 * Each constructor adds its instance to a static set and then runs a ping loop in the caller's
 * thread, sending a PING request every half timeout until a send fails, so it does not return
 * while the connection works. requestConnection picks one registered control and sends the
 * requested id as a header line in the same request shape. A failed send closes the socket and
 * removes the instance from the set. All access to the set happens under the class lock.
 */
package com.sydalia.infra.communication.relay.remote;

import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashSet;

public class RemoteI3FPRequestControl {

    /**
     * A HashSet is not thread-safe, so every read and change of it is wrapped in synchronized on
     * RemoteI3FPRequestControl.class.
     */
    private static HashSet<RemoteI3FPRequestControl> controlConnections = null;
    private Socket i3fpControlSocket;
    private int timeout;

    public RemoteI3FPRequestControl(Socket s, int t) {
        i3fpControlSocket = s;
        // Converts the seconds given into half that time in milliseconds; t = 60 gives 30000 ms
        // between pings.
        timeout = t * 1000 / 2;

        // Registers before pinging, so requestConnection can use this connection straight away.
        this.updateReady();
        RelayLogger.info(1000055, null);

        // Blocks the constructing thread for as long as pings succeed.
        pingLoopToI3FP();

    }

    private synchronized void updateReady() {
        synchronized (RemoteI3FPRequestControl.class) {
            if (controlConnections == null) {
                controlConnections = new HashSet<RemoteI3FPRequestControl>();
            }
            controlConnections.add(this);
        }
    }

    private void pingLoopToI3FP() {
        try {
            while (true) {
                pingOnce();
                waitHalfTimeout();
            }
        } catch (PssInternalException e) {
            RelayLogger.warning(1000056, null, e);
        }

    }

    /**
     * Waits on a new local object that nothing else can notify, so this acts as a sleep of timeout
     * milliseconds; an interrupt only ends the wait early, and pinging continues.
     */
    private void waitHalfTimeout() {
        Object o = new Object();
        synchronized (o) {
            try {
                o.wait(timeout);
            } catch (InterruptedException x) {
                RelayLogger.fine("interrupted during wait", x);
            }
        }
    }

    private void pingOnce() throws PssInternalException {
        RelayLogger.fine("pinging to i3fp");
        // Same request shape as requestConnection, with PING in the line where an id would go.
        sendToServer("GET / HTTP/1.1\r\nPING\r\n\r\n");
    }

    public static void requestConnection(String id) throws PssInternalException {
        RemoteI3FPRequestControl control;
        synchronized (RemoteI3FPRequestControl.class) {
            if (controlConnections == null)
                throw new InfraException(null, "relay not ready");

            if (controlConnections.size() == 0)
                throw new InfraException(null, "relay not ready");

            // Takes whichever control the iterator returns first; HashSet iteration order is
            // unspecified.
            control = controlConnections.iterator().next();
        }
        // Sent outside the class lock; sendToServer is synchronized per instance, so a ping and a
        // request on the same socket are written one after the other.
        control.sendToServer("GET / HTTP/1.1\r\n" + id + "\r\n\r\n");

        RelayLogger.fine("requested from i3fp id:" + id);

    }

    private synchronized void sendToServer(String msg) throws PssInternalException {
        try {
            OutputStream out = i3fpControlSocket.getOutputStream();
            out.write(msg.getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            // Removes the instance before throwing, so requestConnection will not pick this broken
            // connection again.
            removeMe();
            throw new InfraException(e, "cannot send control to i3fp");
        }

    }

    private void removeMe() {
        try {
            i3fpControlSocket.close();
        } catch (IOException x) {
        }
        synchronized (RemoteI3FPRequestControl.class) {
            controlConnections.remove(this);
        }
    }
}
