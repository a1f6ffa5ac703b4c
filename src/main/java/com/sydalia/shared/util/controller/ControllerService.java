/*
 * Handles a service request that asks the shared Controller whether a named task can run. It reads
 * task-name from the root of the request XML, calls canRun with fresh TaskParameters whose output
 * writer is a StringWriter, and prints whatever the rule sets wrote there to the response stream.
 */
package com.sydalia.shared.util.controller;

import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.io.PrintStream;
import java.io.StringWriter;

import org.jdom.Document;

/**
 * The controller service
 */
public class ControllerService implements ServerClassInterface
{
	/**
	 *  Service function
	 */
	public void serverClassFunction(ServerClassDataInterface data) throws Exception
	{
		try
		{
			Controller controller = Controller.getInstance();
			
			Document requestDoc = data.getXml();
			// JDOM's getChild returns null when task-name is absent, and the resulting
			// NullPointerException reaches the catch below.
			String taskName = requestDoc.getRootElement().getChild("task-name").getValue();
			
			Logger.trace(Controller.CONTROLLER_CONTEXT, Level.FINE, "Service start for task "+taskName);
			
			TaskParameters parameters = new TaskParameters();
			StringWriter outputBuffer = new StringWriter();
			parameters.setOutputWriter(outputBuffer);
			
			// The boolean result is ignored; the caller receives only the text the rules wrote
			// into outputBuffer, which may be empty.
			controller.canRun(taskName,parameters);
			Logger.trace(Controller.CONTROLLER_CONTEXT, Level.FINE, "Service end for task "+taskName+ " result " + parameters.getOutputWriter().toString());
			
			new PrintStream(data.getOutputStream()).print(parameters.getOutputWriter().toString());
		}
		catch(Throwable t)
		{
			// Any failure is logged and then passed on to the caller.
			Logger.severe("9090000", null, new Object[]{t});
			// Exceptions and Errors are rethrown unchanged; only other Throwables are wrapped, to
			// fit the method's throws Exception clause.
			if(t instanceof Exception) throw (Exception)t;
			if(t instanceof Error) throw (Error)t;
			throw new Exception(t);
		}
	}
}
