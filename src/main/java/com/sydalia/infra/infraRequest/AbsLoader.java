/*
 * Instantiates a class named at runtime through reflection and its no-argument constructor.
 */
package com.sydalia.infra.infraRequest;

public class AbsLoader 
{
	protected Object classLoad(String className)throws ClassNotFoundException,IllegalAccessException,InstantiationException 
	{
		Class<?> neededClass = Class.forName(className);
    	return neededClass.newInstance(); 
	}
}
