package com.sydalia.shared.util.streams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *    
 * class to manage some complex operations related to an strings stored on streams
 */
public class StringStream {

    private InputStream m_input           = null;
    private boolean     m_closeInputOnEnd = true;
    
    public StringStream(InputStream inStream) {
        m_input = inStream;
    }
    
    /**
     * normally we will close the input stream when done reading, but in some cases we want to preserve it open in order to read more data 
     * @param close - should close input stream when done copying data from it
     */
    public void setCloseInputOnEnd(boolean close) {
	m_closeInputOnEnd = close ;
    }

    
    /**
     * read all content from input stream to a string
     * 
     * TODO implements this more cleanly using an appropriate API
     * @return - the string with the content of the input stream
     * @throws IOException 
     */
    public String loadAllToString() throws IOException {
    	StringBuilder strbuf = new StringBuilder();
    	loadAllToStringBuffer(strbuf);
    	return (strbuf.toString());
    }

    
    /**
     * read all content from input stream to stringBuffer
     * 
     * TODO implements this more cleanly using an appropriate API
     * @param strbuf - the result object 
     * @throws IOException
     */
    public void loadAllToStringBuffer(StringBuffer strbuf) throws IOException {
	StringBuilder builder = new StringBuilder();
	loadAllToStringBuffer(builder);
	strbuf.append(builder);
    }
    
    /**
     * read all content from input stream to stringBuilder
     * 
     * @param builder - the result object 
     * @throws IOException 
     */
    public void loadAllToStringBuffer(StringBuilder builder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while((n = m_input.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            // decode once so multi-byte characters split across reads stay intact
            builder.append(bytes.toString("UTF-8"));
        } finally {
            if (m_closeInputOnEnd) m_input.close();
        }
    }
    
}
