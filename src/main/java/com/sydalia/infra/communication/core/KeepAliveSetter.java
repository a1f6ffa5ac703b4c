package com.sydalia.infra.communication.core;

import com.sydalia.infra.communication.CommunicationLogger;

import java.net.Socket;
import java.net.SocketException;

/**
 * Turns TCP keep alive on for the sockets of the communication, so a peer that vanished is
 * detected on long requests. A socket that refuses the option is used as is.
 */
public class KeepAliveSetter {
    public static void setKeepAlive(Socket socket, String product) {
        try {
            socket.setKeepAlive(true);
        }
        catch (SocketException e) {
            new CommunicationLogger(product).logFine("unable to set keep alive on socket", e);
        }
    }
}
