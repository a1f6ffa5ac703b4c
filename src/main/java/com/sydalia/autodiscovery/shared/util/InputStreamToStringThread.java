package com.sydalia.autodiscovery.shared.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Reads a child stream on its own thread. Call getOutput after join to get the full text.
 */
public class InputStreamToStringThread extends Thread
{
    InputStream m_inputStream;
    OutputStream m_outputStream;
    StringBuffer m_outputBuffer;
        
    public InputStreamToStringThread(InputStream is)
    {
        this(is, null); 
    }
    
    public InputStreamToStringThread(InputStream is, OutputStream redirect)
    {
        m_inputStream = is; 
        m_outputStream = redirect;
        m_outputBuffer = new StringBuffer();
        setName("InputStreamToStringThread");
    }

    public void run()
    {
    	InputStreamReader isr = null;
        try 
        {
            // The platform default charset is used both here and for getBytes below.
            isr = new InputStreamReader(m_inputStream);
            BufferedReader br = new BufferedReader(isr);

            String line = null;
            char[] charArray = new char[4096];
            int bytesRead;

            // Without a redirect stream the input is still read into the buffer, but is not copied
            // anywhere else.
            {
                while(true)
                {
                    if ((bytesRead = br.read(charArray)) == -1) 
                    {
                	    break;
                    }
                    line = new String (charArray, 0, bytesRead);
                    
                    // here we replace \r\r which might exist in some Output Strings. The OS interpret
                    // it as \r\n and there is problem on remote machines waiting for the response 
                    // knowing that this cause us efficiency hit, but the "safest way" to handle this
                    
                    line = line.replaceAll("\r\r","\r");
                    if (m_outputStream != null)
                    {
                        m_outputStream.write(line.getBytes());
                    }
                    m_outputBuffer.append(line);
                }
                if (m_outputStream != null)
                {
                    m_outputStream.flush();
                }
            } 
        } catch (IOException ioe)
        {
            // Read errors are not thrown. Their stack trace is appended to the output instead.
            m_outputBuffer.append(StringUtils.getStackTraceStr(ioe));
        } finally {
        	if (isr != null)
        	{
        		try 
        		{
        			// Closing the reader closes m_inputStream. The redirect stream is only flushed
        			// and stays open for its owner.
        			isr.close();
        		}
				catch (IOException ioe)
				{
		            m_outputBuffer.append(StringUtils.getStackTraceStr(ioe));
				}
			}
        }
    }

    public String getOutput()
    {
        return m_outputBuffer.toString();
    }
}
