package com.sydalia.infra.communication.core.server;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>
 * Title: OutputStreamChecker
 * </p>
 * 
 * checks if any output has been done relevant to communication Assume that all writes are done by blocks.(it is the receiver responsibility)
 */

class OutputStreamChecker extends OutputStream
{
    private OutputStream o;
    private boolean written;
    private boolean addHeader;

    private Hashtable<String, String> headers = new Hashtable<String, String>();

    private boolean closed = false;

    /**
     * Constructs OutputStreamChecker.
     * 
     * @param toCheck OutputStream to check.
     * @param headerAdd boolean.
     */
    OutputStreamChecker(OutputStream toCheck, boolean headerAdd)
    {
        o = toCheck;
        written = false;
        addHeader = headerAdd;
    }

    private void checkClosed() throws IOException
    {
        if (closed)
        {
            throw new IOException("output stream already closed");
        }
    }

    /**
     * Writes the specified byte to this output stream
     * 
     * @param i int.
     * @throws IOException exception.
     */
    public void write(int i) throws IOException
    {
        checkClosed();
        beforeWrite();
        o.write(i);
    }

    /**
     * Write method into output stream.
     * 
     * @param b content
     * @throws IOException if can not write or not open anymore
     */
    public void write(byte[] b) throws IOException
    {
        checkClosed();
        beforeWrite();
        o.write(b);
    }

    /**
     * Write method into output stream with offset.
     * 
     * @param b data.
     * @param off offset, in array.
     * @param len of content.
     * @throws IOException is can not write or not open.
     */
    public void write(byte[] b, int off, int len) throws IOException
    {
        checkClosed();
        beforeWrite();
        try
        {
            o.write(b, off, len);
        }
        catch (IOException e)
        {

            String extra = e.getMessage() + ". " + "This is usually caused since the client side has closed the connection.";
            extra = extra + " In most cases this is caused due to timeout.";

            IOException extended = new IOException(extra);
            extended.setStackTrace(e.getStackTrace());
            throw extended;
        }
    }

    /**
     * close method.
     * 
     * @throws IOException if closing the underlying stream fails.
     */
    public void close() throws IOException
    {
        if (closed)
        {
            return;
        }
        o.close();
        o = null;
        closed = true;
    }

    /**
     * Flush method.
     * 
     * @throws IOException in case of closed output stream .
     */
    public void flush() throws IOException
    {
        checkClosed();
        o.flush();
    }

    private void beforeWrite() throws IOException
    {
        if (written == false)
        {
            if (addHeader)
            {
                HeadersHandler.writeOKHeader(o);
            }
            writeOtherHeaders();
            written = true;
        }
    }

    private void writeOtherHeaders() throws IOException
    {
        Enumeration<String> headersEnum = headers.keys();
        while (headersEnum.hasMoreElements())
        {
            String name = headersEnum.nextElement();
            String val = headers.get(name);
            HeadersHandler.addHeader(o, name, val);
        }
    }

    /**
     * Assume header.
     * 
     * @param name
     * @param val
     */
    void assumeHeader(String name, String val)
    {
        headers.put(name, val);
    }

    /**
     * Output done.
     * 
     * @return true is output done.
     */
    boolean outputDone()
    {
        return written;
    }

    /**
     * Simulate write.
     */
    void simulateWrite()
    {
        written = true;
    }
}
