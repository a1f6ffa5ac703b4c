/*
 * Checks a DB2 instance by running the "ud-instance-verify" script on the instance's database
 * server, then turns what it detects into setup parameters. execute builds the script input, runs
 * the script, sets "instance-name" and the detected prefix, and then takes one of two branches.
 * Either it parses the script results, or, when the script did not need to run, it fills in fixed
 * bypass values. Tablespace and container defaults prefer values already in the registry, read
 * through the EntryDb2Tablespace and EntryDb2TablespaceContainer entries, and otherwise fall back
 * to the detected default tablespace.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.db2.setup.components.installers.InstallerDb2Collector;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.LinkedList;

public class EntryVerifyDb2Instance extends CollectionEntryVerifierNoResponse
{
	/**
	 * Set in execute after the script runs; setParameter compares result names against it, so it
	 * must be set before setCluster.
	 */
	private String m_detectedPrefix;
	
	public EntryVerifyDb2Instance(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("collector-server-machine-name");
		addScope("db2-instance");
		addScope("db2-database");
		addScope("db2-partition");
		addScope("db2-user");
		addScope("db2-encrypted-password");
		addScope("db2-port");
		addScope("setup-mode");
		addScope("detected-proxy-id");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		SetupProcessAppTier setupProcess = (SetupProcessAppTier) getSetupProcess();
		ScriptInput scriptInput = getScriptInput(setupProcess);

		scriptInput.addLine("tbs-list", false);
		
		ScriptCollection script = runScript(setupProcess, "ud-instance-verify", scriptInput, setupProcess.getInstanceDbServer());
		setInstanceName(getParameters());				
		// Must come before setCluster, which relies on m_detectedPrefix.
		setDetectedPrefix();
		
		// When the script was not required, its results are not read at all and the fixed bypass
		// values are used instead.
		if (script.isRunScriptRequired())
		{
			setCluster(script.getScriptResults());
		}
		else
		{
			setParamtersBypass();
		}
	}

	private void setCluster(LinkedList<ScriptResult> list) throws PssInternalException
	{
		// Version, home and bits are keyed by instance only, e.g. "inst1/db2-version", while
		// cluster names also carry the database.
		String detectedInstancePrefix = getParameters().getParameterValue("db2-instance", true) + "/";
		
		String detectedVersion = detectedInstancePrefix + "db2-version";
		String detectedHome = detectedInstancePrefix + "db2-home";
		String detectedBits = detectedInstancePrefix + "db2-bits";
		
		for (ScriptResult result : list)
		{
			if (result instanceof ScriptResultDetect)
			{
				ScriptResultDetect resultDetect = (ScriptResultDetect) result;
				
				// Unlike the user entry, the cluster values found here overwrite any existing
				// parameter.
				if (setParameter(resultDetect, "db2-cluster-name"))
					continue;
				
				if (setParameter(resultDetect, "db2-cluster-phys-id"))
					continue;
					
				if (resultDetect.getDetectedName().equals(detectedBits))
				{
					getParameters().setParameter("db2-bits", resultDetect.getDetectedValue());
					continue;
				}
				
				if (resultDetect.getDetectedName().equals(detectedVersion))
				{
					getParameters().setParameter("db2-version", resultDetect.getDetectedValue());
					continue;
				}
				
				if (resultDetect.getDetectedName().equals(detectedHome))
				{
					getParameters().setParameter("db2-home", resultDetect.getDetectedValue());
				
					continue;
				}
				
				// This detection name has no prefix, and one result feeds both the tablespace
				// default and the container default.
				if (resultDetect.getDetectedName().equals("db2-default-tablespace"))
				{
					setDefaultTablespace(resultDetect);
					setDefaultTablespaceContainer(resultDetect);
					
					continue;
				}
			}
		}
		
		// Falls back to the default that setDefaultTablespace set; if no default-tablespace result
		// came back, whatever default was already there is used.
		getParameters().setParameterIfNotSet("db2-tablespace", getDefaults().getParameterValue("db2-tablespace"));
	}

	private void setParamtersBypass() throws PssInternalException
	{
		Parameters parameters = getParameters();
		
		String instance = parameters.getParameterValue("instance-name", true);
		String server = parameters.getParameterValue("collector-server-machine-name", true);
		
		// For example, instance-name "inst1.sample.0" and server "srv" give the name
		// "inst1.sample.0(srv)" and the physical id "inst1.sample.0.srv".
		getParameters().setParameter("db2-cluster-name", instance + "(" + server + ")");
		getParameters().setParameter("db2-cluster-phys-id", instance + "." +  server);
		 
		getParameters().setParameter("db2-version", "09.01.2");		
		getParameters().setParameter("db2-home", "/opt/IBM/db2/V9.1");
		getParameters().setParameter("db2-default-tablespace", "I3_TBS");
		getParameters().setParameter("db2-tablespace",  "I3_TBS");
		// Only the container is also forced into the defaults; the other bypass values are plain
		// parameters.
		setParameterAndForceDefaults("db2-tablespace-container", "I3_TBS");
		getParameters().setParameter("db2-bits", "32");
	}
	
	private boolean setParameter(ScriptResultDetect resultDetect, String parameterName) throws PssInternalException
	{
		// A match is written and reported as true so that the caller can move on to the next
		// result.
		if (resultDetect.getDetectedName().equals(m_detectedPrefix + parameterName))
		{ 
			getParameters().setParameter(parameterName, resultDetect.getDetectedValue());
			return true;
		}
		
		return false;
	}

	private void setDefaultTablespace(ScriptResultDetect resultDetect) throws PssInternalException
	{
		EntryDb2Tablespace db2Tablespace = getEntries().getFirstEntryByClass(EntryDb2Tablespace.class);
		String tablespace = db2Tablespace.getTablespaceFromRegistry();
		
		// A registry value wins; an empty string means none is stored, so the detected value is
		// used.
		if (tablespace.equals(""))
			tablespace = resultDetect.getDetectedValue();
		
		getDefaults().setDefaultValue("db2-tablespace", tablespace);
	}

	private void setDefaultTablespaceContainer(ScriptResultDetect resultDetect) throws PssInternalException
	{
		EntryDb2TablespaceContainer db2Tablespace = getEntries().getFirstEntryByClass(EntryDb2TablespaceContainer.class);
		String tablespaceContainer = db2Tablespace.getTablespaceContainerFromRegistry();
		
		if (tablespaceContainer.equals(""))
			tablespaceContainer = resultDetect.getDetectedValue();
		
		getDefaults().setDefaultValue("db2-tablespace-container", tablespaceContainer);
	}


	public static ScriptInput getScriptInput(SetupProcessAppTier setupProcess) throws PssInternalException
	{
		ScriptInput scriptInput = InstallerDb2Collector.getScriptInput(setupProcess);

		boolean editMode = false;
		// Edit mode is on only when "setup-mode" equals the EDIT code; it is then passed to the
		// script as "reinstall".
		if (FactorySetupMode.EDIT.getCode().equals(setupProcess.getParameters().getParameterValue("setup-mode", false)))
			editMode = true;

		scriptInput.addLine("reinstall", editMode);
		return scriptInput;
	}
	
	public static void setInstanceName(Parameters parameters) throws PssInternalException
	{
		String db2Instance = parameters.getParameterValue("db2-instance", true); 
		String db2Database = parameters.getParameterValue("db2-database", true);
		String db2Partition = parameters.getParameterValue("db2-partition", true);
		 
		// For example, "inst1", "sample" and partition "0" give "inst1.sample.0"; the bypass
		// branch builds the cluster names from this value.
		String instanceName = db2Instance + "." + db2Database + "." + db2Partition;
		parameters.setParameter("instance-name",instanceName);
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.VALUES_BYPASS;
	}
	
	private void setDetectedPrefix() throws PssInternalException
	{
		// Built the same way as in EntryDb2User, so the cluster names detected by the script are
		// matched the same way in both entries.
		m_detectedPrefix = getParameters().getParameterValue("db2-instance", true) + "/" + 
				EnhancedString.upper(getParameters().getParameterValue("db2-database", true)) + "/";
	}
}
