/*
 * Pulls STS alert data from a focal server and hands it to a pool of worker tasks. run first asks
 * the controller whether the StsPull task may run, then sends a request and passes the returned
 * stream to load. load starts a task pool read from the registry, reads the stream one unit at a
 * time, and turns each unit's rows into a task through the subclass hook. It then waits for every
 * task before returning. Subclasses supply the pool's product code, its name and the task built
 * for each unit.
 */
package com.sydalia.shared.util.sts;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.sts.core.SeperatedFieldsInputStream;
import com.sydalia.infra.sts.core.StsRow;
import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderTypeMemory;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.taskpools.TaskPoolFactory;
import com.sydalia.shared.util.taskpools.TaskPoolInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.jdom.Document;
import org.jdom.Element;

public abstract class StsRetriever implements Runnable
{

	private static final String UNITS = "UNITS";

	public abstract String getTaskPoolProductCode();
	public abstract String getTaskPoolName();
	public abstract Runnable getStsRetrieverTask(LinkedList<StsRow> rows, String[] columns, int entityId, long timeslice);
	
	public void run() 
	{
		try
		{
			if (!isServerOk())
			{
				return;
			}
			
			Element data = new Element("dummy");
			ClientRequestor cr = new ClientRequestor("in-sts-get-alerts", 
										  "/product_n_code/" + RegisteredProductInfrastructure.PRODUCT_CODE + "/" +
										  InstallationCode.FOCAL);
			ClientData cd = new ClientData(new Document(data));
			cd = cr.sendAndReceive(cd);
			InputStream in = cd.getReturnedInputStream();
			try
			{
				load(in);
			}
			finally
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					// Nothing more can be done with the stream here.
				}
			}
		} 
		catch (PssInternalException e) 
		{
			// Failures are logged as a warning and not rethrown, so the thread running this
			// retriever ends quietly.
			StsLogger.getAlerts().warning("1001333", e);
		}
	}
	
	public void load(InputStream in) throws PssInternalException 
	{
		TaskPoolInterface taskPool = (new TaskPoolFactory(getTaskPoolProductCode())).loadFromRegistry(getTaskPoolName());
		taskPool.start();
		try
		{
			loadWorker(in, taskPool);
		}
		finally
		{
			// This runs even when reading fails, so queued tasks finish before the exception
			// leaves load.
			taskPool.waitUntilAllComplete(true);
		}
	}

	private void loadWorker(InputStream in, TaskPoolInterface taskPool) throws PssInternalException 
	{
		StsUnit unit;
		SeperatedFieldsInputStream fieldsStream = new SeperatedFieldsInputStream(in);
		// The stream must open with the UNITS marker before any unit is read.
		fieldsStream.getNextFieldAndCheckValue(UNITS, true);
		while (true)
		{
			unit = StsUnit.produce(fieldsStream);
			// produce returns null once no units remain; the stream is closed here and the loop
			// ends.
			if (unit == null)
			{// no more units
				fieldsStream.close();
				break;
			}
			
			unit.loadRows(fieldsStream, new StsLoaderTypeMemory());
			taskPool.addTask(getStsRetrieverTask(unit.getRows(), unit.getColumns(), unit.getEntityId(), unit.getTimeslice()));
		}
	}
	
	private boolean isServerOk() throws PssInternalException
	{
		TaskParameters taskParameters = new TaskParameters();
		taskParameters.addProduct(RegisteredProductAlertsFocal.PRODUCT_CODE.getCode());
		return Controller.getInstance().canRun("StsPull", taskParameters);
	}

}
