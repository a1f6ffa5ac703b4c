package com.sydalia.shared.util.setup;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;

/**
 * Writes script results in one of two formats: setup mode uses tagged records such as PROGRESS or
 * FAIL-RESOURCE, otherwise a plain line format is used.
 */
public class ScriptOutputHandler 
{
	public static final String RESULT_FAIL_RESOURCE     = "FAIL-RESOURCE";
	public static final String RESULT_ACTION_RESOURCE   = "ACTION-RESOURCE";
	public static final String RESULT_ACTION_TEXT_START = "ACTION-TEXT-START";
	
	public static final String RESULT_PROGRESS           = "PROGRESS";
	public static final String RESULT_PROGRESS_RESOURCE  = "PROGRESS-RESOURCE";
	public static final String RESULT_DETECTED           = "DETECTED";
	public static final String RESULT_XML                = "XML";

	// progress this script is run for infra progress
	private boolean m_progressScript;
	private boolean m_setupMode;
	private PrintStream m_output = System.out;
	
	public ScriptOutputHandler()
	{
		init(false);
	}
	
	/**
	 * contruct the handler. progress script means that the done and fail will be alls in progress
	 * @param progressScript
	 */
	public ScriptOutputHandler(boolean progressScript)
	{
		init(progressScript);
	}
	
	public void setOutput(PrintStream out)
	{
		m_output = out;
	}
	
	public void setOutput(OutputStream out) throws PssInternalException
	{
		setOutput((new EnhancedOutputStream(out)).getUtf8PrintStream());
	}

	/**
	 * handle a single line output for i3fp, automatically prefixing with +
	 * @param line
	 */
	protected void writeLine(String line)
	{
		// Every record line gets the "+ " prefix; only the plain "Done" in done() is written
		// without it.
		m_output.println("+ "+line);
	}
	
	private void init(boolean progressScript)
	{
		m_progressScript = progressScript;
		// Setup mode is read from the registry. If that read fails, the error is reported and
		// setup mode stays false.
		getSetupMode();
	}
	
	private void getSetupMode()
	{
		try
		{
			// bootstrap reading of setup mode - need to understand if there was a centralized installation started
			m_setupMode = SetupRegistrySettings.getInstance().getSettingBoolean("scripts-new-api-enabled");
		}
		catch(Exception e)
		{
			// The exception message serves as both the default text and the "details" parameter.
			UiMessage message = new UiMessage(11100,e.getMessage());
			message.setParameterSafe("details",e.getMessage());
			if(m_progressScript)
				reportProgressError(message);
			else
				reportError(message);
		}
	}
		 
	/**
	 * set the setup mode within the output
	 * @param setupMode
	 */
	public void setSetupMode(boolean setupMode)
	{
		m_setupMode = setupMode;
	}

	public void reportProgress(int current, int outOf)
	{
		// even for no real setup mode (started from i3fp and not setup.precise.exe), this is the correct mode to report percentages.
		writeLine(RESULT_PROGRESS);
		// Writes two lines, the tag and then "current outOf", for example "+ PROGRESS" then "+ 40
		// 100".
		writeLine(current+" "+outOf);
	}

	public void done() throws PssInternalException
	{
		if(m_setupMode)
		{
			writeLine(RESULT_PROGRESS);
			writeLine("100 100");
		}
		else
		{
			// done is reserved
			if(m_progressScript)
			{
				// In progress mode, done is reported as 100 of 100 with step STEPX and status END.
				reportProgress(100,100,"STEPX","END","Done");
			}
			else
				m_output.println("Done");
		}
	}
	
	/**
	 * Reports done, in the format of the current mode, on the given stream.
	 */
	public static void reportDone(OutputStream out) throws PssInternalException
	{
		ScriptOutputHandler handler = new ScriptOutputHandler();
		handler.setOutput(out);
		handler.done();
		handler.m_output.flush();
	}

	public void reportProgressDescription(UiMessage message)
	{
		writeLine(RESULT_PROGRESS_RESOURCE);
		dumpUiMessage(message);
	}

	public void reportProgress(int current, int outOf, String stepCode, String stepStatus, String description) throws PssInternalException
	{
		if(m_setupMode)
		{
			UiMessage message = new UiMessage(11100,description);
			message.setParameter("details",description);
			reportProgressDescription(message);
			reportProgress(current,outOf);
		}
		else
		{
			// Writes a single line "current outOf step status description", for example "+ 3 10
			// ST2 OK Copying".
			writeLine(current+" "+outOf+" "+stepCode+" "+stepStatus+" "+description);
		}
	}

	public void reportActionItem(UiMessage message)
	{
		if(m_setupMode)
		{
			// write as RESULT_ACTION_RESOURCE
			writeLine(RESULT_ACTION_RESOURCE);
			dumpUiMessage(message);
		}
		else
		{
			dumpUiMessage(message);
		}
	}


	/**
	 * in setup mode, report a detection (name/value combination).
	 * if method is called not in setup mode, name and value are written on one line followed by SUCCESS
	 * @param name
	 * @param value
	 */
	public void reportDetection(String name, String value)
	{
		if(m_setupMode)
		{
			writeLine("DETECTED");
			writeLine("NAME "+name);
			writeLine("VALUE "+value);
		}
		else
		{
			// non-setup method
			writeLine(name+" "+value);
			writeLine("SUCCESS");
		}
	}
	
	public void reportError(UiMessage message)
	{
		if(m_setupMode)
		{
			// write as RESULT_FAIL_RESOURCE
			writeLine(RESULT_FAIL_RESOURCE);
			dumpUiMessage(message);
		}
		else
		{
			writeLine("FAIL");
			dumpUiMessage(message);
		}
	}
	
	public void reportProgressError(UiMessage message)
	{
		if(m_setupMode)
		{
			reportError(message);
		}
		else
		{
			// A plain progress failure writes a failed step line at 0 of 100, then FAIL, then the
			// message.
			writeLine("0 100 ST1 FAIL "+message.getDefaultText());
			writeLine("FAIL");
			dumpUiMessage(message);
		}
	}

	private void dumpUiMessage(UiMessage uiMessage)
	{
		// The header is "code:defaultText", followed by one "PARAM name=value" line for each
		// parameter.
		writeLine(uiMessage.getCode()+":"+uiMessage.getDefaultText());
		Parameters parameters = uiMessage.getParameters();
		if(parameters == null)
			return;
		
		Iterator<String> names = parameters.getParameters().keySet().iterator();
		while(names.hasNext())
		{
			String name = names.next();
			String value = parameters.getParameterNotMandatory(name).getValue();
			writeLine("PARAM "+name+"="+value);
		}
	}
}
