/*
 * Base for server classes that run action item scripts. serverClassFunction parses the request
 * input into a parameter table, sets up a script output handler on the response stream, and then
 * calls the subclass's doWork. On success it marks the output done. Any exception is logged with
 * the action item logger and reported as an error through the same output.
 */
package com.sydalia.infra.actionitem.core;

import com.sydalia.infra.actionitem.ActionItemLogger;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.install.ParametersReader;
import com.sydalia.shared.util.setup.ScriptOutputHandler;

import java.io.OutputStream;
import java.util.Hashtable;

public abstract class ActionItemScriptServerClass implements ServerClassInterface {

	/**
	 * Subclasses do their work here using the parsed parameters; throwing ends the run with an
	 * error report instead of done.
	 */
	protected abstract void doWork(Hashtable<String,String> parameters, OutputStream os) throws PssInternalException;
	
	@Override
	public void serverClassFunction(ServerClassDataInterface myData) throws Exception {
		// When running inside I3FP, the current thread is flagged as the main thread before any
		// work starts.
		if (CommunicationForI3FP.inI3FP)
			MainThread.setMainThread(true);
		
		Hashtable<String, String> parameters = ParametersReader.parseParameters(myData.getInputStream(), null);
 		
 		ScriptOutputHandler scriptOutput = new ScriptOutputHandler(true);
		scriptOutput.setSetupMode(true);
		scriptOutput.setOutput(myData.getOutputStream());
 		
		try  {
 			// doWork receives the raw output stream, the same stream that scriptOutput writes to.
 			doWork(parameters, myData.getOutputStream());
 			scriptOutput.done();
			
		} catch (Exception e) {
			ExceptionHandler.logAndReturnXmlError(e, ActionItemLogger.getLogger());
			scriptOutput.reportError(PssInternalException.getError(e));
		}
	}
}
