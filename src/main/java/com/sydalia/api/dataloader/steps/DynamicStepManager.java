/*
 * Runs each record through a step flow chosen by the long value of a configured key field. The
 * first record seen for a key fetches that key's configuration record from instanceConf. The full
 * step list is then filtered by each step's shouldRun, and the result is cached per key.
 * doUpdateConf empties the cache so flows are rebuilt from fresh configuration.
 */
package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.InstanceConfTopicInterface;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.utilities.InstanceConf;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class DynamicStepManager extends StepManager implements InstanceConfTopicInterface
{
	protected InstanceConf instanceConf;
	protected String fieldKey;
	
	HashMap<Long,Step[]> stepFlowMap;
	
	public DynamicStepManager()
	{
		super();
		stepFlowMap = new HashMap<Long, Step[]>();
	}
	
	public void init(Conf conf)
	{
		super.init(conf);
		
		Conf instanceConfConf = conf.getConf("instance-conf");
		instanceConf = (InstanceConf) InstanceFactory.newInstance( instanceConfConf );
  		fieldKey =  conf.getString("step-flow-key-field");
	}
	
	
	protected Step[] getStepArray(Record record)
	{
		// The long is boxed so it can serve as the cache key.
		Long key = new Long( record.getLongValue(fieldKey) );
		Step[] stepFlowArr;
		
        if (stepFlowMap.containsKey(key)==false)
        {
        	//create new instance step flow

        	//assume that in worst case all steps will get into the instance step flow
    		int arrSize = arrStep.length;        		
    		ArrayList<Step> al = new ArrayList<Step>(arrSize);

    		Logger.trace(Logger.FINE,"new instance entered: " + key );
    		Logger.trace(Logger.FINE,"instance " + key + " step flow"  );
    		
    		ReadOnlyRecord instanceRec  = null;
    		instanceRec = instanceConf.getRecord(key);
    		
    		// Nothing is cached for an unknown key, so each of its records repeats the lookup; the
    		// null result makes doStep return a failure status.
    		if(instanceRec == null)
    		{
    			return null;
    		}
    		
    		//keep only the steps that should run for this instance
    		for(int i=0; i<arrSize; i++)
    		{
    			// Example: with steps A, B, C where only B's shouldRun returns false, this key's
    			// flow becomes A, C.
    			if(arrStep[i].shouldRun(instanceRec))
    			{
    				Logger.trace(Logger.FINE,"include step:");
    				Logger.trace(Logger.FINE,arrStep[i]);

    				al.add(arrStep[i]);
    			}
    			else
    			{
    				Logger.trace(Logger.FINE,"not include step:");
    				Logger.trace(Logger.FINE,arrStep[i]);    				
    			}
    		}
    		
        	stepFlowArr =  new Step[al.size()];
        	// The flow is copied into an array sized exactly to the kept steps.
        	System.arraycopy(al.toArray(), 0, stepFlowArr, 0, al.size());
        	stepFlowMap.put(key, stepFlowArr);
        }
        else
        {
        	stepFlowArr =  stepFlowMap.get(key);
        }        
		return stepFlowArr;
	}
	
	public void doUpdateConf()throws TopicException
	{
		// Every key's flow will be rebuilt on its next record.
		stepFlowMap.clear();
	}
	
}
