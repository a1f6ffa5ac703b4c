package com.sydalia.autodiscovery.session;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.LegacyDetectorParams;
import com.sydalia.autodiscovery.shared.session.Command;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

/**
 * A specialized class for running i3 commands, identified by a message code.
 */
public class I3DetectorCommand extends Command
{
	private String m_msgCode;
	private boolean m_isXmlInputStream;
	
	/**
	 * @param msgCode
	 * @param input I3Listener input as a String. If this is null, then
	 *            the command has no input stream.
	 * 
	 */
	public I3DetectorCommand(String msgCode, String input)
	{
		// A null input gives a null stream, meaning the command has no input.
		super(null, null, getISFromString(input));
		m_msgCode = msgCode;
		// Commands built from a message code and a string are never treated as an XML input
		// stream.
		m_isXmlInputStream = false;
	}

	/**
	 * Input is encoded with the configured i3 listener encoding. An unsupported encoding is
	 * rethrown unchecked, so the constructor fails.
	 */
	private static ByteArrayInputStream getISFromString(String input)
	{
		ByteArrayInputStream inputIS = null;
		try {
			if(input != null)
				inputIS = new ByteArrayInputStream(input.getBytes(ADConfig.getADConfig().getI3ListenerSessionI3Encoding()));
			return inputIS;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	public I3DetectorCommand (LegacyDetectorParams legacyCommand)
	{
		super(null, null, getISFromString(legacyCommand.getMessageInput()));
		this.m_msgCode = legacyCommand.getMsgCode();
		// Unlike the string constructor, this keeps the legacy XML input flag.
		this.m_isXmlInputStream = legacyCommand.getIsXmlInputStream();
	}

	public String getMsgCode()
	{
		return m_msgCode;
	}
	

	public boolean getIsXmlInputStream()
	{
		return m_isXmlInputStream;
	}

	public String toString()
	{
		String text = super.toString();
		if(m_msgCode != null)
		{
			// Avoids a leading space when the base text is empty.
			if(text.equals(""))
			{
				text = "messageCode: " + m_msgCode;
			}
			else
			{
				text = text + " messageCode: " + m_msgCode; 
			}
		}
		return text;
	}
	
	

	
	/**
	 * Overrides the Command.setCommand(String, String[]) method.
	 * Use I3detectorCommand.setMsgCode method to set a message code.
	 */
	public void setCommand(String command, String[] args)
	{
		super.setCommand(command, args);
	}
	
	public void setMsgCode(String msgCode)
	{
		m_msgCode = msgCode;
	}
}
