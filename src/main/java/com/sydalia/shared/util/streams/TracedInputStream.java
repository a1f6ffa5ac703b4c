package com.sydalia.shared.util.streams;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Keeps a copy of every byte read through it, so a parse error can show the data read so far.
 */
public class TracedInputStream extends FilterInputStream {
    private ByteArrayOutputStream m_readData = new ByteArrayOutputStream();

    public TracedInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1)
            m_readData.write(b);
        return b;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        int amount = super.read(buffer, off, len);
        if (amount > 0)
            m_readData.write(buffer, off, amount);
        return amount;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * The bytes read so far as UTF-8 text.
     */
    public String getReadData() {
        try {
            return m_readData.toString("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return m_readData.toString();
        }
    }
}
