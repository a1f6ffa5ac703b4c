package com.sydalia.shared.util.streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most the given amount of bytes from a shared stream, for example one entry of a zip
 * stream. When close is not allowed, closing leaves the shared stream open.
 */
public class SizedInputStream extends InputStream {
    private InputStream m_in;
    private long m_left;
    private boolean m_allowClose = true;

    /**
     * @param size the bytes to read; a negative size (unknown, as for some zip entries) reads to
     *            the end of the stream
     */
    public SizedInputStream(InputStream in, long size) {
        m_in = in;
        m_left = (size < 0) ? Long.MAX_VALUE : size;
    }

    public void setAllowClose(boolean allowClose) {
        m_allowClose = allowClose;
    }

    @Override
    public int read() throws IOException {
        if (m_left <= 0)
            return -1;
        int b = m_in.read();
        if (b != -1)
            m_left--;
        return b;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        if (m_left <= 0)
            return -1;
        int amount = m_in.read(buffer, off, (int) Math.min(len, m_left));
        if (amount > 0)
            m_left -= amount;
        return amount;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(m_in.available(), m_left);
    }

    @Override
    public void close() throws IOException {
        if (m_allowClose)
            m_in.close();
    }
}
