/*
 * Gives callers a UTF-8 PrintStream whose output lands in a DynamicBufferOutputStream, then
 * exposes the collected bytes. Each result getter first flushes and closes the PrintStream, so all
 * printing must be done before asking for a result. getSize skips that step and reports only the
 * bytes already passed down to the buffer.
 */
package com.sydalia.shared.util.streams;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class DynamicBufferPrintStream {

    private DynamicBufferOutputStream m_output;
    private PrintStream               m_print;
    
    public DynamicBufferPrintStream() throws PssInternalException {
	m_output = new DynamicBufferOutputStream();
	try {
	    m_print  = new PrintStream(m_output,false,"UTF-8");
	}
	catch (Exception e) {
	    throw new InfraException(e,"error creating print stream");
	}
    }
    
    public PrintStream getPrint() {
	return (m_print);
    }

    /**
     * Repeated calls from successive getters are harmless: PrintStream.close on a closed stream
     * does nothing, and the buffer's close is empty.
     */
    private void close() {
	// flush content of print buffer to output stream
	m_print.flush();
	// close print and output streams
	m_print.close();
	m_output.close();
    }
    
    public Element toXml(boolean traced) throws PssInternalException {
	close();
	return m_output.toXml(traced);
    }

    public String getResultString() {
	close();
	return m_output.getResultString();
    }

    public InputStream getResultInputStream() throws PssInternalException {
	close();
	return m_output.getResultInputStream();
    }

    public int getSize() {
	return m_output.getSize();
    }
}
