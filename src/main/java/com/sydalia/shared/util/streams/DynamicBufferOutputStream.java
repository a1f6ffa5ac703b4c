/*
 * Collects written bytes in a growable in-memory array and hands them back as a String, an
 * InputStream or a parsed XML root element. Every write goes through makeAvailable, which grows
 * m_buffer before the copy. m_used marks how many leading bytes are valid, and every reader looks
 * only at that prefix.
 */
package com.sydalia.shared.util.streams;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Element;

public class DynamicBufferOutputStream extends OutputStream {

    private byte[] m_buffer = new byte[0];
    private int m_used = 0;

    /**
     * Grows the array to double its current length, or to exactly m_used + amount when doubling is
     * not enough. Example: with length 4, m_used 3 and amount 10, doubling gives 8, which is below
     * 13, so the new length is 13. Starting from the empty array, the first single-byte write
     * gives length 1.
     */
    private void makeAvailable(int amount) {
	// if not enough  - double
	if (m_buffer.length - m_used < amount) {
	    int newLength = m_buffer.length * 2;
	    if (amount + m_used > newLength) {
		newLength = m_used + amount;
	    }
	    byte[] temp = m_buffer;
	    m_buffer = new byte[newLength];
	    System.arraycopy(temp, 0, m_buffer, 0, m_used);
	}
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public void write(int i) throws IOException {
	makeAvailable(1);
	m_buffer[m_used] = (byte) i;
	m_used++;
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[])
     */
    @Override
    public void write(byte[] buffer) throws IOException {
	write(buffer,0,buffer.length);
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(byte[] buffer, int offset, int length)
	    throws IOException {
	makeAvailable(length);
	System.arraycopy(buffer, offset, m_buffer, m_used, length);
	m_used += length;
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#close()
     */
    @Override
    public void close() {
	// nothing to do (no need to close a buffer)
    }

    public String getResultString() {
	// Decodes with the platform default charset.
	String result = new String(m_buffer, 0, m_used);
	return (result);
    }

    public InputStream getResultInputStream() throws PssInternalException {
	try {
	    // The stream reads m_buffer directly, without a copy. Later writes land beyond m_used, and
	    // clear() installs a new array, so the returned stream keeps its bytes.
	    return new ByteArrayInputStream(m_buffer, 0, m_used);
	}
	catch (Exception e) {
	    throw new InfraException(e,"error getting buffer stream");
	}
    }
    
    public void clear() {
	m_buffer = new byte[0];
	m_used = 0;
    }

    public Element toXml(boolean traced) throws PssInternalException {
	if (traced) {
	    return new XmlBuilderTraced(getResultInputStream()).getRoot();
	}
	else {
	    return new XmlBuilder(getResultInputStream()).getRoot();
	}
    }

    public int getSize() {
	return (m_used);
    }
}
