/*
 * Works out the value of the "db2-user" collection entry, taking it from the cluster's registry
 * path when one is stored there. Each call to isEnabled, handleDefaults or getRegistryUser runs
 * the same steps again. It seeds the cluster name and physical id, offers them again from the
 * EntryDb2Db2Instance script results, then reads the registry. The entry is enabled only when that
 * lookup leaves the user name empty. A user that was found is forced into the parameters and also
 * set as the default.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.db2.setup.components.installers.InstallerInstanceDb2;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.LinkedList;

public class EntryDb2User extends CollectionEntryDetectOneField
{
	/**
	 * True only when the latest registry lookup gave an empty name; it is worked out again on
	 * every getUserFromScriptResult call.
	 */
	private boolean m_userEnabled;
	private String m_userName;
	/**
	 * Prefix of "<db2-instance>/<database>/", with the database passed through
	 * EnhancedString.upper; detection names are compared against it plus the parameter name.
	 */
	private String m_detectedPrefix;
	
	public EntryDb2User(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("db2-database");
		addScope("db2-cluster-type");
		addScope("collector-server-machine-name");
		addScope("db2-instance");
		addScope("detected-proxy-id");
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "db2-user";
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
		getUserFromScriptResult();

		// An empty name means no registry user, so the default is left as it was.
		if (!m_userName.equals(""))
		{
			getDefaults().setDefaultValue(getRequiredField(), m_userName);
		}
	}

	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		getUserFromScriptResult();		
		return m_userEnabled;
	}
	
	/**
	 * Every public path goes through this method, so the registry is read again on each call
	 * rather than cached.
	 */
	private void getUserFromScriptResult() throws PssInternalException
	{
		setParameters();

		getUserNameFromRegistry();
		
		m_userEnabled = false;
		if (m_userName.equals(""))
		{
			m_userEnabled = true;
		}
	}

	private void setParameters() throws PssInternalException
	{
		EntryDb2Db2Instance detect = getEntries().getFirstEntryByClass(EntryDb2Db2Instance.class);
		LinkedList<ScriptResult>  list = detect.getScriptResult();
		setDefaultClusterProperties();
		setDetectedPrefix();

		for (ScriptResult result : list)
		{
			if (result instanceof ScriptResultDetect)
			{
				ScriptResultDetect resultDetect = (ScriptResultDetect) result;
				 // A result that matches the cluster name cannot also match the physical id, so
				 // the second check is skipped.
				 if (setParameter(resultDetect, "db2-cluster-name"))
					 continue;
				setParameter(resultDetect, "db2-cluster-phys-id");
			}
		}
	}

	private boolean setParameter(ScriptResultDetect resultDetect, String parameterName) throws PssInternalException
	{
		if (resultDetect.getDetectedName().equals(m_detectedPrefix + parameterName))
		{
			// An existing value is kept; since setDefaultClusterProperties runs first with the
			// same call, both names are already set by the time this loop runs.
			getParameters().setParameterIfNotSet(parameterName, resultDetect.getDetectedValue());
			return true;
		}
		
		return false;
	}
	
	private void setDetectedPrefix() throws PssInternalException
	{
		m_detectedPrefix = getParameters().getParameterValue("db2-instance", true) + "/" + 
				EnhancedString.upper(getParameters().getParameterValue("db2-database", true)) + "/";
	}
	
	private void setDefaultClusterProperties() throws PssInternalException
	{
		// For example, instance "inst1" and database "sample" give "inst1.sample" for both the
		// cluster name and the physical id.
		String defaultClusterName =  getParameters().getParameterValue("db2-instance", true) + "." + 
				getParameters().getParameterValue("db2-database", true);
		getParameters().setParameterIfNotSet("db2-cluster-name", defaultClusterName);
		getParameters().setParameterIfNotSet("db2-cluster-phys-id", defaultClusterName);
	}
		
	private void getUserNameFromRegistry() throws PssInternalException
	{
		// Reset first, so that a failed lookup leaves the name empty and the entry enabled.
		m_userName = "";

		String clusterPath = InstallerInstanceDb2.getClusterRegistryPath(getSetupProcess());
		String path = clusterPath + "db2-user";
		
		try
		{
			m_userName = RegistryWrapper.getValue(path,  getSetupProcess());
			setParameterAndForceDefaults("db2-user", m_userName);
		}
		catch (InfraException e)
		{
			// The failure is logged at fine level and swallowed, so a missing registry key is not
			// an error.
			SetupLogger.getLogger().fine("ignoring errors cluster " + path + " does not exist in registry", e);
		}
	}
	
	/**
	 * Runs the full detection and lookup sequence again and returns the registry user, or an empty
	 * string when none is stored.
	 */
	public String  getRegistryUser() throws PssInternalException
	{
		getUserFromScriptResult();
		return m_userName;
	}
}
