/*
 * Answers a ping by draining the request body into a stream that discards it, then writing "PONG"
 * followed by the communication root folder as UTF-8 bytes.
 */
package com.sydalia.infra.communication.services;

import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.NullOutputStream;

public class PongServer
	implements ServerClassInterface
{
	public static final String SERVICE_ID = "in-ping-pong";
	
	public void serverClassFunction(ServerClassDataInterface myData) throws Exception
	{
		EnhancedInputStream ein = new EnhancedInputStream(myData.getInputStream());
		// Stops the copy from closing the data object's input stream when it reaches the end.
		ein.setCloseInputOnEnd(false);
		ein.copyTo(new NullOutputStream());
		String result = "PONG" + CommunicationRootFolder.getRootFolder();
		myData.getOutputStream().write(result.getBytes("UTF-8"));
	}
}
