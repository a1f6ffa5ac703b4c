/*
 * Handles the "in-list-scheduler" server service. It reads and discards the request body, then
 * writes the status of the registered schedulers as UTF-8 text to the response stream.
 */
package com.sydalia.shared.util.scheduler;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.streams.NullOutputStream;

import java.io.IOException;

public class SchedulerReporter implements ServerClassInterface {

	public static final String SERVICE_ID = "in-list-scheduler";

	/**
	 * The request body is drained to a null stream before the reply is written; its content is not
	 * used.
	 */
	@Override
	public void serverClassFunction(ServerClassDataInterface data) throws PssInternalException, IOException {

		// copy data
		new EnhancedInputStream(data.getInputStream()).copyTo(new NullOutputStream());
		
		// get scheduler and print status
		Schedulers.printStatus( new EnhancedOutputStream(data.getOutputStream()).getUtf8PrintStream());
	}

}
