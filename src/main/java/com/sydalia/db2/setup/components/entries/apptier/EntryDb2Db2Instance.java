/*
 * Detects DB2 instances on the collector server and offers them as a sorted pick list for the
 * db2-instance field. getList runs the ud-detect-instances script against the app tier's instance
 * DB server, passing the collector server machine name, and keeps the results named db2-instance.
 * The script is held in m_script so that other entries, such as the database entry, read the same
 * results through getScriptResult. When the script reports that no run is required, a fixed set of
 * sample results is used instead: one instance with its port, partition, cluster type, two
 * databases and their cluster names.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EntryDb2Db2Instance extends CollectionEntryDetectList
{
	/**
	 * Set by runDetectScript and replaced on each run. It stays null until the first run, and
	 * getScriptResult uses that null to start detection on demand.
	 */
	private ScriptCollection m_script;
	public static final String DETECT_SEPETATOR = "/";
	
	public EntryDb2Db2Instance(SetupProcess p_setupProcess) throws PssInternalException
	{
		super( p_setupProcess );
		addScope( "collector-server-machine-name" );
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "db2-instance";
	}

	@Override
	protected List<String> getList() throws PssInternalException
	{
		List<String> list = new LinkedList<String>();
		// run scripts on component
		runDetectScript();
		for ( ScriptResult result : getScriptResult() )
		{
    		if ( result instanceof ScriptResultDetect )
    		{
       			ScriptResultDetect resultDetect = (ScriptResultDetect)result;
    			// Only the exact name counts, so keys such as db2inst1/db2-port do not match and
    			// are left out.
    			if ( resultDetect.getDetectedName().equals( "db2-instance" ) )
    			{
    				list.add( resultDetect.getDetectedValue() );
    			}
    		}
		}
		Collections.sort( list );
		return list;	
	}

	private void runDetectScript() throws PssInternalException 
	{
		ScriptInput input = getScriptInput();
		// The cast requires an app tier process, and any other type throws ClassCastException.
		SetupProcessAppTier process = (SetupProcessAppTier)getSetupProcess();
		// The script runs against the process's instance DB server, with the collector server
		// machine name as its single input line.
		m_script = new ScriptCollection( process, "ud-detect-instances", input, process.getInstanceDbServer() );
		m_script.invoke();
	}

	private ScriptInput getScriptInput() throws PssInternalException 
    {
    	ScriptInput input = new ScriptInput();
    	SetupParameters parameters = getParameters();
    	
    	// add parameters to input
    	input.addLine( "collector-server-machine-name", parameters.getParameterValue( "collector-server-machine-name", true ) );
    	
    	return input ; 
    }

	public LinkedList<ScriptResult> getScriptResult() throws PssInternalException
	{
		if (	m_script == null )
		{
			runDetectScript();
		}
		LinkedList<ScriptResult> result = null; 
		// When no run is required the sample list is returned, built as a new list on each call.
		if ( m_script.isRunScriptRequired() )
		{
			result = m_script.getScriptResults();	
		}
		else
		{
			// fixed sample results used when the detection script is not run
			result = getScriptResultBypass();
		}
		return result;
	}

	private LinkedList<ScriptResult> getScriptResultBypass()
	{
		LinkedList<ScriptResult> results = new LinkedList<ScriptResult>();
		ScriptResultDetect detect = null;
		detect = new ScriptResultDetect();
		detect.setDetectedName( "db2-instance" );
		detect.setDetectedValue( "db2inst1" );
		results.add( detect );

		detect = new ScriptResultDetect();
		detect.setDetectedName( "db2inst1/db2-port" );
		detect.setDetectedValue( "50001" );
		results.add( detect );

		detect = new ScriptResultDetect();
		detect.setDetectedName( "db2inst1/db2-partition" );
		detect.setDetectedValue( "0" );
		results.add( detect );

		detect = new ScriptResultDetect();
		detect.setDetectedName( "db2inst1/db2-cluster-type" );
		detect.setDetectedValue( "SA" );
		results.add( detect );

		detect = new ScriptResultDetect();
		detect.setDetectedName( "db2inst1/db2-database" );
		detect.setDetectedValue( "QA" );
		results.add( detect );

		detect = new ScriptResultDetect();
		detect.setDetectedName( "db2inst1/db2-database" );
		detect.setDetectedValue( "SAMPLE" );
		results.add( detect );

		detect = new ScriptResultDetect();
		detect.setDetectedName( "db2inst1/QA/db2-cluster-name" );
		detect.setDetectedValue( "db2inst1.QA(db2host.example)" );
		results.add( detect );

		detect = new ScriptResultDetect();
		detect.setDetectedName( "db2inst1/QA/db2-cluster-phys-id" );
		detect.setDetectedValue( "db2inst1.QA.0.db2host.example" );
		results.add( detect );

		detect = new ScriptResultDetect();
		detect.setDetectedName( "db2inst1/SAMPLE/db2-cluster-name" );
		detect.setDetectedValue( "db2inst1.SAMPLE(db2host.example)" );
		results.add( detect );

		detect = new ScriptResultDetect();
		detect.setDetectedName( "db2inst1/SAMPLE/db2-cluster-phys-id" );
		detect.setDetectedValue( "db2inst1.SAMPLE.0.db2host.example" );
		results.add( detect );

		return results;
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.HIGH;
	}


}
