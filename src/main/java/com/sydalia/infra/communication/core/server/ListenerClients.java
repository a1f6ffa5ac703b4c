package com.sydalia.infra.communication.core.server;

import java.net.Socket;
import java.util.LinkedList;

/**
 * Queue of accepted client sockets shared by the listeners of one product and its dispatcher.
 * Adding a client wakes the threads waiting on the queue.
 */
public class ListenerClients {
    private LinkedList<Socket> m_clients = new LinkedList<Socket>();

    public synchronized void addClient(Socket client) {
        m_clients.addLast(client);
        notifyAll();
    }

    public synchronized boolean isEmpty() {
        return m_clients.isEmpty();
    }

    /**
     * Returns the oldest queued client, or null when the queue is empty.
     */
    public synchronized Socket getClient() {
        return m_clients.pollFirst();
    }
}
