/*
 * Registers incoming answer connections under an identifier read from each socket, so that other
 * threads can claim them later. The constructor reads the header up to the first blank line, keeps
 * the text before it as the id, stores the socket in a shared static table under that id, and
 * wakes any thread waiting on that table. waitForAnswer blocks a caller until the table exists and
 * an answer has been notified, or until the timeout passes. get then removes and returns the
 * socket for a given id. The table and the notification counter are static and shared by every
 * instance.
 */
package com.sydalia.infra.communication.relay.remote;

import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Hashtable;

/**
 * <p>Title: Insight</p>
 * <p>Description: Record a i3fp client request connection</p>
 */
public class RemoteI3FPRequestClient {

    private Socket client;
    /**
     * Starts empty because getAnswerId builds the id by appending one character per byte read.
     */
    private String id = "";

    /**
     * Created lazily by makeAnswers; its monitor is also used for the wait and notifyAll handshake
     * between constructors and waitForAnswer.
     */
    private static Hashtable<String, Socket> i3fpAnswersConnections = null;
    /**
     * Counts notifications that no waiter has consumed yet; it is read and changed only while
     * holding the table's monitor.
     */
    private static int notifiedAnswers = 0;

    public RemoteI3FPRequestClient(Socket theClient) {
        try {
            client = theClient;
            // Must run before the put below, because the id read here is the table key.
            this.getAnswerId();
            initAnswers();
            i3fpAnswersConnections.put(id, client);
            // notifyAll requires holding the table's monitor, so the notification and the counter
            // update happen inside it.
            synchronized (i3fpAnswersConnections) {
                RelayLogger.fine("notify answers");

                i3fpAnswersConnections.notifyAll();
                // Lets a later waitForAnswer skip waiting when this notification fired before that
                // caller reached wait.
                notifiedAnswers++;
            }

        } catch (PssInternalException e) {
            // If the id cannot be read, the socket is logged and closed rather than registered; an
            // error while closing is ignored.
            RelayLogger.warning(1000056, null, e);

            try {
                client.close();
            } catch (IOException x) {
            }
        }

    }

    /**
     * Unlocked null check first, then makeAnswers checks again under the class lock, so concurrent
     * constructors create only one table.
     */
    private void initAnswers() {
        if (i3fpAnswersConnections == null) {
            makeAnswers();
        }
    }

    private static synchronized void makeAnswers() {
        if (i3fpAnswersConnections == null) {
            i3fpAnswersConnections = new Hashtable<String, Socket>();
        }
    }

    /**
     * Reads one byte at a time and casts each to a char, so no charset decoding is done; for the
     * stream "abc\r\n\r\nrest", id becomes "abc" and "rest" stays unread on the socket.
     */
    private void getAnswerId() throws PssInternalException {
        int b;
        InputStream in;
        try {
            in = client.getInputStream();
        } catch (IOException e) {
            throw new InfraException(e, "cannot get i3fp answer");
        }

        // read the first header request

        while (!id.endsWith("\r\n\r\n")) {
            try {
                b = in.read();
            } catch (IOException e) {
                throw new InfraException(e, "cannot get answer id");
            }

            // The stream ended before the blank line, so there is no complete id.
            if (b == -1)
                throw new InfraException(null, "answer prematualy ended");

            id += (char) b;
        }

        // now extract id
        id = id.substring(0, id.indexOf("\r\n\r\n"));
    }

    /**
     * Returns null when no answer has ever registered or no entry matches the id; because the
     * entry is removed, each socket is handed out at most once.
     */
    public static Socket get(String id) {
        if (i3fpAnswersConnections == null)
            return null;

        Socket answer = i3fpAnswersConnections.remove(id);

        return answer;

    }

    public static void waitForAnswer(int timeout) throws PssInternalException {
        int times = 0;

        // Polls once a second; after 30 sleeps, about 30 seconds, with the table still null, the
        // method gives up with an exception.
        while (i3fpAnswersConnections == null) {
            RelayLogger.fine("answers is still null");

            if (times == 30)
                throw new InfraException(null, "no answer connection from I3FP");
            else {
                try {
                    times++;
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            }
        }

        try {
            synchronized (i3fpAnswersConnections) {
               
                RelayLogger.fine("check wait to notify from answers ?");
                // With no pending notification, it waits up to timeout milliseconds (0 means no
                // limit for Object.wait); otherwise it consumes one pending notification and
                // returns at once.
                if (notifiedAnswers == 0) {
                	RelayLogger.fine("wait to notify from answers ?");
                    i3fpAnswersConnections.wait(timeout);
                } else
                    notifiedAnswers--;
            }
        } catch (InterruptedException e) {
        }

    }

}
