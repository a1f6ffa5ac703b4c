package com.sydalia.shared.util.setup;

import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

/**
 * Reads script input as UTF-8 lines of "name value" into setup parameters.
 */
public class ScriptInputHandler 
{
	private SetupParameters m_parameters = new SetupParameters();
	
	/**
	 * create instance of class based on input passed to script
	 * @param in stream set as input to script
	 * @throws PssInternalException
	 */
	public ScriptInputHandler(InputStream in) throws PssInternalException
	{
		// Reads to the end of the stream inside the constructor, so it blocks until the input is
		// closed.
		readParameters(in);
	}
	
	/**
	 * same as above where standard input is used
	 * @throws PssInternalException
	 */
	public ScriptInputHandler() throws PssInternalException
	{
		readParameters(System.in);
	}
	
	private void readParameters(InputStream in) throws PssInternalException
	{
		try
		{
			InputStreamReader reader = new InputStreamReader(in,"UTF-8");
			LineNumberReader lineReader = new LineNumberReader(reader);
			String line = null;
			while((line=lineReader.readLine())!=null)
			{
				// After trimming, the name ends at the first space and the rest, spaces included,
				// is the value. For example "port  80 1" gives name "port" and value " 80 1", and
				// a blank line gives an empty name and an empty value.
				line = line.trim();
				String name = null;
				String value = null;
				int location = line.indexOf(" ");
				if(location==-1)
				{
					// one word
					name = line;
					value = "";
				}
				else
				{
					// two words, first word param name, then value of all the rest
					name = line.substring(0,location);
					value = line.substring(location+1);
				}
				
				m_parameters.setParameter(name,value);
			}
		}
		catch(IOException e)
		{
			throw new InfraException(e,"error getting script input");
		}
	}
	
	/**
	 * get parameter value for given parameter name 
	 * @param name
	 * @param mandatory
	 * @return
	 * @throws PssInternalException
	 */
	public String getParameterValue(String name, boolean mandatory) throws PssInternalException
	{
		return m_parameters.getParameterValue(name,mandatory);
	}
}
