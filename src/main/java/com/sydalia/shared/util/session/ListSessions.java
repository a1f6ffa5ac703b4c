/*
 * Serves a request that lists the sessions held in memory. The request input is drained and
 * ignored, then a UTF-8 print stream over the response output is handed to SessionManager.list,
 * which writes each session's id, expiry and stored objects.
 */
package com.sydalia.shared.util.session;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;

import java.io.PrintStream;

public class ListSessions implements ServerClassInterface 
{
	public static final String SERVICE_ID = "in-list-sessions";

	@Override
	public void serverClassFunction(ServerClassDataInterface myData) throws Exception
	{
		// get input
		EnhancedInputStream einput = new EnhancedInputStream(myData.getInputStream());
		einput.copyToNull();

		// output the session list
		EnhancedOutputStream eoutput = new EnhancedOutputStream(myData.getOutputStream());
		PrintStream output = eoutput.getUtf8PrintStream();
		
		SessionManager.list(output);
	}
}
