package com.sydalia.shared.util.streams.resource;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.LineNumberReader;

/**
 * Returns only lines starting with '+' (after trimming), with the '+' and surrounding spaces
 * removed. Every raw line read is kept in m_allInput.
 */
public class ScriptInputStreamFilter implements ResourceStreamReaderInterface
{
	public static final String EXCEPTION_TIMEOUT="timeout";
	
	private LineNumberReader m_reader;
	private String m_allInput="";           //all the stream input including comment lines
	private String m_lastLine;
	private boolean m_rollback=false;
	
	
	public ScriptInputStreamFilter(InputStream in) throws PssInternalException
	{
		try
		{
			// UnsupportedEncodingException is an IOException, so it is caught below.
			m_reader=new LineNumberReader(new InputStreamReader(in,"UTF-8"));
		}
		catch(IOException e)
		{
			throw new InfraException(e,"error loading script result");
		}
	}
	
	/**
	 * Only one line can be pushed back. A second call before the next readLine throws.
	 */
	public void rollbackLine() throws PssInternalException
	{
	   if(m_rollback==true)
	    {
	        throw new InfraException(null,"rollback cannot be called twice in a row");	        
	    }
		m_rollback=true;
	}
	public String getAccumulatedStreamData()
	{
		return m_allInput;		
	}
	
	//called by parser
	public String readLine() throws PssInternalException
	{
		// Returns the pushed-back line without touching the stream. At end of input that line is
		// null.
		if(m_rollback)
	    {
		  m_rollback=false;
		  return m_lastLine;
	    }
	  	  
	     String line;
	     while(true)
	    {
		    try
			{
				line=m_reader.readLine();
			}
			catch(IOException e)
			{
				InfraException streamException=new InfraException(e,"error reading line from script response");
				//if an interrupted exception (timeout)							
 			    if(e instanceof InterruptedIOException)			
			    {
			    	streamException.setInternalData(EXCEPTION_TIMEOUT,"true");
			    }
			    throw streamException; 
			}
		    //reached end of file
			if(line==null)
			{				
				// Cleared so a rollback after end of input replays null.
				m_lastLine=null;
				break;
			}
			//keep all input lines
			m_allInput=m_allInput+line+"\n";
			//check if this is a script command
			line=line.trim();
			//if not a script command, keep reading
			if(line.startsWith("+")==false)
				continue;
			//remove the plus and return the script command
		    m_lastLine=line.substring(1).trim();
		    break;
	    }
	    return m_lastLine;
	}
}
