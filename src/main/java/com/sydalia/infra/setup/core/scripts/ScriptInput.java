/*
 * Builds a script's stdin as "name value" lines in two parallel strings, one sent to the script
 * and one for logs. The two are identical except that password lines are masked in the log copy.
 * setServer and setAlias append the installation folder and server name once, unless auto input is
 * turned off.
 */
package com.sydalia.infra.setup.core.scripts;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.encryption.I3Encrypt;

public class ScriptInput
{
	private boolean m_autoInput = true;
	/**
	 * Guards against duplicates: Script.doUnsafeProcess calls setServer on every run, but the
	 * server lines are appended only the first time.
	 */
	private boolean m_autoInputAdded = false;

	private String m_inputForScript = "";
	private String m_inputForLog = "";
	
	public void setAutoInput(boolean val)
	{
		m_autoInput = val;
	}

	public void setServer(DbServer dbServer) throws PssInternalException
	{
		if (!m_autoInput) return;
		if (m_autoInputAdded) return;

		addLine("i3-root", dbServer.getInstallationFolder());
        addLine("server-name", dbServer.getName());

		m_autoInputAdded = true;
	}
	
	public void setAlias(DbServer dbServer) throws PssInternalException
	{
		if (!m_autoInput) return;
		if (m_autoInputAdded) return;

		addLine("i3-root", dbServer.getInstallationFolder());
		addLine("server-name", dbServer.getName());

		m_autoInputAdded = true;
	}

	public String getInputForLog()
	{
		return m_inputForLog;
	}

	public String getInputForScript()
	{
	    SetupLogger.getLogger().fine("input for script is:\n" + m_inputForLog);
        
		return m_inputForScript;
	}

	public void addLineWithoutValue(String name) 
	{
		m_inputForScript = m_inputForScript + name + "\n";
		m_inputForLog = m_inputForLog + name + "\n";
	}

	public void addLineDirect(String name, SetupProcess process) throws PssInternalException
	{
		addLineDirect(name, process.getParameters());
	}

	/**
	 * Names containing "-encrypted-password" are decrypted and sent under the clear parameter
	 * name, with only a mask logged.
	 */
	public void addLineDirect(String name, Parameters parameters) throws PssInternalException
	{
		if (name.indexOf("-encrypted-password") != -1)
		{
			addPasswordLine(SetupParameters.getClearParameterName(name), parameters.getParameterValue(name, true));
		}
		else
		{
			addLine(name, parameters.getParameterValue(name, true));
		}
	}

	public void addLine(String name, int value) 
	{
		addLine(name, Integer.toString(value));
	}

	public void addLine(String name, Code value) 
	{
		addLine(name, value.getCode());
	}

	public void addLine(String name, boolean value) 
	{
		addLine(name, Boolean.toString(value));
	}

	/**
	 * Values are appended unescaped, so each is expected to fit on one line.
	 */
	public void addLine(String name, String value) 
	{
		String line = name + " " + value + "\n";
		m_inputForScript = m_inputForScript + line;
		m_inputForLog =  m_inputForLog + line;
	}

	/**
	 * An empty encrypted value yields an empty clear value without decrypting, and a null name
	 * writes the value alone. For example, name "db-password" sends "db-password <clear>\n" to the
	 * script but logs "db-password *** password ***\n".
	 */
	public void addPasswordLine(String name, String encryptedPassword) throws PssInternalException
	{
		String clear;
		if (encryptedPassword.length() == 0) clear = "";
		else
		{
			clear = new I3Encrypt().decrypt(encryptedPassword);
		}

		String prefix = "";
		if (name != null) prefix = name + " ";
		m_inputForScript = m_inputForScript + prefix + clear + "\n";
		m_inputForLog = m_inputForLog  + prefix + "*** " + "password" + " ***\n";
	}

}
