package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.infra.record.MaintenanceRecord;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.LoopDebugTopicInterface;
import com.sydalia.api.dataloader.topic.MaintenanceRecordTopicInterface;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.dataloader.utilities.LoggerContextInterface;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs a record through a chain of steps; every record one step emits is fed to the next, so a
 * step may drop, split or add records.
 */
public class StepManager extends AbstractStatistics implements Step, MaintenanceRecordTopicInterface
{
	protected Step[] arrStep = null;
	protected MaintenanceRecord maintenanceRecord;
	
	public void init(Conf conf)
	{
		// The maintenance record is optional; without it sendMaintenanceRecord only logs.
		initMaintenanceRecord(conf);
		
		Conf confStepFlow = conf.getConf("step-flow");
		List<Conf> listSteps = confStepFlow.getConfsList("step");
		super.init(getName(conf));

		int listSize = listSteps.size();
		arrStep = new Step[listSize];

		Conf step = null;
		for(int i=0;i<listSize;i++)
		{
			step = listSteps.get(i);
			arrStep[i] = (Step)(InstanceFactory.newInstance(step));
		}
	}
	
	private void initMaintenanceRecord(Conf conf)
	{
		try {
			maintenanceRecord = (MaintenanceRecord)InstanceFactory.newInstance(conf.getConf("maintenance-record"));
		}
		catch (ConfigurationException e) {
			maintenanceRecord = null;
		}		
	}
	
	public StepStatus doStep(Record record, Collection<Record> outputRecords) throws StepException
	{
		// Starts OK and changes only on debug output or failure; once failed it never returns to
		// OK.
		StepStatus stepStatus = StepStatus.OK;

		startDebugHolder();
		
		List<Record> listIn = new LinkedList<Record>();
		listIn.add(record);

		List<Record> listOut = new LinkedList<Record>();
		List<Record> listTemp = null;

		List<Record> listStepOut = new LinkedList<Record>();
		StepStatus status = null;

		Record currRecord = null;
		Iterator<Record> iterator0 = null;


		Step[] curArrStep = null;
		curArrStep = getStepArray(record);
		// A null flow is reported as a failure.
		if(curArrStep != null)
		{
			for(int i=0; i<curArrStep.length; i++)
			{
				iterator0 = listIn.iterator();
				while(iterator0.hasNext())
				{
					currRecord = iterator0.next();

					listStepOut.clear();

					// Maintenance records bypass doStep, so the regular step logic never sees
					// them.
					if (currRecord instanceof MaintenanceRecord)
					{
						status = curArrStep[i].handleMaintenanceRecord(currRecord,listStepOut); //let the step do anything but entering the regular flow.
					}
					else
					{
						//Turn on the debug holder for all steps in the step flow.
						if(curArrStep[i] instanceof LoopDebugTopicInterface)
						{
							((LoopDebugTopicInterface)curArrStep[i]).startDebugHolder();
						}
	
						status = curArrStep[i].doStep( currRecord,listStepOut );
	
						//Turn OFF the debug holder for all steps in the step flow.
						if(curArrStep[i] instanceof LoopDebugTopicInterface)
						{
							((LoopDebugTopicInterface)curArrStep[i]).stopDebugHolder();
						}
					}

					if(status.isDebug() == true)
					{
						//update step manager status only if it currently is OK
						if(stepStatus.isOK() == true)
						{
							stepStatus = StepStatus.OK_WITH_DEBUG;
						}
					}

					// Output of a failed call is dropped; other records in the same step still go
					// on.
					if(status.isOK()==true)
					{
						//Add the records that passed to the step OK queue
						listOut.addAll(listStepOut);
					}
					else
					{
						Logger.severe("9010019", curArrStep[i].getClass().getName(),status.getMessage());
						Logger.config("9010048", curArrStep[i].getClass().getName(),status.getMessage(),currRecord); 
						
						// Later failures overwrite this, so the last failure's message is
						// returned.
						stepStatus = new StepStatus("Step faliure. status = " + status.getMessage());
					}
				}
				// Swap the lists: this step's output becomes the next step's input, and the old
				// input list is cleared and reused as output.
				listTemp = listIn;
				listIn = listOut;
				
				listOut = listTemp;
				listOut.clear();
				listTemp = null;
			}
			// What the last step passed on is this flow's output.
			outputRecords.addAll(listIn);
		}
		else
		{
			stepStatus =  new StepStatus("Step Manager: Step flow is empty!!!");
		}
		
		if(stepStatus.isOK()==true)
		{
			// in case of an error this function will not execute in order to
			// enable returning the debug info to the definer console
			stopDebugHolder();		
		}
		
		return stepStatus;
	}

	public void subscribe(TopicMgr topicManager)
	{
		topicManager.subscribe(this);
		
		for(int i =0; i<arrStep.length; i++)
		{
			arrStep[i].subscribe(topicManager);
		}

	}
	
	/**
	 * By default every configured step runs for every record, in configuration order.
	 */
	protected Step[] getStepArray(Record record)
	{
		return arrStep;
	}
	
	/**
	 * A step manager always runs when it sits inside another flow.
	 */
	public boolean shouldRun(ReadOnlyRecord configurationRecord)
	{
		return true;
	}
	
	protected String getName(Conf conf)
	{
		String Name = conf.getString("name",null);
		if (Name == null)
		{
			Name = getClass().getName();
			Name = Name.substring(Math.max(0, Name.lastIndexOf('.')+1));
		}
		return Name;
	}

	/**
	 * 
	 * This method just enters the maintenance record to the normal flow.
	 * The steps in this step manager can do their own things to this record like other steps don't.
	 * 
	 */
	public StepStatus handleMaintenanceRecord(Record record,Collection<Record> outputRecords) throws StepException
	{
		outputRecords.add(record);
		
		return StepStatus.OK;
	}
	
	public void sendMaintenanceRecord() throws TopicException
	{
		if (maintenanceRecord == null)
		{
			Logger.trace(LoggerContextInterface.DL_STATISTICS,Logger.FINE,"9010151");
			return;
		}
		
		// Each send uses a record from createNew rather than the kept template.
		Record maintenanceRecordToSend = maintenanceRecord.createNew(); 
		
		Collection<Record> outputRecords = new ArrayList<Record>();
		
		try {
			// Only a thrown StepException is reported; the returned status is not checked.
			doStep(maintenanceRecordToSend, outputRecords);
		} catch (StepException se) {
			throw new TopicException(se);
		}
	}
}
