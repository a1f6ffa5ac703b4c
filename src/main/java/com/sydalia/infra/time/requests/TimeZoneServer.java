/*
 * Answers "in-get-tz" by writing this JVM's default time zone to the response stream as a
 * Java-serialized TimeZone. The request XML is read and its content ignored.
 */
package com.sydalia.infra.time.requests;

import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

public class TimeZoneServer implements ServerClassInterface
{
	//===========================================================================
	// consts
	//===========================================================================
	public static final String SERVICE_ID = "in-get-tz";
	
	
	//===========================================================================
	// override implementation
	//===========================================================================
	/***********************************************************************/
	@Override
	public void serverClassFunction(ServerClassDataInterface data) throws CommunicationException, IOException
	{
		//
		// read request
		//
		data.getXml();
		
		//
		// do the work
		//
		doWork(data.getOutputStream());
	}
	
	/***********************************************************************/
	private void doWork(OutputStream out) throws IOException
	{
		//
		// get
		//
		TimeZone tz = Calendar.getInstance().getTimeZone();
		
		
		// 
		// build response
		//
		ObjectOutputStream oout = new ObjectOutputStream(out);
		// The ObjectOutputStream constructor has already written the serialization header, so the
		// caller must read the reply with an ObjectInputStream.
		oout.writeObject(tz);
		// Flush pushes out the buffered header and object. The wrapper is not closed, so the
		// underlying stream is left to the caller.
		oout.flush();
		
		//
		// done
		//
		return;
	}
}
