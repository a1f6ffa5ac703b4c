/*
 * Serves a request by reading its input to the end, calling through reflection a no-argument
 * static method, named by the subclass, on
 * com.sydalia.portal.installation.AdaptersSettingsManager, and then writing a fixed progress
 * reply. Any failure in the call or the write is rethrown as an InfraException carrying getError's
 * message.
 */
package com.sydalia.infra.main.core;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.lang.reflect.Method;

public abstract class UiAbstractAsdHandler implements ServerClassInterface
{
	@Override
	public void serverClassFunction(ServerClassDataInterface myData) throws Exception
	{
		// consume the request data
		EnhancedInputStream dis = new EnhancedInputStream(myData.getInputStream());
		dis.loadToString();

		try
		{
			Class[] params = new Class[0];
			Object paramVal[] = new Object[0];
			
			Class<?> requiredClass = Class.forName("com.sydalia.portal.installation.AdaptersSettingsManager");
			
			Method method = requiredClass.getMethod(getUiAsdMethod(),params);
			
			// A null target only works for a static method; naming an instance method makes invoke
			// throw, which ends up in the InfraException below.
			method.invoke(null, paramVal); // will invoke static class/methods
			
			// write the progress result
	        String result = "+PROGRESS\n+100 100\n";
	        myData.getOutputStream().write(result.getBytes("UTF-8"));
		}
    	catch(Exception e)
    	{
    		throw new InfraException(e, getError());
    	}
	}
	
	protected abstract String getUiAsdMethod();
	
	protected String getError()
	{
		return "Failed running UI ASD "+getUiAsdMethod() + " method.";
	}
}
