package com.sydalia.shared.util.streams.resource;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;

public class ResourceStream
{
	public static final String PARAMETER = "PARAM";
	private ResourceStreamReaderInterface m_reader=null;
	
	//if true, the first resource read MUST find a resource, else exception. If false, the last line read can be null
	private boolean m_mustProvideResource=true;
	public ResourceStream(ResourceStreamReaderInterface reader) 
	{
	   m_reader=reader;
	}
	
	public void setMustProvideResource(boolean must)
	{
		m_mustProvideResource=must;		
	}
	
	/**
	 * Parses a "code : description" line, then any PARAM lines after it. For "12 : Disk full" the
	 * code is 12 and the description is " Disk full": the code is trimmed, the description is not.
	 */
	public UiMessage readResource(String resourceFirstLine) throws PssInternalException
	{
	    //if reached eof
	    if(resourceFirstLine==null)
	    {
	    	// A null line means end of input. It is an error only while a resource is still
	    	// required.
	    	if(m_mustProvideResource==true) //analyze if need to throw an exception
	    	{
	    		throw new InfraException(null,"missing resource line. Should provide line in format of 'code : description'");
	    	}
	    	else
	    	{
				return null;	    		
	    	}
	    }
	    int pos=resourceFirstLine.indexOf(':');
	    if(pos==-1)
	    {
	    	throw new InfraException(null,"missing ':' in line. Line should be in format of 'code : description'. Line is:\n"+resourceFirstLine);
	    }	    
	    String code=resourceFirstLine.substring(0,pos).trim();
	    String description=resourceFirstLine.substring(pos+1);
	    UiMessage resource;
        try
		{
        	 // A code that is not an integer, or is empty (as in ": text"), fails here.
        	 resource = new UiMessage(Integer.parseInt(code),description);
		}
		catch(NumberFormatException e)
		{
			throw new InfraException(e,"failed parsing line("+resourceFirstLine+")");
		}   
	    //read all parameters
	    readParameters(resource);
	    return resource;
	}
	
	public UiMessage readResource() throws PssInternalException
	{
		String line=m_reader.readLine();
		return readResource(line);
	}
	/**
	 * Consumes consecutive lines starting with PARAM. The first other line is rolled back so the
	 * next readResource gets it as its first line.
	 */
	private void readParameters(UiMessage resource) throws PssInternalException
	{
	  String line;	  
	  while(true)
	  {
	    line=m_reader.readLine();	    
	    if(line==null)
		    return;
		    
	    //if not a param line, end the parameter section
	    if(line.startsWith(PARAMETER)==false)
	    {
	    	m_reader.rollbackLine();
	    	return;
	    }
	    //remove the param indication
	    line=line.substring(PARAMETER.length()).trim();
	    int pos=line.indexOf('=');
	    if(pos==-1)
	    	throw new InfraException(null,"missing '=' in line. Parameter line should be in format of 'PARAM name=value'. Line is: "+line);
	    String name=line.substring(0,pos);
	    String value=line.substring(pos+1);
	    resource.setParameter(name,value);
	  }
	}
	
	//reads all the resources and returns an array
	public UiMessages readAllResources() throws Exception
	{
		UiMessages messages=new UiMessages();
		while(true)
		{
			UiMessage message=readResource();
			if(message!=null)
			{
				messages.add(message);
				m_mustProvideResource=false;
			}
			else
			{
				break;
			}
		}
		return messages;
	}
}
