/*
 * Offers the DB2 databases of the chosen instance as a pick list for the db2-database field. It
 * reads the detection results already held by the instance entry and keeps those named as the
 * chosen instance followed by /db2-database. It then clears the field's default and returns the
 * values sorted.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EntryDb2Database extends CollectionEntryDetectList
{

	public EntryDb2Database(SetupProcess p_setupProcess) throws PssInternalException
	{
		super( p_setupProcess );
		addScope( "db2-instance" );
		addScope( "collector-server-machine-name" );
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "db2-database";
	}
	
	@Override
	protected List<String> getList() throws PssInternalException
	{
		List<String> databaseList = new LinkedList<String>();
		// Reuses the instance entry's results instead of running its own script. getScriptResult
		// runs detection only if that entry has not run it yet.
		EntryDb2Db2Instance detect = getEntries().getFirstEntryByClass( EntryDb2Db2Instance.class );
		LinkedList<ScriptResult> list = detect.getScriptResult();
		// Example: with db2-instance set to db2inst1 the key is db2inst1/db2-database. In the
		// sample results this matches QA and SAMPLE, giving the sorted list QA, SAMPLE.
		String detectedDatabase = getParameters().getParameterValue( "db2-instance", true ) + "/" +
								  "db2-database";
		for ( ScriptResult result : list )
		{
    		// Results of other kinds are skipped, and duplicate values are kept as found.
    		if ( result instanceof ScriptResultDetect )
    		{
       			ScriptResultDetect resultDetect = (ScriptResultDetect)result;
    			if ( resultDetect.getDetectedName().equals( detectedDatabase ) )
    			{
    				databaseList.add( resultDetect.getDetectedValue() );
    			}
    		}
		}
		getDefaults().removeDefaultValue( getRequiredField() );
		Collections.sort( databaseList );
		return databaseList;
	}	
	
}
