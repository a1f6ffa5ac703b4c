package com.sydalia.shared.util.streams;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;

/**
 * utils for uploading data from input stream to various locations
 * can copy to a stream .
 * can copy the content of the stream to a text for small file 
 * 
 */
public class EnhancedInputStream {
   
    private InputStream               m_in               = null;
    private boolean                   m_closeInputOnEnd  = true;
    private boolean                   m_closeOutputOnEnd = true;
    private boolean                   m_consoleDebug     = false;
    private boolean                   m_flush            = false;

    /**
     * @param in - stream to download data from
     */
    public EnhancedInputStream(InputStream in) {
        m_in = in;
    }
    
    public void setConsoleDebug(boolean debug) {
	m_consoleDebug = debug;
    }
    public void setFlush(boolean flush) {
	m_flush = flush;
    }
    
    /**
     * normally we will close the input stream when done reading, but in some cases we want to preserve it open in order to read more data 
     * @param close - should close input stream when done copying data from it
     */
    public void setCloseInputOnEnd(boolean close) {
	m_closeInputOnEnd = close ;
    }

    /**
     * normally we will close the output stream when done writing, but in some cases we want to preserve it open
     * @param close - should close output stream when done copying 
     */
    public void setCloseOutputOnEnd(boolean close) {
	m_closeOutputOnEnd = close;
    }
    
    /**
     * loads the content of the stream to a text string
     * NOTE: this can be a heavy loading method
     * @return  - the text loaded
     * @throws PssInternalException
     */
    public String loadToString() throws PssInternalException {
	try {
	    StringStream ss = new StringStream(m_in);
	    ss.setCloseInputOnEnd(m_closeInputOnEnd);
	    String result = ss.loadAllToString();
	    return (result);
	}
	catch (IOException e) {
	    throw new InfraException(e,"error loading from stream");
	}
    }
    
    /**
     * read all data from the stream and discard it
     * @throws PssInternalException
     */
    public void copyToNull() throws PssInternalException {
	copyTo(new NullOutputStream());
    }

    /**
     * copy data to a file
     * @param path - target path
     * @throws PssInternalException
     */
    public void copyToFile(String path) throws PssInternalException {
	copyTo(new EnhancedFile(path).getOuputStream());
    }

    /**
     * copy data from the stream to other stream
     * NOTE: this is the basic method that implement copying stream to stream. 
     * @param out - destination stream
     * @throws PssInternalException
     */
    public void copyTo(OutputStream out) throws PssInternalException {
        try {
            byte[] buffer = new byte[64000];
            int n;
            while((n = m_in.read(buffer)) != -1) {
                if (m_consoleDebug) System.out.println("ein debug (" + new String(buffer,0,n) + ")");
                if (out!=null) {
                    out.write(buffer, 0, n);
                    if (m_flush) out.flush();
                }
            }
            if (m_closeInputOnEnd)  m_in.close();
            if (m_closeOutputOnEnd && out != null) out.close();
        }
        catch (Exception e) {
            if (m_closeInputOnEnd) {
                try { m_in.close(); } catch (IOException ignored) { }
            }
            if (m_closeOutputOnEnd && out != null) {
                try { out.close(); } catch (IOException ignored) { }
            }
            throw new InfraException(e,"error copy stream");
        }
    }
    
    public byte[] loadToBuffer(int initialBufferSize) throws IOException {
	byte[] result = new byte[initialBufferSize];
	int totalRead = 0;
	byte[] buffer = new byte[64000];
	int n;
	while((n = m_in.read(buffer)) != -1) {
	    if ((totalRead + n) > result.length) {
		byte[] temp = new byte[Math.max(2*result.length,totalRead + n)];
		System.arraycopy(result, 0, temp, 0, totalRead);
		result = temp;
	    }
	    System.arraycopy(buffer, 0, result, totalRead, n);
	    totalRead += n;
	}
	if (m_closeInputOnEnd)  m_in.close();
	
	if (totalRead != result.length) {
	    byte[] temp = new byte[totalRead];
	    System.arraycopy(result, 0, temp, 0, totalRead);
	    result = temp;
	}
	
	return (result);
    }
    
    
    public byte[] loadToBuffer() throws IOException {
	return loadToBuffer(0);
    }
    
    public LineNumberReader getLineNumberReader() throws PssInternalException {
	try {
	    LineNumberReader reader = new LineNumberReader(getReader());
	    return (reader);
	}
	catch (Exception e) {
	    throw new PssInternalException(e,"error getting reader");
	}
    }
    
    public InputStreamReader getReader() throws PssInternalException {
	try {
	    BufferedInputStream buffered = new BufferedInputStream(m_in,64000);
	    InputStreamReader inputStreamReader = new InputStreamReader(buffered,"UTF-8");
	    return (inputStreamReader);
	}
	catch (Exception e) {
	    throw new PssInternalException(e,"error getting reader");
	}
    }
}
