/*
 * Serves a request by reading its input to the end and then writing a status listing of every
 * started task pool to the response as UTF-8 text.
 */
package com.sydalia.shared.util.taskpools;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.streams.StringStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

public class Reporter
    implements ServerClassInterface
{
    public static final String SERVICE_ID = "in-list-taskpools";

    @Override
    public void serverClassFunction(ServerClassDataInterface data) throws PssInternalException, IOException
	{
    	InputStream in = data.getInputStream();
		StringStream ss = new StringStream(in);
		// Turning off close-on-end leaves the request's input stream open after loadAllToString
		// reads it.
		ss.setCloseInputOnEnd(false);
		ss.loadAllToString();
		
		PrintStream out = new EnhancedOutputStream(data.getOutputStream()).getUtf8PrintStream();
		TaskPool.listAll(out);
    }
}
