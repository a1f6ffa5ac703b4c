/*
 * Wraps a server response stream so that the first read or header lookup consumes the HTTP
 * response header up to the blank line and checks that it starts with a 200 OK status line; later
 * bytes pass through unchanged. A non-200 status drains the body, logs it, and throws a
 * CommunicationIOException marked as a connect error for a 502 status line and as an Apache error
 * when the body mentions Apache Tomcat. After close, every read returns -1 without touching the
 * wrapped stream.
 */
package com.sydalia.infra.communication.core.client;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.shared.communication.CommunicationIOException;
import com.sydalia.shared.exception.ExceptionHandler;

import java.io.IOException;
import java.io.InputStream;

public class ConnectorInputStream extends InputStream
{
    private String httpHeader;
    private InputStream in;
    /**
     * Becomes true once the header has been consumed, so the header is parsed at most once per
     * stream.
     */
    private boolean readDone;
    private boolean closed = false;


    public ConnectorInputStream(InputStream theInput)
    {
        in = theInput;
        readDone = false;
    }

    public void close() throws IOException
    {
        in.close();
        closed = true;
    }

    public int read() throws IOException
    {
        if (closed)
        {
            return -1;
        }
        headerCheck();
        return in.read();
    }

    public int read(byte[] buffer) throws IOException
    {
        if (closed)
        {
            return -1;
        }
        headerCheck();
        return in.read(buffer);
    }

    public int read(byte[] buffer, int off, int len) throws IOException
    {
        if (closed)
        {
            return -1;
        }
        headerCheck();
        return in.read(buffer, off, len);
    }

    String getHeaderField(String name) throws IOException
    {
        headerCheck();
        // The leading CRLF makes only a whole field name at the start of a line match, so the
        // status line is never searched; a missing field gives an empty string.
        String find = "\r\n" + name + ": ";
        int pos = httpHeader.indexOf(find);
        if (pos == -1) return "";

        pos += find.length();
        String ret = "";
        byte[] headerBuf = httpHeader.getBytes("UTF-8");
        // Collects only letters and digits after the colon and space and stops at the first other
        // byte; for example, "Content-length: 42\r\n" yields "42".
        while (true)
        {
            char c = (char) headerBuf[pos++];
            if (!Character.isLetterOrDigit(c))
                return ret;
            ret += c;
        }
    }

    private void headerCheck() throws IOException
    {
        if (readDone) return;
        // Set before parsing, so a header that fails to parse or validate is not read again on the
        // next call.
        readDone = true;

        getHeader();
        validHeader();
    }

    private void getHeader() throws IOException
    {
        String headerEnd = "\r\n\r\n";
        int headerEndLength = headerEnd.length();

        StringBuilder header = new StringBuilder();

        boolean endOfHeader = false;
        while (!endOfHeader)
        {
            // Reads one byte at a time so that no body byte is consumed past the header; each byte
            // becomes one char.
            int i = in.read();
            if (i == -1)
            {
                throw new IOException("got end of socket before end of http header, check server log for error. current header is (" + 
                                      header + ")");
            }
            char charAt = (char) i;
            header.append(charAt);
            if (i >= headerEndLength)
            {
                if (header.indexOf(headerEnd, i - headerEndLength) > -1)
                {
                    endOfHeader = true;
                }
            }
        }

        httpHeader = header.toString();
    }

    private void validHeader() throws IOException
    {
        if (!httpHeader.startsWith("HTTP/1.0 200 OK\r\n"))
        {
            // The body is read to the end so the server's own error text can go into the log and
            // the exception.
            String body = getBody();
            String desc = "error in response header from server. header is:\n" + httpHeader + "\nresponse from server is:\n" + body + "\nend of returned server response\n\n";
            new CommunicationLogger("local").logFine(desc);
            body =  ExceptionHandler.toMsgString(body);
            // The logged text keeps the raw header and body, while the exception message carries
            // only the body after conversion by ExceptionHandler.toMsgString.
            desc = "\nresponse from server is:\n" + body + "\nend of returned server response\n\n";
            
            boolean connectError = false;
            if (httpHeader.startsWith("HTTP/1.0 502 ERROR"))
            {
                connectError = true;
            }
            
            CommunicationIOException e = new CommunicationIOException(desc);
            e.setConnectError(connectError);
            if (body.indexOf("Apache Tomcat") != -1)
            {
                e.setApacheError(true);
            }
            
            throw e;
        }
    }

    private String getBody()
    {
        String body = "";

        // A read error is recorded as a marker line instead of being thrown, so validHeader still
        // throws its own exception; the bytes are decoded with the platform default charset.
        byte[] buffer = new byte[64000];
        try
        {
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                body += new String(buffer, 0, n);
            }
        }
        catch (IOException e)
        {
            body += "\nerror found in http body";
        }

        return body;
    }
}
