/*
 * Callback that handles one received thin package and may throw any exception.
 */
package com.sydalia.shared.util.thin;

public interface InterfaceConsumerWorker 
{
	public void handle (InterfaceThinPackage dataPackage) throws Exception;

}
