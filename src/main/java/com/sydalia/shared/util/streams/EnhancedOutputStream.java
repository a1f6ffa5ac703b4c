package com.sydalia.shared.util.streams;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 *    
 * class to manage some complex operations on an output stream
 * TODO implement utf8 encoding settings  
 */
public class EnhancedOutputStream {

    private OutputStream m_output = null;

    /**
     * @param out - stream to manage
     */
    public EnhancedOutputStream(OutputStream out) {
        m_output = out;
    }

    /**
     * get a print class to write text to the stream using UTF8 character set
     * @return - the print stream that was created wrapping the main stream
     * @throws PssInternalException
     */
    public PrintStream getUtf8PrintStream() throws PssInternalException {
	return getUtf8PrintStream(true);
    }

    /**
     * get a print class to write text to the stream using UTF8 character set
     * @param autoFlush - whether print and push the data to the stream even before the max buffer is reached
     * 
     * @return - the print stream that was created wrapping the main stream
     * @throws PssInternalException
     */
    public PrintStream getUtf8PrintStream(boolean autoFlush) throws PssInternalException {
        try {
            return(new PrintStream(m_output,autoFlush,"UTF-8"));
        } 
        catch (Exception e) {
            throw new InfraException(e,"error creating print stream");
        }
    }
    
    public void write(String data) throws PssInternalException {
	try {
	    m_output.write(new EnhancedString(data).getBytes());
	}
	catch (Exception e) { 
	    throw new InfraException(e,"error writing data to stream");
	}
    }

    /**
     * closes the stream
     * @throws PssInternalException
     */
    public void close() throws PssInternalException {
        try {
            m_output.close();
        } 
        catch (Exception e) {
            throw new InfraException(e,"error closing stream");
        }    
    }
}
