package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Iterator;

/**
 * Base step that binds configured field names, reads an optional run condition and passes
 * maintenance records on unchanged.
 */
public abstract class AbstractStep extends AbstractStatistics implements Step
{
	public String _DEBUG = "NONE";
	protected StepRunProperty stepRunProperty ;

	private String stepName;
	
	public void init(Conf conf)
	{
		announceInitStart(conf);

		// getStepName caches its result, so the first conf seen decides the name for this
		// instance.
		super.init(getStepName(conf));

	// gets a sub conf with the step field-binding configuration and configures the step
		// fields that should be bound
		Conf confFields = null;
		try
		{
			confFields = conf.getConf("fields");
		}
		catch(ConfigurationException ce)
		{
			//we don't care
		}
		
		if( confFields != null )
		{
			// goes over all child conf(s) and configures fields in the step
			Iterator<Conf> fields = confFields.getConfs("field");
			Conf filedsConf = null;

			Field currField = null;
			while (fields.hasNext() )
			{
				filedsConf = fields.next();
				try
				{
					// getField finds only public fields. Any lookup or set failure, including a
					// field that cannot hold a String, aborts init.
					currField = this.getClass().getField(filedsConf.getString("name"));
					currField.set(this,filedsConf.getString("bind-name"));
				}
				catch(Exception ex)
				{
					throw new ConfigurationException(ex);
				}
			}
		}

		Conf propertyConf = null;
	    try
		{
	    	// Without a step-run-property the step runs for every configuration record.
	    	propertyConf = conf.getConf("step-run-property");
		}
		catch(ConfigurationException ce)
		{
			//this.stepRunProperty is null
			this.stepRunProperty = null;
		}

		if(propertyConf != null)
		{
		    this.stepRunProperty = (StepRunProperty)(InstanceFactory.newInstance(propertyConf));
		}
	}

	public void subscribe(TopicMgr topicManager)
	{
		topicManager.subscribe(this);
	}

	public boolean shouldRun(ReadOnlyRecord configurationRecord)
	{
		boolean shouldRun = true;
		if(stepRunProperty != null)
		{
			shouldRun = stepRunProperty.shouldRun(configurationRecord);
		}
		return shouldRun;
	}
	
	//----------------------------------------------------
	protected void announceInitStart(Conf conf)
	{
		Logger.trace(Logger.FINEST,getStepName(conf) + "::init() start");		
	}
		
	/**
	 * Falls back to the simple class name: a.b.MyStep gives MyStep, and a name without dots stays
	 * whole because lastIndexOf returns -1.
	 */
	protected String getStepName(Conf conf)
	{			
		if (stepName != null)
			return stepName;

		stepName = conf.getString("name",null);
		
		if (stepName == null)
		{
			stepName = getClass().getName();
			stepName = stepName.substring(Math.max(0, stepName.lastIndexOf('.')+1));
		}
		return stepName;
	}
	
	//----------------------------------------------------
	
	/**
	 * This method will be called before other records but it will not do anything for some steps and this flow can be stopped.
	 * 
	 * The step that override this method will do special work with the maintenance record before other records arrive and they should make special
	 * effort to pass this record to the next step if they want the next step to get this record before other records arrive.
	 * If they do not, they should BLOCK this record so it will not pollute other steps with a record they don't know how to handle.
	 */
	public StepStatus handleMaintenanceRecord(Record record,Collection<Record> outputRecords) throws StepException
	{
		outputRecords.add(record);
		
		return StepStatus.OK;
	}
	
}
